package com.seldetor.trace.adapter;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.seldetor.trace.model.Item;

import java.util.ArrayList;

/**
 * Base of the item adapters of a channel-style block; index is the block's position in the
 * BlockAdapter and type its view type, as for BaseItemAdapter.
 */
public abstract class ChannelItemAdapter<VH extends RecyclerView.ViewHolder> extends BaseItemAdapter<VH> {
    /**
     * Set when the block lays its items out in half-width columns.
     */
    protected boolean mHalfColumn;
    protected ArrayList<Item> mItems;

    public ChannelItemAdapter(Context context, BlockAdapter callback, ArrayList<Item> items, int index, int type) {
        super(context, callback, items, index, type);
        mItems = items;
    }
}
