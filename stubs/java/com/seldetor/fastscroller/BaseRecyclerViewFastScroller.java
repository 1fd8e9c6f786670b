// Stand-in for the fast-scroller library (the maker's fork, not served): binds a scroller view to a RecyclerView.
// Scrolling the list moves the handle; dragging the handle scrolls the list and tells the OnFastScrollListener.
package com.seldetor.fastscroller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseRecyclerViewFastScroller extends FrameLayout {

    public interface OnFastScrollListener {
        void onFastScroll(RecyclerView rv);
    }

    private RecyclerView recyclerView;
    private OnFastScrollListener fastScrollListener;
    private boolean dragging;

    private final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
            if (!dragging) {
                updateHandle();
            }
        }
    };

    public BaseRecyclerViewFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Places the handle at fraction 0..1 of the track, and shows it only when the list can scroll.
     */
    protected abstract void moveHandleTo(float fraction, boolean visible);

    /**
     * Whether a touch going down at this point grabs the handle.
     */
    protected abstract boolean isOnHandle(MotionEvent event);

    /**
     * The track fraction 0..1 a drag at this point stands for.
     */
    protected abstract float fractionAt(MotionEvent event);

    /**
     * Also listens to the list's scrolling itself (once, however often getOnScrollListener is added too).
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.removeOnScrollListener(onScrollListener);
        recyclerView.addOnScrollListener(onScrollListener);
        post(this::updateHandle);
    }

    public RecyclerView.OnScrollListener getOnScrollListener() {
        return onScrollListener;
    }

    public void setOnFastScrollListener(OnFastScrollListener listener) {
        fastScrollListener = listener;
    }

    private void updateHandle() {
        if (recyclerView == null) {
            return;
        }
        int range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
        float fraction = range > 0 ? recyclerView.computeVerticalScrollOffset() / (float) range : 0f;
        moveHandleTo(Math.max(0f, Math.min(1f, fraction)), range > 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (recyclerView == null || !isOnHandle(event)) {
                    return false;
                }
                dragging = true;
                getParent().requestDisallowInterceptTouchEvent(true);
                scrollTo(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    scrollTo(event);
                }
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasDragging = dragging;
                dragging = false;
                if (wasDragging) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                    updateHandle();
                }
                return wasDragging;
            default:
                return dragging;
        }
    }

    private void scrollTo(MotionEvent event) {
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        int count = adapter != null ? adapter.getItemCount() : 0;
        if (count == 0) {
            return;
        }
        float fraction = fractionAt(event);
        int position = Math.round(fraction * (count - 1));
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) manager).scrollToPositionWithOffset(position, 0);
        } else {
            recyclerView.scrollToPosition(position);
        }
        moveHandleTo(fraction, true);
        if (fastScrollListener != null) {
            fastScrollListener.onFastScroll(recyclerView);
        }
    }
}
