package com.seldetor.trace.widget.recyclerview;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports once each time a list turns to scroll down (content moving up) or up again, for
 * hiding and showing floating buttons.
 */
public abstract class FloatingScrollListener extends RecyclerView.OnScrollListener {
    private final boolean enabled;
    private boolean scrolledDown;

    public FloatingScrollListener(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (!enabled || dy == 0 || (dy > 0) == scrolledDown) {
            return;
        }
        scrolledDown = dy > 0;
        if (scrolledDown) {
            onScrollDown();
        } else {
            onScrollUp();
        }
    }

    public abstract void onScrollDown();

    public abstract void onScrollUp();
}
