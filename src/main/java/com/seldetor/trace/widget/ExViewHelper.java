/*
 * Shared logic for ExFrameLayout and ExRelativeLayout. It reads a scale ratio from the ExView
 * attributes once, turns a width measure spec into an exact height, and maps ACTION_UP positions
 * to a zone for the registered listener. The listener may be set at any time; until it is set,
 * releases are ignored.
 */
package com.seldetor.trace.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.util.Pair;

import com.ixvomex.trace_wechat.R;

public class ExViewHelper {

    private CheckableItemView.ClickZoneListener clickListener;

    private final float scale;

    public ExViewHelper(Context context, AttributeSet attrs) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExView);
        // Reads the first attribute of the ExView styleable. It defaults to 1, which makes the
        // content area square.
        scale = a.getFloat(0, 1);
        a.recycle();
    }

    public Pair<Integer, Integer> measure(View view, int widthMeasureSpec, int heightMeasureSpec) {
        final int wMode = View.MeasureSpec.getMode(widthMeasureSpec);
        final int hMode = View.MeasureSpec.getMode(heightMeasureSpec);
        final int w = View.MeasureSpec.getSize(widthMeasureSpec) - view.getPaddingLeft() - view.getPaddingRight();
        final int h = View.MeasureSpec.getSize(heightMeasureSpec) - view.getPaddingBottom() - view.getPaddingTop();

        // Width spec is passed through; height is derived from the content width and the scale ratio
        heightMeasureSpec = View.MeasureSpec.makeMeasureSpec((int) (w / scale + 0.5F), View.MeasureSpec.EXACTLY);

        return new Pair<>(widthMeasureSpec, heightMeasureSpec);
    }

    public void handleTouch(View view, MotionEvent event) {
        // Only ACTION_UP is handled; downs and moves fall through without effect.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                final float x = event.getX();
                final float y = event.getY();
                final float w = view.getWidth();
                final float h = view.getHeight();
                // 1 when released in the upper-right zone of the view, otherwise 0
                final int zone = x >= w / 3 && x < w && y > 0 && y < h * 2 / 3 ? 1 : 0;
                if (clickListener != null) {
                    clickListener.onClick(view, zone);
                }
                break;
        }
    }

    public void setClickListener(CheckableItemView.ClickZoneListener listener) {
        this.clickListener = listener;
    }
}
