/*
 * Click listener base that ignores plain clicks and records long clicks in a flag, returning true
 * to consume them. The flag stays set until reset clears it.
 */
package com.ixvomex.trace_wechat.widget;

import android.view.View;

public class ItemClickListener implements OnItemClickListener {
    protected boolean handleAsLongClick;

    @Override
    public void onItemClick(View view, int position) {


    }

    @Override
    public boolean onItemLongClick(View v, int position) {
        this.handleAsLongClick = true;
        return true;
    }

    public void reset() {
        this.handleAsLongClick = false;
    }
}
