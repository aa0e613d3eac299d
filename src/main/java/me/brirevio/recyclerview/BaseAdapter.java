/*
 * Base for adapters that show a header row first and may add a footer row. Subclasses build both
 * holders, and header binding does nothing unless a subclass overrides it.
 */
package me.brirevio.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * An adapter with a header row on top and, when the footer factory gives one, a footer row at the
 * bottom.
 */
public abstract class BaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Both marker types sit at the very bottom of the int range, so any view type an inner adapter
     * returns must avoid these two values.
     */
    protected static final int TYPE_HEADER = Integer.MIN_VALUE;
    protected static final int TYPE_FOOTER = Integer.MIN_VALUE + 1;

    public abstract RecyclerView.ViewHolder onCreateHeaderViewHolder(LayoutInflater inflater, ViewGroup viewGroup);

    /**
     * Returning null means the list has no footer row.
     */
    public abstract RecyclerView.ViewHolder onCreateFooterViewHolder(LayoutInflater inflater, ViewGroup viewGroup);

    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    public static class HeaderHolder extends RecyclerView.ViewHolder {
        public HeaderHolder(View itemView) {
            super(itemView);
        }
    }
}
