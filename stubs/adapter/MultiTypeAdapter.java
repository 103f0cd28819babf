/*
 * Stand-in for the popup library's bundled RecyclerView "easy adapter", renamed into adapter.*:
 * an adapter over a list whose rows are drawn by the first ItemDelegate that claims them.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class MultiTypeAdapter extends RecyclerView.Adapter<ItemViewHolder> {
    public interface OnItemClickListener {
        void onItemClick(View view, RecyclerView.ViewHolder holder, int position);
    }

    private final List data;
    private final List<ItemDelegate> delegates = new ArrayList<>();
    private OnItemClickListener itemClickListener;

    /** The adapter keeps this list itself, so later changes to it show after a notify call. */
    public MultiTypeAdapter(List data) {
        this.data = data == null ? new ArrayList() : data;
    }

    public MultiTypeAdapter addItemDelegate(ItemDelegate<?> delegate) {
        delegates.add(delegate);
        return this;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public List getData() {
        return data;
    }

    /** The view type is the index of the delegate that draws the row. */
    @Override
    @SuppressWarnings("unchecked")
    public int getItemViewType(int position) {
        Object item = data.get(position);
        for (int i = 0; i < delegates.size(); i++) {
            if (delegates.get(i).isThisType(item, position)) {
                return i;
            }
        }
        throw new IllegalStateException("No item delegate for position " + position);
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(delegates.get(viewType).getLayoutId(), parent, false);
        ItemViewHolder holder = new ItemViewHolder(view);
        view.setOnClickListener(v -> {
            // Read at click time, since rows move after inserts and removals.
            int position = holder.getBindingAdapterPosition();
            if (itemClickListener != null && position != RecyclerView.NO_POSITION) {
                itemClickListener.onItemClick(v, holder, position);
            }
        });
        return holder;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        delegates.get(holder.getItemViewType()).bind(holder, data.get(position), position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
