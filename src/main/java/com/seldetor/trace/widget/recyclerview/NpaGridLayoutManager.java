/*
 * A grid layout manager that reports no support for predictive item animations, so RecyclerView
 * skips the pre-layout pass those animations rely on.
 */
package com.seldetor.trace.widget.recyclerview;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * A GridLayoutManager without predictive item animations (see NpaLinearLayoutManager).
 */
public class NpaGridLayoutManager extends GridLayoutManager {

    public NpaGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
