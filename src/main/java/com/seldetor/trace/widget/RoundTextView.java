/*
 * Builds a badge whose background is a GradientDrawable owned by the nested Delegate. The
 * constructor centres the text, makes it white, and sets a white stroke about one density unit
 * wide. Each size change sets the corner radius to half the shorter side, which turns the
 * background into a pill or circle. getDelegate lets callers change the stroke width later.
 */
package com.seldetor.trace.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A count badge: white text on a red pill (a circle when square), with a white outline.
 */
public class RoundTextView extends AppCompatTextView {
    private final Delegate delegate;

    public RoundTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        // The int cast truncates the density, so 1.5 gives a 1 px stroke and 2.75 gives 2 px.
        delegate = new Delegate((int) getResources().getDisplayMetrics().density);
        setBackground(delegate.background);
    }

    public Delegate getDelegate() {
        return delegate;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example: 40x20 gives radius 10, a pill, and 20x20 gives radius 10, a circle.
        delegate.background.setCornerRadius(Math.min(w, h) / 2f);
    }

    public static class Delegate {
        private final GradientDrawable background = new GradientDrawable();

        Delegate(int strokeWidth) {
            // The fill colour is set only here; Delegate offers no way to change it.
            background.setColor(0xFFF44336);
            setStrokeWidth(strokeWidth);
        }

        public void setStrokeWidth(int strokeWidth) {
            background.setStroke(strokeWidth, Color.WHITE);
        }
    }
}
