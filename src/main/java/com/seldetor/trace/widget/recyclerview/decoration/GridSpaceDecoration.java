/*
 * Computes each cell's insets from the column of its adapter position. The left and right insets
 * add up to the same width in every column, so all cells stay equally wide.
 */
package com.seldetor.trace.widget.recyclerview.decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Even gaps of spacing pixels between the cells of a grid with spanCount columns, and along its
 * outer edges too when includeEdge.
 */
public class GridSpaceDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;
    private final int spanCount;
    private final boolean includeEdge;

    public GridSpaceDecoration(int spacing, int spanCount, boolean includeEdge) {
        this.spacing = spacing;
        this.spanCount = spanCount;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        // The column is position mod spanCount, which matches the layout only when every item
        // takes one span.
        int column = position % spanCount;
        if (includeEdge) {
            // With edges, spacing 30 and 3 columns give lefts 30, 20, 10 and rights 10, 20, 30.
            // Neighbouring insets therefore add up to 30, and both outer edges are 30.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;
            if (position < spanCount) {
                outRect.top = spacing;
            }
            outRect.bottom = spacing;
        } else {
            // Without edges, the same numbers give lefts 0, 10, 20 and rights 20, 10, 0. Inner
            // gaps are 30, outer edges 0, and only rows after the first get a top gap.
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            if (position >= spanCount) {
                outRect.top = spacing;
            }
        }
    }
}
