/*
 * FrameLayout that hands measuring and touch handling to an ExViewHelper built from its XML
 * attributes. As a result, its height follows its width by the configured scale, and finger
 * releases are reported to a ClickZoneListener with a zone number.
 */
package com.seldetor.trace.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.core.util.Pair;

public class ExFrameLayout extends FrameLayout implements CheckableItemView {

    private final ExViewHelper viewHelper;


    public ExFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Pair<Integer, Integer> measureSpec = viewHelper.measure(this, widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(measureSpec.first, measureSpec.second);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        viewHelper.handleTouch(this, event);
        // The helper only observes the event; the framework's own handling still decides the
        // return value.
        return super.onTouchEvent(event);
    }

    @Override
    public void setOnClickListener(ClickZoneListener listener) {
        viewHelper.setClickListener(listener);
    }

    public ExFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        viewHelper = new ExViewHelper(context, attrs);
    }
}
