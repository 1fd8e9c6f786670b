/*
 * A FrameLayout whose height comes from its width and an aspect ratio taken from the WhrLayout
 * styleable. The constructors read and store the ratio, and onMeasure turns the padded width into
 * an exact height spec.
 */
package com.seldetor.trace.home;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.ixvomex.trace_wechat.R;

public class WhrFrameLayout extends FrameLayout {

    /**
     * Width divided by height, e.g. 2.0 makes the height half the padded width.
     */
    private float aspectRatio;

    public WhrFrameLayout(Context context) {
        // Chains to the three-argument constructor, so the ratio is set even without attributes.
        this(context, null);
    }

    public WhrFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WhrFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.WhrLayout);
        // Reads index 0 of WhrLayout, falling back to 1.0 (a square) when the attribute is absent.
        aspectRatio = typedArray.getFloat(0, 1.0f);
        typedArray.recycle();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WhrFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.WhrLayout);
        aspectRatio = typedArray.getFloat(0, 1.0f);
        typedArray.recycle();
    }

    // The height is derived from the padded width and the width/height ratio
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int wSize = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int hSize = MeasureSpec.getSize(heightMeasureSpec) - getPaddingBottom() - getPaddingTop();
        // Example: an exact width of 1000 with 20px left and right padding gives wSize 960; at
        // ratio 1.5 that is 640.5, and +0.5f rounds it to 640. The vertical padding is not added
        // back, and the incoming height spec is ignored.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) ((wSize / this.aspectRatio) + 0.5f), MeasureSpec.EXACTLY));
    }

}
