/*
 * Maps list positions onto an inner adapter, shifted by one for the header row. The footer holder
 * is built once, when the adapter is attached to a RecyclerView.
 */
package me.brirevio.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * Wraps an adapter: one header row, then the inner adapter's rows, then the footer row if any. It
 * follows the inner adapter's notifyDataSetChanged().
 */
public abstract class SimpleRecyclerViewAdapter extends BaseAdapter {
    private final RecyclerView.Adapter mInner;
    private RecyclerView.ViewHolder mFooterHolder;

    public SimpleRecyclerViewAdapter(RecyclerView.Adapter inner) {
        mInner = inner;
        mInner.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Built here rather than in onCreateViewHolder, so that getItemCount can count the footer.
        // Before attachment the count has no footer row, and every footer position gets this one
        // holder.
        mFooterHolder = onCreateFooterViewHolder(LayoutInflater.from(recyclerView.getContext()), recyclerView);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_HEADER;
        }
        // With 3 inner rows, position 0 is the header and positions 1 to 3 map to inner 0 to 2.
        // Position 4, past the inner count, is the footer.
        if (position > mInner.getItemCount()) {
            return TYPE_FOOTER;
        }
        return mInner.getItemViewType(position - 1);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            return onCreateHeaderViewHolder(LayoutInflater.from(parent.getContext()), parent);
        }
        if (viewType == TYPE_FOOTER) {
            return mFooterHolder;
        }
        return mInner.onCreateViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == TYPE_HEADER) {
            onBindHeaderViewHolder(holder, position);
        } else if (type != TYPE_FOOTER) {
            // Footer rows get no bind call, and inner rows are bound at their position minus the
            // one header row.
            mInner.onBindViewHolder(holder, position - 1);
        }
    }

    @Override
    public int getItemCount() {
        // For example, 3 inner rows and a footer holder give 1 + 3 + 1 = 5, while a null footer
        // holder gives 4.
        return 1 + mInner.getItemCount() + (mFooterHolder == null ? 0 : 1);
    }
}
