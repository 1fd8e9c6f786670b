package com.seldetor.trace.widget.viewpager;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The pager of the tabbed screens (layouts name this class).
 */
public class ViewPager extends androidx.viewpager.widget.ViewPager {

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
