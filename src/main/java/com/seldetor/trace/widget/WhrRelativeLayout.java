/*
 * RelativeLayout that sizes its height from its width using aspectRatio, taken from the WhrLayout
 * styleable with a default of 1.0. The parent's height constraint is ignored and an exact height
 * is passed on.
 */
package com.seldetor.trace.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class WhrRelativeLayout extends RelativeLayout {

    /**
     * Width-to-height ratio, defaulting to 1.0. Both the three-argument and the API 21
     * constructors read it separately because they do not chain.
     */
    private float aspectRatio;

    public WhrRelativeLayout(Context context) {
        this(context, null);
    }

    public WhrRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WhrRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, com.ixvomex.trace_wechat.R.styleable.WhrLayout);
        aspectRatio = a.getFloat(0, 1.0f);
        a.recycle();
    }

    @TargetApi(21)
    public WhrRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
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

        // Height is (width − left padding − right padding) / aspectRatio + 0.5, then truncated.
        // For example, width 300, no padding and ratio 1.5 give 200 + 0.5 = 200.5, so the height
        // is exactly 200.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(widthSize / aspectRatio + 0.5f), heightMeasureMode));
    }
}
