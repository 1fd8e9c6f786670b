/*
 * Draws a thin bar split by a percentage label: the reached segment starts at the left padding,
 * the text follows, and the unreached segment runs to the right padding. setProgress clamps to
 * 0..max and redraws. setMax accepts only positive values and clamps the current progress again.
 * incrementProgressBy goes through the same clamp. The measured height is the larger of the bar
 * and one text line, plus vertical padding.
 */
package com.seldetor.trace.widget.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A horizontal progress bar with the percentage written at the end of the reached part.
 */
public class NumberProgressBar extends View {
    private final Paint reachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float barHeight;
    private final float textOffset;
    private int progress;
    private int max = 100;

    public NumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        barHeight = 2 * density;
        textOffset = 4 * density;
        reachedPaint.setColor(0xFF2196F3);
        unreachedPaint.setColor(0xFFCCCCCC);
        textPaint.setColor(0xFF2196F3);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        // With max 100, a progress of 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        // A zero or negative max is ignored, so max stays positive and the divisions in onDraw
        // never divide by zero.
        if (max > 0) {
            this.max = max;
            setProgress(progress);
        }
    }

    public void incrementProgressBy(int by) {
        setProgress(progress + by);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (Math.max(barHeight, textPaint.descent() - textPaint.ascent()) + getPaddingTop() + getPaddingBottom());
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Integer percent, rounded down: progress 1 of max 3 shows 33%.
        String text = progress * 100 / max + "%";
        float textWidth = textPaint.measureText(text);
        float left = getPaddingLeft();
        // The track width leaves out the label and one gap on each side of it, so a full bar ends
        // exactly where the label still fits.
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - textWidth - 2 * textOffset;
        float centerY = getHeight() / 2f;
        float reachedEnd = left + width * progress / max;
        if (progress > 0) {
            canvas.drawRect(left, centerY - barHeight / 2, reachedEnd, centerY + barHeight / 2, reachedPaint);
        }
        float textStart = reachedEnd + textOffset;
        // Moves the baseline by half of ascent plus descent, so the middle of the text lands on
        // centerY.
        canvas.drawText(text, textStart, centerY - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        float unreachedStart = textStart + textWidth + textOffset;
        // At full progress unreachedStart equals the right edge, so the grey segment is skipped.
        if (unreachedStart < getWidth() - getPaddingRight()) {
            canvas.drawRect(unreachedStart, centerY - barHeight / 2, getWidth() - getPaddingRight(), centerY + barHeight / 2, unreachedPaint);
        }
    }
}
