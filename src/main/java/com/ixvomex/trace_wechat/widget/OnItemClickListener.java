package com.ixvomex.trace_wechat.widget;

import android.view.View;

/**
 * Item-level click callbacks. position is the adapter position, not a child index. A long-click
 * handler returning true consumes the event.
 */
public interface OnItemClickListener {

    /**
     * Called when an item is clicked.
     *
     * @param view     The view that was clicked.
     * @param position The adapter position of the item that was clicked.
     */
    void onItemClick(View view, int position);

    /**
     * Called when the view is long clicked.
     *
     * @param view     The view that was clicked.
     * @param position The adapter position of the item that was clicked.
     * @return true if the callback consumed the long click, false otherwise.
     */
    boolean onItemLongClick(View view, int position);

}
