/*
 * Paints two white sine-shaped bands across the bottom of the view, shifted half a period apart.
 * The faint band is drawn first and the opaque band over it.
 */
package com.seldetor.trace.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Header of the clean page: two light waves along the bottom of a background the theme colours.
 */
public class WaveView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFFFFFFFF);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawWave(canvas, 0.25f, 0x55);
        drawWave(canvas, 0.75f, 0xFF);
    }

    private void drawWave(Canvas canvas, float phase, int alpha) {
        int w = getWidth();
        int h = getHeight();
        float amplitude = h / 16f;
        // The wave swings between h - 3a and h - a, where a = h / 16. With h = 160, a is 10, the
        // wave runs between 130 and 150, and the fill reaches down to 160.
        float base = h - amplitude * 2;
        path.reset();
        path.moveTo(0, h);
        // Samples every 4 px. The last sample can fall short of w, so lineTo(w, h) closes the
        // shape at the right edge.
        for (int x = 0; x <= w; x += 4) {
            path.lineTo(x, base + amplitude * (float) Math.sin(2 * Math.PI * ((float) x / w + phase)));
        }
        path.lineTo(w, h);
        path.close();
        paint.setAlpha(alpha);
        canvas.drawPath(path, paint);
    }
}
