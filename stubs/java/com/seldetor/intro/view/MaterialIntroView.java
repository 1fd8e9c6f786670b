// Stand-in for the intro-guide view library (the maker's fork, not served): an overlay on the activity's decor view
// that dims the screen around a spotlight on the target view and shows an info text beside it. A click dismisses it
// and then tells the listener the guide's usage id; with showOnce, a usage id already dismissed is not shown again.
package com.seldetor.intro.view;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.seldetor.intro.view.shape.Focus;
import com.seldetor.intro.view.shape.FocusGravity;
import com.seldetor.intro.view.utils.Utils;

import guide.intro.view.listener.IntroListener;

public class MaterialIntroView extends FrameLayout {
    private static final String PREFS = "intro_guide";

    private final Activity activity;
    private final TextView infoView;
    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private View target;
    private IntroListener listener;
    private String usageId;
    private int delayMillis;
    private boolean dotEnabled;
    private boolean fadeEnabled;
    private boolean showOnce;
    private boolean dismissOnTouch;
    private boolean dismissing;
    private float focusX;
    private float focusY;
    private float focusRadius;
    private float dotScale = 1f;
    private ValueAnimator dotAnimator;

    private MaterialIntroView(Activity activity) {
        super(activity);
        this.activity = activity;
        setWillNotDraw(false);
        dimPaint.setColor(0xB3000000);
        dotPaint.setColor(Color.WHITE);
        infoView = new TextView(activity);
        infoView.setTextColor(Color.WHITE);
        infoView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(Utils.dpToPx(16), 0, Utils.dpToPx(16), 0);
        addView(infoView, params);
        setOnClickListener(v -> dismiss());
    }

    /**
     * Spotlight on the target's centre (FocusGravity.CENTER), as wide as its smaller side (Focus.MINIMUM); the
     * info text goes below it when the target is in the upper half, else above it.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int[] targetPos = new int[2];
        int[] ownPos = new int[2];
        target.getLocationInWindow(targetPos);
        getLocationInWindow(ownPos);
        focusX = targetPos[0] - ownPos[0] + target.getWidth() / 2f;
        focusY = targetPos[1] - ownPos[1] + target.getHeight() / 2f;
        focusRadius = Math.min(target.getWidth(), target.getHeight()) / 2f + Utils.dpToPx(8);
        int margin = Utils.dpToPx(16);
        int w = infoView.getMeasuredWidth();
        int h = infoView.getMeasuredHeight();
        int x = Math.max(margin, Math.min(Math.round(focusX - w / 2f), getWidth() - w - margin));
        int y = focusY < getHeight() / 2f ? Math.round(focusY + focusRadius) + margin
                : Math.round(focusY - focusRadius) - margin - h;
        infoView.layout(x, y, x + w, y + h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        path.reset();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        path.addCircle(focusX, focusY, focusRadius, Path.Direction.CW);
        canvas.drawPath(path, dimPaint);
        if (dotEnabled) {
            canvas.drawCircle(focusX, focusY, Utils.dpToPx(6) * dotScale, dotPaint);
        }
    }

    /**
     * Without dismissOnTouch only a touch inside the spotlight dismisses; every touch is kept from the views below.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!dismissOnTouch && Math.hypot(event.getX() - focusX, event.getY() - focusY) > focusRadius) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (dotAnimator != null) {
            dotAnimator.cancel();
        }
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private void show() {
        if (showOnce && usageId != null && prefs().getBoolean(usageId, false)) {
            return;
        }
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.postDelayed(() -> {
            if (activity.isFinishing() || getParent() != null) {
                return;
            }
            decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            if (fadeEnabled) {
                setAlpha(0f);
                animate().alpha(1f).setDuration(300);
            }
            if (dotEnabled) {
                dotAnimator = ValueAnimator.ofFloat(0.6f, 1f);
                dotAnimator.setDuration(800);
                dotAnimator.setRepeatMode(ValueAnimator.REVERSE);
                dotAnimator.setRepeatCount(ValueAnimator.INFINITE);
                dotAnimator.addUpdateListener(animation -> {
                    dotScale = (float) animation.getAnimatedValue();
                    invalidate();
                });
                dotAnimator.start();
            }
        }, delayMillis);
    }

    private void dismiss() {
        if (dismissing || getParent() == null) {
            return;
        }
        dismissing = true;
        if (fadeEnabled) {
            animate().alpha(0f).setDuration(300).withEndAction(this::remove);
        } else {
            remove();
        }
    }

    private void remove() {
        ((ViewGroup) getParent()).removeView(this);
        if (showOnce && usageId != null) {
            prefs().edit().putBoolean(usageId, true).apply();
        }
        if (listener != null) {
            listener.onUserClicked(usageId);
        }
    }

    public static class Builder {
        private final MaterialIntroView view;

        public Builder(Activity activity) {
            view = new MaterialIntroView(activity);
        }

        public Builder enableDotAnimation(boolean enable) {
            view.dotEnabled = enable;
            return this;
        }

        /**
         * CENTER is the only gravity there is.
         */
        public Builder setFocusGravity(FocusGravity gravity) {
            return this;
        }

        /**
         * MINIMUM is the only focus type there is.
         */
        public Builder setFocusType(Focus focus) {
            return this;
        }

        public Builder setDelayMillis(int millis) {
            view.delayMillis = millis;
            return this;
        }

        public Builder enableFadeAnimation(boolean enable) {
            view.fadeEnabled = enable;
            return this;
        }

        public Builder setShowOnce(boolean once) {
            view.showOnce = once;
            return this;
        }

        public Builder dismissOnTouch(boolean dismiss) {
            view.dismissOnTouch = dismiss;
            return this;
        }

        public Builder enableIcon(boolean enable) {
            view.infoView.setCompoundDrawablesRelativeWithIntrinsicBounds(enable ? android.R.drawable.ic_dialog_info : 0, 0, 0, 0);
            view.infoView.setCompoundDrawablePadding(Utils.dpToPx(8));
            return this;
        }

        public Builder setInfoText(CharSequence text) {
            view.infoView.setText(text);
            return this;
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setListener(IntroListener listener) {
            view.listener = listener;
            return this;
        }

        public Builder setUsageId(String usageId) {
            view.usageId = usageId;
            return this;
        }

        public MaterialIntroView show() {
            view.show();
            return view;
        }
    }
}
