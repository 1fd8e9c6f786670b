/*
 * Draws the colours as equal-width cells across the view and tracks one selected index into them.
 * setColors keeps the old selection when its colour is still present. A tap is handled on release:
 * the x position is mapped to a cell, the selection moves there, and the listener hears about it
 * only when the index changed. The preferred height is 48dp, and every change of selection
 * triggers a redraw through invalidate.
 */
package com.seldetor.trace.theme;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal line of colour swatches; a tap selects one. The selected swatch is drawn full
 * height with a white frame, the others narrower.
 */
public class LineColorPicker extends View {
    /**
     * paint is reused for every swatch fill; framePaint only draws the outline around the selected
     * cell.
     */
    private final Paint paint = new Paint();
    private final Paint framePaint = new Paint();
    private int[] colors = new int[0];
    /**
     * Stays a valid index whenever colors is non-empty, because setColors resets it to 0 before
     * any lookup and touches clamp it.
     */
    private int selected;
    private ColorChangeListener listener;

    public LineColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public int[] getColors() {
        return colors;
    }

    /**
     * Selects the first colour unless the selected one is among the new colours.
     */
    public void setColors(int[] colors) {
        // The current colour is read before the array is replaced so it can be looked up again.
        // Resetting to 0 first means a stale index cannot survive: with 5 old colours, index 4
        // selected, and 3 new colours that lack it, the selection becomes 0.
        int color = getColor();
        this.colors = colors;
        selected = 0;
        setSelectedColor(color);
    }

    /**
     * The selected colour, 0 while there are no colours.
     */
    public int getColor() {
        return colors.length == 0 ? 0 : colors[selected];
    }

    public void setSelectedColor(int color) {
        // With duplicate colours the first match wins; with no match the selection stays where it
        // is, yet the view is still redrawn.
        for (int i = 0; i < colors.length; i++) {
            if (colors[i] == color) {
                selected = i;
                break;
            }
        }
        invalidate();
    }

    public void setOnColorChangedListener(ColorChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize lets an exact or at-most height from the parent override the preferred 48dp.
        int height = (int) (48 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (colors.length == 0) {
            return;
        }
        // Float cells fill the width exactly. For example, width 320 with 16 colours gives cells
        // of 20 px, and height 96 gives an inset of 16, so unselected swatches span y 16 to 80.
        float cell = (float) getWidth() / colors.length;
        int inset = getHeight() / 6;
        for (int i = 0; i < colors.length; i++) {
            paint.setColor(colors[i]);
            canvas.drawRect(i * cell, i == selected ? 0 : inset, (i + 1) * cell,
                    i == selected ? getHeight() : getHeight() - inset, paint);
        }
        // A stroke is centred on its path, so moving the rectangle in by half the stroke width
        // keeps the whole frame inside the cell.
        float half = framePaint.getStrokeWidth() / 2;
        canvas.drawRect(selected * cell + half, half, (selected + 1) * cell - half, getHeight() - half, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (colors.length == 0) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Example: width 320, 16 colours, x 250 gives 250*16/320 = 12.5, which becomes 12. The
            // clamp covers releases outside the view, such as x equal to the width, which would
            // otherwise give index 16.
            int index = (int) (event.getX() * colors.length / getWidth());
            index = Math.max(0, Math.min(index, colors.length - 1));
            // Called on every release, even one on the already-selected swatch.
            performClick();
            if (index != selected) {
                selected = index;
                invalidate();
                if (listener != null) {
                    listener.onColorChanged(colors[index]);
                }
            }
        }
        // Claiming the gesture from its first event is what lets this view receive the ACTION_UP.
        // With no colours it returns false, so the events pass on to other views.
        return true;
    }
}
