/*
 * Click listener that counts taps less than 400 ms apart and calls onMultiClick once the count
 * reaches the required number, then starts counting again from zero.
 */
package com.seldetor.trace.action;

import android.view.View;

/**
 * 多次点击处理函数
 */
public class DoubleClickListener implements View.OnClickListener {

    private long lastClickTime = 0;
    private int clickCount = 0;
    private int requiredClicks = 1;

    public DoubleClickListener(int requiredCount) {
        requiredClicks = requiredCount;
    }

    private void reset() {
        lastClickTime = 0;
        clickCount = 0;
    }

    protected void onMultiClick(View v) {
        // Override this method
    }

    @Override
    public void onClick(View v) {
        long now = System.currentTimeMillis();
        // A click 400 ms or more after the last one resets the count without counting itself. With
        // 3 required, clicks at 0, 200 and 350 ms fire.
        if (lastClickTime == 0 || now - lastClickTime < 400) {
            lastClickTime = now;
            clickCount++;
        } else {
            reset();
        }
        if (clickCount >= requiredClicks) {
            reset();
            onMultiClick(v);
        }
    }

}
