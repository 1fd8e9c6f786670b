package com.seldetor.trace.behavior;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.snackbar.Snackbar;

import java.util.List;

/**
 * A {@link CoordinatorLayout.Behavior} for a child view of {@link CoordinatorLayout} to make it's position determined from other sibling view changes.
 */
public class FabBehavior<T extends View> extends CoordinatorLayout.Behavior<T> {

    public FabBehavior() {
        super();
    }

    public FabBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Depends on the snackbar
    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, T child, View dependency) {
        // Only SnackbarLayout siblings count; any other view returns false.
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    // Moves the child when a dependency changes
    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, T child, View dependency) {
        // The offset is recomputed over every snackbar, not only the one that changed, and this
        // method always returns false.
        child.setTranslationY(getSnackbarTranslationY(parent, child));
        return false;
    }

    /**
     *
     * @param parent coordinator layout
     * @param child view
     * @return the distance between floating action button and snackbar
     */
    private float getSnackbarTranslationY(CoordinatorLayout parent, T child) {
        // Starts at 0 and only decreases, so the result is never positive; with no matching
        // snackbar the child goes back to 0.
        float minOffset = 0f;
        final List<View> dependencies = parent.getDependencies(child);
        for (int i = 0, size = dependencies.size(); i < size; i++) {
            final View view = dependencies.get(i);
            if (view instanceof Snackbar.SnackbarLayout && parent.doViewsOverlap(child, view)) {
                // Example: a 48px snackbar at translationY 0 gives -48, and at translationY 20
                // gives -28; the lowest value wins.
                minOffset = Math.min(minOffset, ViewCompat.getTranslationY(view) - view.getHeight());
            }
        }
        return minOffset;
    }
}
