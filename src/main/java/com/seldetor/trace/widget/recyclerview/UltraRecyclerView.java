package com.seldetor.trace.widget.recyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView whose touch interception can be turned off, so that a nested list filling it
 * (the single block of a list sorted by size) takes the scroll gestures itself.
 */
public class UltraRecyclerView extends RecyclerView {
    private boolean intercept = true;

    public UltraRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean getIntercept() {
        return intercept;
    }

    public void setIntercept(boolean intercept) {
        this.intercept = intercept;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return intercept && super.onInterceptTouchEvent(e);
    }
}
