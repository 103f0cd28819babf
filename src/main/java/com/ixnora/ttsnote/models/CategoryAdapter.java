/*
 * Binds a list of Category objects into drawer_list_item rows, reusing inflated views through a
 * holder kept in each view's tag. Each row shows the name and count, plus a folder icon tinted
 * with the category's color when one is set. The row whose id matches the "navigation" preference
 * is drawn bold in that color. Colors are stored as integer strings and read with
 * Integer.parseInt, so they must be plain decimal ARGB values such as "-16777216", not "#RRGGBB".
 */
package com.ixnora.ttsnote.models;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.TtsNoteApplication;
import com.ixnora.ttsnote.db.Category;

import java.util.List;

public class CategoryAdapter extends BaseAdapter{
    private final LayoutInflater inflater;
    private final Activity mainActivity;
    private final List<Category> items;

    /**
     * Extends RecyclerView.ViewHolder but serves here only as a per-row cache stored in the view
     * tag by getView.
     */
    static class CategoryViewHolder extends RecyclerView.ViewHolder{

        public ImageView imgIcon;
        public TextView txtTitle;
        public TextView count;
        public Drawable defaultIcon;

        public CategoryViewHolder(View v){
            super(v);
            imgIcon = (ImageView) v.findViewById(R.id.icon);
            // Captures the layout's own icon before any tinting, so rows without a color can
            // restore it after their view was reused by a colored row.
            defaultIcon = imgIcon.getDrawable();
            txtTitle = (TextView) v.findViewById(R.id.title);
            count = (TextView) v.findViewById(R.id.count);
        }

    }

    public CategoryAdapter(Activity mainActivity, List<Category> items){
        this.mainActivity = mainActivity;
        this.items = items;

        inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever the backing list changes.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        CategoryViewHolder holder;

        // A null view means the list has nothing to recycle, so a row is inflated and its holder
        // attached. Otherwise the holder saved earlier is reused.
        if (view == null) {
            view = inflater.inflate(R.layout.drawer_list_item, parent, false);
            holder = new CategoryViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (CategoryViewHolder) view.getTag();
        }

        holder.txtTitle.setText(items.get(position).getName());
        
        if(isSelected(position)) {
            holder.txtTitle.setTypeface(null, Typeface.BOLD);
            String color = items.get(position).getColor();
            // A selected category with no color, or an empty one, falls back to the normal drawer
            // text color.
            holder.txtTitle.setTextColor(color != null && color.length() > 0 ? Integer.parseInt(color) : ContextCompat.getColor(mainActivity, R.color.drawer_text));
        } else {
            holder.txtTitle.setTypeface(null, Typeface.NORMAL);
            holder.txtTitle.setTextColor(ContextCompat.getColor(mainActivity, R.color.drawer_text));
        }

        // Multiplying by black zeroes the icon's RGB and the added category color then fills it,
        // so every pixel of the icon shows exactly that color.
        if(items.get(position).getColor() != null && items.get(position).getColor().length() > 0) {
            Drawable icon = ContextCompat.getDrawable(mainActivity, R.drawable.ic_folder_special_black_24dp);
            icon.setColorFilter(new LightingColorFilter(Color.parseColor("#000000"), Integer.parseInt(items.get(position).getColor())));
            holder.imgIcon.setImageDrawable(icon);
            holder.imgIcon.setPadding(4, 4, 4, 4);
        } else {
            // Resetting the icon matters because a recycled view may still carry a tinted icon
            // from another category.
            holder.imgIcon.setImageDrawable(holder.defaultIcon);
        }

        holder.count.setText(String.valueOf(items.get(position).getCount()));
        holder.count.setVisibility(View.VISIBLE);

        return view;
    }

    /**
     * Reads the preference on every call, defaulting to the first navigation code. A category is
     * selected when the stored value equals its id as text, e.g. id 7 matches "7".
     */
    private boolean isSelected(int position) {
        // get all navigation elements array
        String[] navigation_array = mainActivity.getResources().getStringArray(R.array.navigation_list_codes);

        // get preferences and default value if no pref is set
        String navigationPref = TtsNoteApplication.APP_PREFS.getString("navigation", navigation_array[0]);

        // check if selected
        if(navigationPref.equals(String.valueOf(items.get(position).getId()))) {
            return true;
        } else {
            return false;
        }
    }
}
