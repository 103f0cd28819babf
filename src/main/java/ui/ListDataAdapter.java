/*
 * Shows a list of Note rows, drawing types 8 and 9 as check boxes and any other type as plain
 * text, and keeps each box's state in its Note's type. setItemState flips a box by swapping the
 * type between 8 and 9, and getSelectedMask reads the types back as a string of 0s and 1s in list
 * order. The adapter holds the caller's list itself, so type changes show in those Note objects.
 */
package ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixnora.ttsnote.models.Note;

import java.util.ArrayList;

/**
 * The rows of a dialog's option list: a note of type 8 is a checked box, 9 an unchecked one, any
 * other type a plain row.
 */
public class ListDataAdapter extends BaseAdapter {

    public static final int TYPE_CHECKED = 8;
    public static final int TYPE_UNCHECKED = 9;
    /** setItemState: turn a box over. */
    public static final int STATE_TOGGLE = 4;

    private final Activity activity;
    private final ArrayList<Note> notes;
    private final String emptyText;
    private int listType;

    public ListDataAdapter(Activity activity, ArrayList<Note> notes, String emptyText) {
        this.activity = activity;
        this.notes = notes;
        this.emptyText = emptyText;
    }

    public void setListType(int type) {
        listType = type;
    }

    public void setItemState(int position, int state, boolean notify) {
        Note note = notes.get(position);
        // Only STATE_TOGGLE changes anything, and only for box rows; a plain row keeps its type,
        // and other states only lead to the optional refresh.
        if (state == STATE_TOGGLE) {
            if (note.getType() == TYPE_CHECKED) {
                note.setType(TYPE_UNCHECKED);
            } else if (note.getType() == TYPE_UNCHECKED) {
                note.setType(TYPE_CHECKED);
            }
        }
        // With notify false the view keeps drawing the old state until the next
        // notifyDataSetChanged.
        if (notify) {
            notifyDataSetChanged();
        }
    }

    /** One character a row, "1" for a checked box. */
    public String getSelectedMask() {
        StringBuilder mask = new StringBuilder();
        for (Note note : notes) {
            // Plain rows give '0' too, so mask index i matches position i; types 8, 9, 5 give
            // "100".
            mask.append(note.getType() == TYPE_CHECKED ? '1' : '0');
        }
        return mask.toString();
    }

    @Override
    public int getCount() {
        return notes.size();
    }

    @Override
    public Note getItem(int position) {
        return notes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Note note = notes.get(position);
        boolean box = note.getType() == TYPE_CHECKED || note.getType() == TYPE_UNCHECKED;
        TextView row;
        if (box) {
            // A recycled view is reused only when it is of the right kind: a CheckBox for box
            // rows, and any other view, cast to TextView, for plain rows.
            CheckBox check = convertView instanceof CheckBox ? (CheckBox) convertView : new CheckBox(activity);
            check.setChecked(note.getType() == TYPE_CHECKED);
            // The list row takes the click, not the box.
            check.setClickable(false);
            check.setFocusable(false);
            row = check;
        } else {
            row = convertView != null && !(convertView instanceof CheckBox) ? (TextView) convertView : new TextView(activity);
        }
        String title = note.getTitle();
        // A null or empty title shows emptyText instead.
        row.setText(title == null || title.isEmpty() ? emptyText : title);
        // 12dp converted by screen density; density 2 gives 24px on every side.
        int pad = (int) (12 * activity.getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        return row;
    }
}
