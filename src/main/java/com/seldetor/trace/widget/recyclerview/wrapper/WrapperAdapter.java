/*
 * Delegates view-holder creation, binding, view types and item count to the wrapped adapter. At
 * construction it registers an observer on that adapter, which replays each change notification on
 * this adapter. A RecyclerView attached to the wrapper therefore updates whenever the inner
 * adapter changes. Changes, inserts and removes keep their positions and counts; a move becomes a
 * full data-set change.
 */
package com.seldetor.trace.widget.recyclerview.wrapper;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Hands every call on to the wrapped adapter and passes its change notifications on.
 */
public class WrapperAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private final RecyclerView.Adapter<VH> adapter;

    public WrapperAdapter(RecyclerView.Adapter<VH> adapter) {
        this.adapter = adapter;
        // The observer is registered on the inner adapter before the wrapper is attached anywhere,
        // so notifications sent before attachment are replayed as well.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(positionStart, itemCount);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart, itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                // Moves are not forwarded as moves. They become a full data-set change, which
                // rebinds every visible item.
                notifyDataSetChanged();
            }
        });
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The wrapper adds no view types of its own, so each type from getItemViewType maps
        // straight back to the inner adapter.
        return adapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        adapter.onBindViewHolder(holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        return adapter.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return adapter.getItemCount();
    }
}
