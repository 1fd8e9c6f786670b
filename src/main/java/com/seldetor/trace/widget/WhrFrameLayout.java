/*
 * FrameLayout whose height follows its width through aspectRatio, read from the WhrLayout
 * styleable with a default of 1.0. The incoming height constraint is replaced by an exact one.
 */
package com.seldetor.trace.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class WhrFrameLayout extends FrameLayout {

    /**
     * Width-to-height ratio; 1.0 when the attribute is absent. Every constructor path reads it,
     * since the four-argument one does not chain to the others.
     */
    private float aspectRatio;

    public WhrFrameLayout(Context context) {
        this(context, null);
    }

    public WhrFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WhrFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, com.ixvomex.trace_wechat.R.styleable.WhrLayout);
        aspectRatio = a.getFloat(0, 1.0f);
        a.recycle();
    }

    @TargetApi(21)
    public WhrFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        TypedArray a = context.obtainStyledAttributes(attrs, com.ixvomex.trace_wechat.R.styleable.WhrLayout);
        aspectRatio = a.getFloat(0, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int modeWidth =  MeasureSpec.getMode(widthMeasureSpec);
        int modeHeight =  MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int heightSize = MeasureSpec.getSize(heightMeasureSpec) - getPaddingBottom() - getPaddingTop();

        int heightMeasureMode = MeasureSpec.EXACTLY;

        // Height is the width minus left and right padding, divided by aspectRatio and rounded by
        // adding 0.5 before truncating. For example, width 400, padding 10 and 10 and ratio 0.75
        // give 380 / 0.75 + 0.5 = 507.2, so 507 EXACTLY.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(widthSize / aspectRatio + 0.5f), heightMeasureMode));
    }
}
