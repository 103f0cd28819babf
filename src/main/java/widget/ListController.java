package widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnora.ttsnote.common.CommonListGroup;
import com.ixnora.ttsnote.models.Note;
import com.ixnora.ttsnote.views.CommonTitle;
import com.ixnora.ttsnote.views.MyListView;

import java.util.ArrayList;

/**
 * The list of a screen of its own, driven by a CommonListGroup: rows, highlight, long-press
 * selection, the title bar's buttons and back. The screens lay out a RecyclerView where the list
 * goes; the group drives a ListView, so attaching puts a MyListView with the same id and layout
 * params in the RecyclerView's place. The group is torn down with the screen.
 */
public class ListController {

    public interface ListCallback extends CommonListGroup.listCallback {
    }

    private final CommonListGroup group = new CommonListGroup();
    private CommonTitle title;
    private MyListView listView;
    private boolean active = true;

    /** Whether the list is shown; a hidden list ignores exitSelection. */
    public void setActive(boolean active) {
        this.active = active;
        if (listView != null) {
            group.setShowing(active);
        }
    }

    /** Whether a long press starts selecting rows. */
    public void setCheckable(boolean checkable) {
        group.EnableMultimode(checkable);
    }

    /** The group marks selected rows by their background; it has no check box to show. */
    public void setShowCheckBox(boolean show) {
    }

    public void init(Activity activity, int listMode, CommonTitle title) {
        this.title = title;
        group.onCreate(activity, listMode, title);
        // A screen of its own always offers back.
        group.ShowBackArrow(true);
        if (activity instanceof LifecycleOwner) {
            ((LifecycleOwner) activity).getLifecycle().addObserver(new LifecycleEventObserver() {
                @Override
                public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        group.onDestroy();
                    }
                }
            });
        }
    }

    /** Title clicks go to this callback first, as messages; see CommonTitle.setCallback. */
    public void setHandlerCallback(Handler.Callback callback) {
        title.setCallback(callback);
    }

    public void setTitleButtons(int[] buttons, boolean menu) {
        group.SetTitleButtons(buttons, buttons.length, menu);
    }

    /** The title buttons shown while rows are selected. */
    public void setSelectionButtons(int[] buttons, int count, boolean menu) {
        group.SetMultiTitleButtons(buttons, count, menu);
    }

    public void setListCallback(ListCallback callback) {
        group.setListCallback(callback);
    }

    public void setCallback(ListCallback callback) {
        setListCallback(callback);
    }

    /** Puts the list in the RecyclerView's place and fills it: from the callback, else by list mode. */
    public void attachRecyclerView(RecyclerView recyclerView, Bundle savedInstanceState) {
        ViewGroup parent = (ViewGroup) recyclerView.getParent();
        int index = parent.indexOfChild(recyclerView);
        listView = new MyListView(recyclerView.getContext());
        listView.setId(recyclerView.getId());
        listView.setDivider(null);
        parent.removeViewAt(index);
        parent.addView(listView, index, recyclerView.getLayoutParams());
        group.onCreateView(listView, savedInstanceState);
        group.setShowing(active);
    }

    public void attachListView(RecyclerView recyclerView, Bundle savedInstanceState) {
        attachRecyclerView(recyclerView, savedInstanceState);
    }

    /** Shows the attached list, with its layout animation when animate is set. */
    public void loadData(boolean animate) {
        group.initData(active, !animate);
    }

    public void setData(ArrayList<Note> notes) {
        group.UpdateList(notes);
    }

    public void setListTitle(String text) {
        group.setTitle(text);
    }

    /** Scrolls the row into view, smoothly or at once. */
    public void setSelection(int position, boolean smooth) {
        if (smooth) {
            listView.smoothScrollToPosition(position);
        } else {
            group.setSelection(position);
        }
    }

    /** The selected rows, by position. */
    public SparseBooleanArray getCheckedItems() {
        return group.getSelectedItems();
    }

    /** Leaves selection: no row selected, the normal title buttons back. */
    public void exitSelection() {
        group.ResetAll();
    }

    public void onTitleClick(View view) {
        group.OnTitleButtonClick(view.getId());
    }

    public void onTitleSelect(int position, String text) {
        group.onMenuSelect(position, text);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        group.onActivityResult(requestCode, resultCode, data);
    }
}
