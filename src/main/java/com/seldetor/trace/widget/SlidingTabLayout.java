/*
 * Builds one centred TextView per page title of a ViewPager inside an inner LinearLayout,
 * TabStrip, which fills this horizontal scroll view. setViewPager creates the tabs and registers a
 * page-change listener. Scroll callbacks feed TabStrip.setPosition, which stores the page and
 * fraction, redraws the underline and scrolls so the moving tab stays centred. Page selection
 * recolours the tab texts through updateTabs. The underline paint and the selected text share
 * textSelectedColor, so setTextSelectedColor updates both. setViewPager must run once the pager
 * has its adapter, because the tabs come from the adapter's count at that moment.
 */
package com.seldetor.trace.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Tab strip of a ViewPager: one text tab per page title, an underline that follows the pager's
 * scroll, and the selected tab's text in the selected colour.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private final TabStrip tabStrip;
    private ViewPager viewPager;
    private int textColor = 0xFF757575;
    private int textSelectedColor = 0xFF2196F3;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // With fill viewport, the weighted tabs stretch to the full width when together they are
        // narrower than the view; a wider strip scrolls instead.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        tabStrip.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // A pager without an adapter gives zero tabs, so the loop is skipped and the null adapter
        // is never dereferenced.
        int count = adapter == null ? 0 : adapter.getCount();
        int padding = dp(16);
        for (int i = 0; i < count; i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, 0, padding, 0);
            final int position = i;
            // The listener captures the copy position, because the loop counter i is not
            // effectively final.
            tab.setOnClickListener(v -> viewPager.setCurrentItem(position));
            tabStrip.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1));
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                tabStrip.setPosition(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                updateTabs();
            }
        });
        // Places the underline and the scroll on the current page at once, before any scroll
        // callback arrives.
        tabStrip.setPosition(pager.getCurrentItem(), 0f);
        updateTabs();
    }

    public void setTextSelectedColor(int color) {
        textSelectedColor = color;
        tabStrip.paint.setColor(color);
        tabStrip.invalidate();
        updateTabs();
    }

    private void updateTabs() {
        // Before setViewPager this does nothing, so setTextSelectedColor may be called first and
        // then only changes the paint.
        if (viewPager == null) {
            return;
        }
        int current = viewPager.getCurrentItem();
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            ((TextView) tabStrip.getChildAt(i)).setTextColor(i == current ? textSelectedColor : textColor);
        }
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: 16 dp at density 1.33 gives 21.28 + 0.5 = 21.78, which
        // truncates to 21.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    private class TabStrip extends LinearLayout {
        private final Paint paint = new Paint();
        private int position;
        private float offset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; without this call the underline is never
            // drawn.
            setWillNotDraw(false);
            paint.setColor(textSelectedColor);
        }

        void setPosition(int position, float offset) {
            this.position = position;
            this.offset = offset;
            invalidate();
            View tab = getChildAt(position);
            if (tab != null) {
                // x is the tab's left edge moved toward the next tab by offset. scrollTo then
                // subtracts half the spare width so the tab sits in the middle: tab left 300,
                // width 100, offset 0.5 and view width 400 give x = 350 and a scroll to 350 - 150
                // = 200.
                int x = tab.getLeft() + (int) (offset * tab.getWidth());
                SlidingTabLayout.this.scrollTo(x - (SlidingTabLayout.this.getWidth() - tab.getWidth()) / 2, 0);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View tab = getChildAt(position);
            if (tab == null) {
                return;
            }
            float left = tab.getLeft();
            float right = tab.getRight();
            View next = getChildAt(position + 1);
            // Between pages, both edges of the underline slide linearly toward the next tab's
            // edges, so a left edge going from 0 to 100 at offset 0.25 is drawn at 25. On the last
            // tab next is null and the underline stays put.
            if (next != null && offset > 0) {
                left += offset * (next.getLeft() - left);
                right += offset * (next.getRight() - right);
            }
            // The underline is a 2 dp bar along the strip's bottom edge.
            canvas.drawRect(left, getHeight() - dp(2), right, getHeight(), paint);
        }
    }
}
