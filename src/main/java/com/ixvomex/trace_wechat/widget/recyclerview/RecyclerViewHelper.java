package com.ixvomex.trace_wechat.widget.recyclerview;

import android.view.View;

import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Finds visible item positions from the layout manager's children, whatever the layout manager
 * type.
 */
public class RecyclerViewHelper {
    final RecyclerView recyclerView;
    final RecyclerView.LayoutManager layoutManager;

    public static RecyclerViewHelper createHelper(RecyclerView recyclerView) {
        if (recyclerView == null) {
            throw new NullPointerException("Recycler View is null");
        }
        return new RecyclerViewHelper(recyclerView);
    }

    public RecyclerViewHelper(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The layout manager is read once here. Only getItemCount tolerates it being null, and
        // returns 0; the find methods need it set before construction.
        layoutManager = recyclerView.getLayoutManager();
    }

    public int getItemCount() {
        return layoutManager == null ? 0 : layoutManager.getItemCount();
    }

    /**
     * Finds the first visible item position
     *
     * @return -1 if can't find
     */
    public int findFirstVisibleItemPosition() {
        View child = findOneVisibleChild(0, layoutManager.getChildCount(), false, true);
        // getChildAdapterPosition can itself return -1 (NO_POSITION) for a child that is being
        // removed.
        return child == null ? -1 : recyclerView.getChildAdapterPosition(child);
    }

    /**
     * Finds the first completely visible item position
     *
     * @return -1 if can't find
     */
    public int findFirstCompletelyVisibleItemPosition() {
        View child = findOneVisibleChild(0, layoutManager.getChildCount(), true, false);
        return child == null ? -1 : recyclerView.getChildAdapterPosition(child);
    }

    /**
     * Finds the last visible item position
     *
     * @return -1 if can't find
     */
    public int findLastVisibleItemPosition() {
        // Walks from the last child down to index 0; toIndex -1 is exclusive.
        View child = findOneVisibleChild(layoutManager.getChildCount() - 1, -1, false, true);
        return child == null ? -1 : recyclerView.getChildAdapterPosition(child);
    }

    /**
     * Finds the last completely visible item position
     *
     * @return -1 if can't find
     */
    public int findLastCompletelyVisibleItemPosition() {
        View child = findOneVisibleChild(layoutManager.getChildCount() - 1, -1, true, false);
        return child == null ? -1 : recyclerView.getChildAdapterPosition(child);
    }

    /**
     * Walks the children from fromIndex towards toIndex and returns the first visible one;
     * when a completely visible child is required but none is found, falls back to the first
     * partially visible child if that is accepted.
     */
    private View findOneVisibleChild(int fromIndex, int toIndex, boolean completelyVisible,
                                     boolean acceptPartiallyVisible) {
        OrientationHelper helper;
        // A vertically scrolling layout is measured on the vertical axis; anything else is
        // measured horizontally.
        if (this.layoutManager.canScrollVertically()) {
            helper = OrientationHelper.createVerticalHelper(this.layoutManager);
        } else {
            helper = OrientationHelper.createHorizontalHelper(this.layoutManager);
        }

        // The bounds exclude padding, so a child lying only under the padding counts as not
        // visible.
        int start = helper.getStartAfterPadding();
        int end = helper.getEndAfterPadding();
        // Step is 1 when walking forward and -1 when walking backward. With no children, fromIndex
        // equals toIndex, the loop does not run, and the result is null.
        int next = toIndex > fromIndex ? 1 : -1;
        View partiallyVisible = null;

        for (int i = fromIndex; i != toIndex; i += next) {
            View child = this.layoutManager.getChildAt(i);
            int childStart = helper.getDecoratedStart(child);
            int childEnd = helper.getDecoratedEnd(child);
            // The child overlaps the visible range. For example, with start 0 and end 1000, a
            // child at 950..1100 overlaps but is not completely visible.
            if (childStart < end && childEnd > start) {
                if (completelyVisible) {
                    if (childStart >= start && childEnd <= end) {
                        return child;
                    }

                    // Only the first partial hit in walk order is kept, so the fallback is the one
                    // nearest fromIndex.
                    if (acceptPartiallyVisible && partiallyVisible == null) {
                        partiallyVisible = child;
                    }
                } else {
                    return child;
                }
            }
        }
        return partiallyVisible;
    }
}
