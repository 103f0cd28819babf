/*
 * Shows an attached list popup whose rows are the caller's strings followed by two appended toggle
 * rows, all bound by one delegate in a MultiTypeAdapter. Rows 0 to 3 act as sort choices with a
 * check icon and a single selection held in checkedPosition. Row 4 flips showHidden and row 5
 * flips filterPersistent, so the layout expects exactly four caller items. A sort click reports to
 * OnItemSelectListener and may close the popup. A toggle click flips its flag, rebinds that row
 * and calls its change listener without closing. Items and title are read in onCreate, while the
 * flags are read again at each bind.
 */
package com.ixnora.ttsnote.views.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnora.ttsnote.R;
import com.ixnora.xpopup.impl.AttachListPopupView;

import dialog.ListDialog;

import adapter.ItemDelegate;
import adapter.ItemViewHolder;
import adapter.MultiTypeAdapter;

import listener.OnItemSelectListener;

import graphics.ShapeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileFilterBottomPopup extends AttachListPopupView {
    private OnItemSelectListener selectListener;
    private MultiTypeAdapter     adapter;
    private String[]                items;
    private CharSequence            title;
    private TextView                titleView;
    private boolean                 showHidden;
    private boolean                 filterPersistent;
    private CompoundButton.OnCheckedChangeListener showHiddenListener;
    private CompoundButton.OnCheckedChangeListener filterPersistentListener;
    /**
     * When false, clicking a sort row still reports it but leaves the checkmark where it was.
     */
    protected               boolean                 updateCheckedOnClick = true;
    /**
     * -1 means no sort row is checked. A click moves the checkmark only when this was already set,
     * so a popup opened with -1 never shows one.
     */
    protected               int                     checkedPosition      = -1;

    private void updateFilterIcon(ImageView iconView, boolean checked) {
        // Toggle rows pick a light or dark filter icon. A checked icon is tinted with the primary
        // colour, and an unchecked one keeps its own colours.
        int iconRes = checked
                ? (isDarkTheme() ? 2131231982 : 2131231979)
                : (isDarkTheme() ? 2131231981 : 2131231980);
        Drawable baseDrawable = androidx.core.content.ContextCompat.getDrawable(getContext(), iconRes);
        if (baseDrawable == null) {
            return;
        }
        // mutate() gives this drawable its own state, so the tint does not spread to other uses of
        // the same resource.
        Drawable drawable = androidx.core.graphics.drawable.DrawableCompat.wrap(baseDrawable.mutate());
        if (checked) {
            androidx.core.graphics.drawable.DrawableCompat.setTint(drawable, ListDialog.getPrimaryColor());
        }
        iconView.setImageDrawable(drawable);
    }

    private void updateCheckIcon(ImageView iconView, boolean checked) {
        int iconRes = checked
                ? 2131232057
                : 2131232056;
        Drawable baseDrawable = androidx.core.content.ContextCompat.getDrawable(getContext(), iconRes);
        if (baseDrawable == null) {
            return;
        }
        Drawable drawable = androidx.core.graphics.drawable.DrawableCompat.wrap(baseDrawable.mutate());
        if (checked) {
            androidx.core.graphics.drawable.DrawableCompat.setTint(drawable, ListDialog.getPrimaryColor());
        } else {
            // Unchecked sort icons are tinted black whatever the theme.
            androidx.core.graphics.drawable.DrawableCompat.setTint(drawable, Color.BLACK);
        }
        iconView.setImageDrawable(drawable);
    }

    private List buildItems() {
        // The two toggle labels are always appended after the caller's items. With null items the
        // list holds only these two rows, at positions 0 and 1.
        List displayItems = new ArrayList();
        if (items != null) {
            displayItems.addAll(Arrays.asList(items));
        }
        displayItems.add(getContext().getString(2131953389));
        displayItems.add(getContext().getString(2131953385));
        return displayItems;
    }

    private boolean isCheckedAt(int position) {
        // Positions 4 and 5 are the appended toggle rows only when the caller passed four items.
        if (position == 4) {
            return showHidden;
        }
        if (position == 5) {
            return filterPersistent;
        }
        // With the -1 default no sort row matches, since positions start at 0.
        return checkedPosition != -1 && position == checkedPosition;
    }

    private boolean isDarkTheme() {
        return popupInfo != null && popupInfo.isDarkTheme;
    }

    private static boolean isSortIndex(int position) {
        return position >= 0 && position <= 3;
    }

    private int getAccentColor(){
        int colorRes = isDarkTheme() ? 2131099654 : 2131100398;
        return getResources().getColor(colorRes);
    }

    private int getDefaultTextColor() {
        return getResources().getColor(isDarkTheme() ? 2131099654 : 2131099653);
    }

    private void togglePersistent() {
        filterPersistent = !filterPersistent;
        if (adapter != null) {
            // Only the toggled row is rebound to refresh its icon and text colour.
            adapter.notifyItemChanged(5);
        }
        if (filterPersistentListener != null) {
            // There is no real CompoundButton here, so listeners receive null as the button and
            // can rely only on the boolean.
            filterPersistentListener.onCheckedChanged(null, filterPersistent);
        }
    }

    private void toggleShowHidden() {
        showHidden = !showHidden;
        if (adapter != null) {
            adapter.notifyItemChanged(4);
        }
        if (showHiddenListener != null) {
            showHiddenListener.onCheckedChanged(null, showHidden);
        }
    }

    public FileFilterBottomPopup(Context context) {
        super(context, 2131493565, 2131493566);
    }

    @Override
    protected void applyTheme() {
        RecyclerView rv = findViewById(R.id.rv_popup_list);

        // A title hidden in onCreate because it was empty keeps its colour untouched.
        if (titleView != null && titleView.getVisibility() == View.VISIBLE) {
            titleView.setTextColor( getDefaultTextColor() );
        }

        // 更新背景色
        View implView = getPopupImplView();
        if (implView != null && popupInfo != null) {
            int backgroundColorRes = popupInfo.isDarkTheme
                ? 2131099649
                : 2131099650;
            implView.setBackground(ShapeUtil.createDrawable(
                getResources().getColor(backgroundColorRes),
                popupInfo.borderRadius));
        }

        if (adapter != null) {
            // Rebinding every row recomputes icon, text and divider colours for the current theme.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected int getMaxWidth() {
        int maxWidth = getResources().getDimensionPixelSize(2131165517);
        // A positive popupInfo.maxWidth can only narrow the width below the dimension resource,
        // never widen it. A value of 0 or less falls back to the resource.
        if (popupInfo != null && popupInfo.maxWidth > 0) {
            return Math.min(popupInfo.maxWidth, maxWidth);
        }
        return maxWidth;
    }

    @Override
    protected void onCreate() {
        RecyclerView rv = findViewById(R.id.rv_popup_list);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        titleView = findViewById(R.id.tv_popup_title);
        if (titleView != null) {
            // An empty or null title hides both the title view and its divider.
            if (TextUtils.isEmpty(title)) {
                titleView.setVisibility(View.GONE);
                View divider = findViewById(R.id.view_popup_title_divider);
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
            } else {
                titleView.setText(title);
            }
        }

        List displayItems = buildItems();
        adapter = new MultiTypeAdapter(displayItems);
        adapter.addItemDelegate(new ItemDelegate<String>() {
            @Override
            public void bind(ItemViewHolder holder, String item, int position) {
                holder.setText(R.id.text_view, item);

                ImageView icon = (ImageView) holder.getViewOrNull(R.id.iv_image);
                if (icon != null) {
                    icon.setVisibility(View.VISIBLE);
                    // Rows 0 to 3 get check icons and every later row gets a filter icon. Icon and
                    // text both take the primary colour when isCheckedAt holds.
                    if (isSortIndex(position)) {
                        updateCheckIcon(icon, isCheckedAt(position));
                    } else {
                        updateFilterIcon(icon, isCheckedAt(position));
                    }
                }

                TextView textView = (TextView) holder.getView(R.id.text_view);
                textView.setTextColor(isCheckedAt(position) ? ListDialog.getPrimaryColor() : getDefaultTextColor());

                View divider = holder.getViewOrNull(R.id.view_divider);
                if (divider != null) {
                    // The divider appears only under row 3, separating the sort rows from the
                    // toggles.
                    boolean showDivider = position == 3;
                    divider.setVisibility(showDivider ? View.VISIBLE : View.GONE);
                    if (showDivider) {
                        divider.setBackgroundColor(getAccentColor());
                    }
                }
            }

            @Override
            public boolean isThisType(String item, int position) {
                // A single delegate claims every row, so all rows share the same layout and
                // binding.
                return true;
            }

            @Override
            public int getLayoutId() {
                return 2131493566;
            }
        });
        adapter.setOnItemClickListener(new MultiTypeAdapter.OnItemClickListener() {
            private void dismissIfNeeded() {
                if (popupInfo.autoDismiss) {
                    dismiss();
                }
            }
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Toggle rows return early, with no select callback, no checkmark change and no
                // dismiss.
                if (position == 4) {
                    toggleShowHidden();
                    return;
                }
                if (position == 5) {
                    togglePersistent();
                    return;
                }

                if (selectListener != null) {
                    // The label passed along is taken from the adapter data, so it matches the
                    // visible row text.
                    selectListener.onSelect(position, (String) adapter.getData().get(position));
                }

                // notifyDataSetChanged rebinds all rows so the old checkmark clears and the new
                // one appears.
                if (checkedPosition != -1 && updateCheckedOnClick) {
                    checkedPosition = position;
                    adapter.notifyDataSetChanged();
                }
                // Closing waits 100 ms and happens only when popupInfo.autoDismiss is set.
                postDelayed(() -> dismissIfNeeded(), 100);
            }
        });
        rv.setAdapter(adapter);
        // Runs after the adapter is attached so its final notify rebinds the rows with theme
        // colours.
        applyTheme();
    }

    public FileFilterBottomPopup setStringData(CharSequence title, String[] data, int[] iconIds) {
        this.title = title;
        // Title and items are read in onCreate, so this must be called before the popup is
        // created.
        this.items = data;
        return this;
    }

    public FileFilterBottomPopup setCheckedPosition(int checkedPosition) {
        // Read at each bind, so a change shows up at the next rebind.
        this.checkedPosition = checkedPosition;
        return this;
    }

    public FileFilterBottomPopup setShowHiddenChecked(boolean showHidden) {
        this.showHidden = showHidden;
        return this;
    }

    public FileFilterBottomPopup setFilterPersistentChecked(boolean filterPersistent) {
        this.filterPersistent = filterPersistent;
        return this;
    }

    public FileFilterBottomPopup setOnShowHiddenChangedListener(CompoundButton.OnCheckedChangeListener listener) {
        this.showHiddenListener = listener;
        return this;
    }

    public FileFilterBottomPopup setOnFilterPersistentChangedListener(CompoundButton.OnCheckedChangeListener listener) {
        this.filterPersistentListener = listener;
        return this;
    }

    public FileFilterBottomPopup setUpdateCheckedPositionOnClick(boolean updateCheckedOnClick) {
        this.updateCheckedOnClick = updateCheckedOnClick;
        return this;
    }

    @Override
    public FileFilterBottomPopup setOnSelectListener(OnItemSelectListener listener) {
        selectListener = listener;
        return this;
    }
}
