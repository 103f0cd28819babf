/*
 * Shows a bottom sheet that lists selected web regions, each a selector with a preview line, and
 * lets the user reorder or delete them, add another, or finish. The adapter keeps the same list
 * object as the popup, so listener callbacks edit it in place, notify the adapter, and send the
 * Callback a JSON array of selectors in their current order. onCreate wires the list, both buttons
 * and the theme background. buildRegions rebuilds RegionItem lists from stored selector and
 * preview JSON and tolerates malformed input.
 */
package com.ixnora.ttsnote.views.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnora.ttsnote.R;
import com.ixnora.xpopup.core.BottomPopupView;

import graphics.ShapeUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class WebRegionManagerPopup extends BottomPopupView {

    /**
     * One row: selector goes into the JSON given to the Callback, and preview is the row text,
     * also returned from onDone.
     */
    public static class RegionItem {
        public String selector;
        public String preview;

        public RegionItem(String selector, String preview) {
            this.selector = selector;
            this.preview = preview;
        }
    }

    public interface Callback {
        /** 用户点击添加区域 */
        void onAddRegion();
        /** 用户点击完成，携带 selectors JSON 与文本预览 */
        void onDone(String selectorsJson, List<String> previews);
        /** 列表有变化（删除/重排），selectorsJson 为当前选区 JSON */
        void onRegionsChanged(String selectorsJson);
    }

    /**
     * The adapter holds this same instance, so edits made here appear once the adapter is
     * notified.
     */
    private final List<RegionItem> regions = new ArrayList<>();
    private RegionAdapter adapter;
    private Callback callback;

    public WebRegionManagerPopup setCallback(Callback cb) {
        this.callback = cb;
        return this;
    }

    /**
     * Replaces the contents in place so the adapter keeps reading the same object, but sends no
     * adapter notification; null leaves the list empty.
     */
    public WebRegionManagerPopup setRegions(List<RegionItem> items) {
        regions.clear();
        if (items != null) regions.addAll(items);
        return this;
    }

    public WebRegionManagerPopup(Context context) {
        super(context);
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.popup_web_region_manager;
    }

    /**
     * Picks the dark or light variant from popupInfo.isDarkTheme; onCreate calls it last, when the
     * divider views can be found.
     */
    protected void applyThemeBackground() {
        if (popupInfo.isDarkTheme) {
            applyDarkTheme();
        } else {
            applyLightTheme();
        }
    }

    @Override
    protected void applyDarkTheme() {
        super.applyDarkTheme();
        tintDividers(true);
        getPopupImplView().setBackground(ShapeUtil.createRoundRectDrawable(
                getResources().getColor(R.color.popup_dark_bg),
                popupInfo.borderRadius, popupInfo.borderRadius, 0, 0));
    }

    @Override
    protected void applyLightTheme() {
        super.applyLightTheme();
        tintDividers(false);
        getPopupImplView().setBackground(ShapeUtil.createRoundRectDrawable(
                getResources().getColor(R.color.popup_light_bg),
                popupInfo.borderRadius, popupInfo.borderRadius, 0, 0));
    }

    /**
     * Each divider is skipped when its id is absent from the layout.
     */
    private void tintDividers(boolean dark) {
        int dividerColor = getResources().getColor(dark ? R.color.popup_dark_divider : R.color.popup_light_divider);
        View divider1 = findViewById(R.id.divider_1);
        if (divider1 != null) divider1.setBackgroundColor(dividerColor);
        View divider2 = findViewById(R.id.divider_2);
        if (divider2 != null) divider2.setBackgroundColor(dividerColor);
    }

    @Override
    protected void onCreate() {
        super.onCreate();

        RecyclerView recyclerView = findViewById(R.id.region_recycler);
        TextView emptyText = findViewById(R.id.empty_text);
        TextView addBtn = findViewById(R.id.add_region_btn);
        TextView doneBtn = findViewById(R.id.done_btn);

        adapter = new RegionAdapter(regions, new RegionAdapter.Listener() {
            @Override
            public void onMoveUp(int position) {
                // Position 0 has no row above it; the upper bound also drops clicks from a row
                // that no longer exists.
                if (position <= 0 || position >= regions.size()) return;
                RegionItem item = regions.remove(position);
                regions.add(position - 1, item);
                // A full refresh rather than a move notification, because index numbers and arrow
                // visibility depend on position and must be rebound.
                adapter.notifyDataSetChanged();
                notifyRegionsChanged();
            }

            @Override
            public void onMoveDown(int position) {
                // The last row (size - 1) cannot move down; with one item every position is
                // rejected.
                if (position < 0 || position >= regions.size() - 1) return;
                RegionItem item = regions.remove(position);
                regions.add(position + 1, item);
                adapter.notifyDataSetChanged();
                notifyRegionsChanged();
            }

            @Override
            public void onDelete(int position) {
                if (position < 0 || position >= regions.size()) return;
                regions.remove(position);
                adapter.notifyItemRemoved(position);
                // Rows after the removed one shift up and need their numbers rebound; deleting
                // item 1 of 3 rebinds 1 row from position 1, and deleting the last row gives 0.
                adapter.notifyItemRangeChanged(position, Math.max(0, regions.size() - position));
                updateEmptyState(emptyText);
                notifyRegionsChanged();
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        updateEmptyState(emptyText);

        addBtn.setOnClickListener(v -> onAddClick(v));

        doneBtn.setOnClickListener(v -> onDoneClick(v));

        // 按主题应用背景颜色
        applyThemeBackground();
    }

    /**
     * Closes the popup before asking the Callback to add a region; the popup adds nothing itself.
     */
    private void onAddClick(View v) {
        dismiss();
        if (callback != null) callback.onAddRegion();
    }

    /**
     * Previews are collected in the same order buildSelectorsJson uses, so index i of both
     * describes one region.
     */
    private void onDoneClick(View v) {
        dismiss();
        if (callback != null) {
            List<String> previews = new ArrayList<>();
            for (RegionItem it : regions) previews.add(it.preview);
            callback.onDone(buildSelectorsJson(), previews);
        }
    }

    private void notifyRegionsChanged() {
        if (callback != null) callback.onRegionsChanged(buildSelectorsJson());
    }

    /**
     * Serialises only selectors, in list order; an empty list gives "[]".
     */
    private String buildSelectorsJson() {
        JSONArray arr = new JSONArray();
        for (RegionItem item : regions) {
            arr.put(item.selector);
        }
        return arr.toString();
    }

    private void updateEmptyState(TextView emptyText) {
        if (emptyText == null) return;
        emptyText.setVisibility(regions.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * 构建 items 列表
     */
    public static List<RegionItem> buildRegions(String selectorsJson, String previewsJson) {
        // selectorsJson is read as a JSON array of strings and previewsJson as a parallel array;
        // null or empty selectorsJson gives an empty list.
        List<RegionItem> items = new ArrayList<>();
        if (selectorsJson == null || selectorsJson.isEmpty()) return items;
        try {
            JSONArray selectors;
            try {
                selectors = new JSONArray(selectorsJson);
            } catch (JSONException e) {
                // Text that is not a JSON array becomes one region, with its preview derived from
                // the whole string.
                items.add(new RegionItem(selectorsJson, shortenPreview(selectorsJson)));
                return items;
            }
            JSONArray previews = null;
            if (previewsJson != null && !previewsJson.isEmpty()) {
                try {
                    previews = new JSONArray(previewsJson);
                } catch (JSONException e) {
                    previews = null;
                }
            }
            for (int i = 0; i < selectors.length(); i++) {
                String sel = selectors.optString(i, "");
                // Previews pair with selectors by index; a missing or malformed previews array, or
                // one that is too short, falls back to shortenPreview.
                String prev = (previews != null && i < previews.length())
                        ? previews.optString(i, shortenPreview(sel))
                        : shortenPreview(sel);
                // Empty selectors are dropped, so the result can be shorter than the array.
                if (!sel.isEmpty()) {
                    items.add(new RegionItem(sel, prev));
                }
            }
        } catch (Exception e) {
            // 容错
        }
        return items;
    }

    /**
     * Keeps the trimmed text after the last '>', capped at 40 characters plus an ellipsis;
     * "div.main > p.title" gives "p.title", and a string without '>' is used whole and untrimmed.
     */
    private static String shortenPreview(String raw) {
        if (raw == null) return "";
        int idx = raw.lastIndexOf('>');
        String part = idx >= 0 ? raw.substring(idx + 1).trim() : raw;
        if (part.length() > 40) part = part.substring(0, 40) + "…";
        return part;
    }

    // ---------- Adapter ----------

    private static class RegionAdapter extends RecyclerView.Adapter<RegionAdapter.VH> {

        interface Listener {
            void onMoveUp(int position);
            void onMoveDown(int position);
            void onDelete(int position);
        }

        private final List<RegionItem> items;
        private final Listener listener;

        RegionAdapter(List<RegionItem> items, Listener listener) {
            this.items = items;
            this.listener = listener;
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_web_region, parent, false);
            return new VH(view);
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            RegionItem item = items.get(position);
            holder.indexText.setText(String.valueOf(position + 1));
            holder.previewText.setText(item.preview);

            // INVISIBLE keeps the arrow's space, so rows stay aligned when an arrow is hidden.
            holder.moveUpButton.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
            holder.moveDownButton.setVisibility(position == items.size() - 1 ? View.INVISIBLE : View.VISIBLE);

            holder.moveUpButton.setOnClickListener(v -> {
                // Position is read at click time because a row's position can change after
                // binding; NO_POSITION means the row is being removed.
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) listener.onMoveUp(pos);
            });
            holder.moveDownButton.setOnClickListener(v -> {
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) listener.onMoveDown(pos);
            });
            holder.deleteButton.setOnClickListener(v -> {
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) listener.onDelete(pos);
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        static class VH extends RecyclerView.ViewHolder {
            TextView indexText;
            TextView previewText;
            View moveUpButton;
            View moveDownButton;
            View deleteButton;

            VH(@NonNull View itemView) {
                super(itemView);
                indexText = itemView.findViewById(R.id.index_text);
                previewText = itemView.findViewById(R.id.preview_text);
                moveUpButton = itemView.findViewById(R.id.move_up_btn);
                moveDownButton = itemView.findViewById(R.id.move_down_btn);
                deleteButton = itemView.findViewById(R.id.delete_btn);
            }
        }
    }
}
