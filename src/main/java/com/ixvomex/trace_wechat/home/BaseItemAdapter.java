/*
 * Base adapter for the items of one group inside a RecentAdapter. It holds the context, the parent
 * adapter, this group's position, the group's item list, the shared CollectsSet and a type value
 * for subclasses to read. Subclasses create and bind the views, and call
 * notifyGroupItemSelectStatus after a selection change so the parent can refresh this group.
 */
package com.ixvomex.trace_wechat.home;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.ixvomex.trace_wechat.model.CollectsSet;
import com.ixvomex.trace_wechat.model.Item;

import java.util.List;

public abstract class BaseItemAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    protected Context mContext;
    protected int mGroupPosition;
    protected RecentAdapter mParentAdapter;
    protected List<Item> mItems;
    protected CollectsSet mCollectsSet;
	/**
	 * The 5-argument constructor always overwrites this, and the 4-argument one passes 0.
	 */
	protected int mType = -1;
    /**
     * Cap on visible cells, 36. GridItemAdapter shows at most this many and turns the last one
     * into a "more" cell.
     */
    public static final int LIMIT = 6 * 6;

    public BaseItemAdapter(Context context, RecentAdapter parentAdapter, List<Item> items, int groupPosition, int type) {
        mContext = context;
        mParentAdapter = parentAdapter;
        mGroupPosition = groupPosition;
        mItems = items;
        mCollectsSet = CollectsSet.getInstance();
        mType = type;
    }

    public BaseItemAdapter(Context context, RecentAdapter parentAdapter, List<Item> items, int groupPosition) {
        this(context, parentAdapter, items, groupPosition, 0);
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int item) {
        // Returns no holder, so every subclass must override this and onBindViewHolder.
        return null;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
    }

    protected void notifyGroupItemSelectStatus() {
        mParentAdapter.notifyGroupItemSelectStatus(mGroupPosition);
    }
}
