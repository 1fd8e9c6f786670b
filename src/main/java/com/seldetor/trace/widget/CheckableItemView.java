package com.seldetor.trace.widget;

import android.view.View;

/**
 * A grid cell that reports in which zone of itself a tap ended (see ExViewHelper.handleTouch).
 */
public interface CheckableItemView {

    void setOnClickListener(ClickZoneListener listener);

    interface ClickZoneListener {
        /**
         * @param clickZone 1 for the upper-right zone (the check box), 0 elsewhere
         */
        void onClick(View view, int clickZone);
    }
}
