/*
 * Binds Navigation entries into drawer_list_item rows, reusing views through a holder kept in the
 * tag. The selected row gets its selected icon tinted with the undobar text color and bold text in
 * that color. Other rows get their normal icon and the drawer text color. Selection maps the
 * stored "navigation" code to its index in navigation_list_codes and compares the name at that
 * index in navigation_list with the row's text. The two arrays must therefore share order and
 * length.
 */
package com.ixnora.ttsnote.models;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.TtsNoteApplication;

import java.util.Arrays;
import java.util.List;

public class NavigationAdapter extends BaseAdapter{
	private final LayoutInflater inflater;
	private final Activity mainActivity;
	private final List<Navigation> items;

	static class NavigationViewHolder extends RecyclerView.ViewHolder {

		public ImageView imgIcon;
		public TextView txtTitle;

        public TextView count;
        public NavigationViewHolder(View v){
            super(v);
            imgIcon = (ImageView) v.findViewById(R.id.icon);
            txtTitle = (TextView) v.findViewById(R.id.title);
			count = (TextView) v.findViewById(R.id.count);
        }
		
	}

    public NavigationAdapter(Activity mainActivity, List<Navigation> items){
        this.mainActivity = mainActivity;
        this.items = items;

        inflater = (LayoutInflater) mainActivity.getSystemService(mainActivity.LAYOUT_INFLATER_SERVICE);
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
    	NavigationViewHolder holder;
    	
        if (view == null) {
            view = inflater.inflate(R.layout.drawer_list_item, parent, false);
            holder = new NavigationViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (NavigationViewHolder) view.getTag();
        }
    	
    	holder.txtTitle.setText(items.get(position).getText());

        if(isSelected(position)) {
            // Both branches set the icon on every bind, so a recycled view never keeps another
            // row's icon or tint.
            holder.imgIcon.setImageResource(items.get(position).getIconSelected());
            holder.txtTitle.setTypeface(null, Typeface.BOLD);

            int color = mainActivity.getResources().getColor(R.color.card_undobar_material_text_color);
            holder.txtTitle.setTextColor(color);
            // mutate gives this drawable its own state, so the tint does not spread to other
            // drawables loaded from the same resource.
            holder.imgIcon.getDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        } else {
            holder.imgIcon.setImageResource(items.get(position).getIcon());
            holder.txtTitle.setTypeface(null, Typeface.NORMAL);
            holder.txtTitle.setTextColor(mainActivity.getResources().getColor(R.color.drawer_text));
        }

        holder.count.setText(String.valueOf(items.get(position).getCount()));
        holder.count.setVisibility(View.VISIBLE);

    	return view;

    }

    /**
     * If the stored code is the third entry of navigation_list_codes, index is 2, and only the row
     * whose text equals navigation_list[2] is selected. A stored code missing from the array
     * selects no row.
     */
    private boolean isSelected(int position) {
        // get all navigation elements array
        String[] navigation_list_codes = mainActivity.getResources().getStringArray(R.array.navigation_list_codes);

        // get preferences and default value if no pref is set
        String navigationPref = TtsNoteApplication.APP_PREFS.getString("navigation", navigation_list_codes[0]);

        // get codes as list
        List<String> codes = Arrays.asList(navigation_list_codes);

        // check if selected
        int index = codes.indexOf(navigationPref);
        if(index == -1) {
            // selected value from preferences is not found
            return false;
        } else {
            // get all navigation elements array
            String[] navigation_list = mainActivity.getResources().getStringArray(R.array.navigation_list);

            // compare name of selected to the name on this view
            if(navigation_list[index].equals(items.get(position).getText())){
                return true;
            } else {
                return false;
            }
        }
    }
}
