/*
 * Sizes a FrameLayout so that its height follows from its width and a ratio taken from the
 * RectFrameLayout style attributes, which is 1.0 by default and gives a square. Each constructor
 * reads the ratio, and onMeasure then replaces the incoming height spec with an exact height
 * derived from the width.
 */
package com.seldetor.trace.home;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.ixvomex.trace_wechat.R;

/**
 * 按宽高比决定高度的FrameLayout，默认宽和高相等
 */
public class RectFrameLayout extends FrameLayout {
    /**
     * Width divided by height, read once at construction; the height is always computed from this
     * value.
     */
    private float ratio;

    public RectFrameLayout(Context context) {
        this(context, null);
    }

    public RectFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RectFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.RectFrameLayout);
        // Index 0 is the first attribute of the RectFrameLayout styleable; when it is not set in
        // XML, 1.0 is used.
        ratio = array.getFloat(0, 1.0f);
        array.recycle();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RectFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.RectFrameLayout);
        ratio = array.getFloat(0, 1.0f);
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // The padding is taken off the width before dividing, and the incoming height spec is
        // never used. Example: a width of 1000 with 20 padding on each side gives 960; with a
        // ratio of 1.5 that is (int)(640 + 0.5) = 640, passed as an EXACTLY height while the width
        // spec is passed on unchanged.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int heightSize = MeasureSpec.getSize(heightMeasureSpec) - getPaddingBottom() - getPaddingTop();
        // 高度 = 宽度 / 宽高比
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (widthSize / ratio + 0.5f), MeasureSpec.EXACTLY));
    }

}
