package com.seldetor.trace.widget.recyclerview;

/**
 * FloatingScrollListener under the older callback names: hide on scrolling down, show on
 * scrolling up.
 */
public abstract class ScrollVisibilityListener extends FloatingScrollListener {

    public ScrollVisibilityListener(boolean enabled) {
        super(enabled);
    }

    @Override
    public void onScrollDown() {
        onHide();
    }

    @Override
    public void onScrollUp() {
        onShow();
    }

    public abstract void onShow();

    public abstract void onHide();
}
