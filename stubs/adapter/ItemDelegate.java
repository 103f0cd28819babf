/*
 * Stand-in for the popup library's bundled RecyclerView "easy adapter", renamed into adapter.*:
 * one row type of a MultiTypeAdapter.
 */
package adapter;

public interface ItemDelegate<T> {
    /** Fills the row for item at position. */
    void bind(ItemViewHolder holder, T item, int position);

    /** Whether this delegate draws the item; the adapter asks its delegates in order. */
    boolean isThisType(T item, int position);

    /** Layout inflated for rows of this type. */
    int getLayoutId();
}
