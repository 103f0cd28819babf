/*
 * Stand-in for the popup library's bundled RecyclerView "easy adapter", renamed into adapter.*:
 * the row holder, with view lookups by id.
 */
package adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class ItemViewHolder extends RecyclerView.ViewHolder {
    public ItemViewHolder(View itemView) {
        super(itemView);
    }

    /** The row's view with this id, or null when the layout has none. */
    public View getViewOrNull(int viewId) {
        return itemView.findViewById(viewId);
    }

    /** The row's view with this id; the layout must have it. */
    public View getView(int viewId) {
        View view = getViewOrNull(viewId);
        if (view == null) {
            throw new IllegalStateException("No view with id " + viewId + " in the row layout");
        }
        return view;
    }

    public ItemViewHolder setText(int viewId, CharSequence text) {
        ((TextView) getView(viewId)).setText(text);
        return this;
    }
}
