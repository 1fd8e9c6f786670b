// Stand-in for the fast-scroller library (the maker's fork, not served): a vertical scroller with a plain
// rounded handle along its right edge; place it over the list's right side, full height.
package com.seldetor.fastscroller;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerViewFastScroller extends BaseRecyclerViewFastScroller {
    private final View handle;

    public RecyclerViewFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(0x99606060);
        shape.setCornerRadius(4 * density);
        handle = new View(context);
        handle.setBackground(shape);
        handle.setVisibility(INVISIBLE);
        LayoutParams params = new LayoutParams(Math.round(8 * density), Math.round(48 * density), Gravity.END | Gravity.TOP);
        params.rightMargin = Math.round(4 * density);
        addView(handle, params);
        setMinimumWidth(Math.round(24 * density));
    }

    @Override
    protected void moveHandleTo(float fraction, boolean visible) {
        handle.setTranslationY(fraction * (getHeight() - handle.getHeight()));
        handle.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    @Override
    protected boolean isOnHandle(MotionEvent event) {
        float top = handle.getTop() + handle.getTranslationY();
        return handle.getVisibility() == VISIBLE && event.getY() >= top && event.getY() <= top + handle.getHeight();
    }

    @Override
    protected float fractionAt(MotionEvent event) {
        float track = getHeight() - handle.getHeight();
        return track > 0 ? Math.max(0f, Math.min(1f, (event.getY() - handle.getHeight() / 2f) / track)) : 0f;
    }
}
