/*
 * Draws one dot per adapter page, with radius 4 dp and spacing of four radii, centred
 * horizontally; the current item's dot gets the darker colour. setViewPager stores the pager and
 * redraws on each page selection. onDraw reads the page count and the current item from the pager
 * on every pass. Nothing is drawn until a pager with an adapter is set.
 */
package com.seldetor.trace.widget.vpi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * One dot per page of a ViewPager, the current page's dot darker.
 */
public class CirclePageIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private ViewPager viewPager;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 4 * getResources().getDisplayMetrics().density;
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The wanted height is one dot diameter plus vertical padding, so an 8 px radius asks for
        // 16 px.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (2 * radius) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        int count = viewPager.getAdapter().getCount();
        float step = 4 * radius;
        // Offsets the first dot's centre so the row is centred. Width 200, radius 5 and 3 dots
        // give step 20 and x = (200 - 40) / 2 = 80, so the dots sit at 80, 100 and 120.
        float x = (getWidth() - (count - 1) * step) / 2;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == viewPager.getCurrentItem() ? 0xFF616161 : 0xFFBDBDBD);
            canvas.drawCircle(x + i * step, getHeight() / 2f, radius, paint);
        }
    }
}
