/*
 * Tip banner that inflates its own layout, starts invisible and switches between shown and hidden
 * states using alpha and vertical slide animations. The animMode attribute is read once in the
 * constructor with a default of 1 and decides whether hiding animates or happens at once. show()
 * cancels a running hide animation, and the immediate hide cancels a running show animation.
 */
package com.seldetor.trace.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.ixvomex.trace_wechat.R;

public class TipsView extends RelativeLayout {

    public TextView tipsText;

    private AnimatorSet showAnimator;

    private AnimatorSet hideAnimator;

    /**
     * Read from the TipsView styleable in the constructor; 1 animates hide(), and any other value
     * hides immediately.
     */
    private int animMode = 0;

    public TipsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TipsView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        LayoutInflater mInflater = LayoutInflater.from(context);
        View root = mInflater.inflate(R.layout.tips_layout, this);
        tipsText = (TextView) root.findViewById(R.id.tips_tv);
        // Starts INVISIBLE, so it takes layout space but is not drawn until show().
        setVisibility(View.INVISIBLE);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TipsView);
        animMode = a.getInt(0, 1);
        a.recycle();
    }

    public void setText(String text) {
        if (TextUtils.isEmpty(text)) {
            tipsText.setText("");
        } else {
            tipsText.setText(text);
        }
    }

    public void show() {
        if (hideAnimator != null && hideAnimator.isRunning()) {
            hideAnimator.cancel();
        }
        setVisibility(View.VISIBLE);
        if (showAnimator == null) {
            // Built on the first show() only, so the slide distance is the height at that moment;
            // later size changes do not update it.
            showAnimator = new AnimatorSet();
            showAnimator.playTogether(ObjectAnimator.ofFloat(this, "alpha", 0f, 1.0f),
                    ObjectAnimator.ofFloat(this, "translationY", -getHeight(), 0.0f));
        }
        showAnimator.start();
    }

    public void hide() {
        if (animMode == 1) {
            if (hideAnimator == null) {
                hideAnimator = new AnimatorSet();
                hideAnimator.playTogether(ObjectAnimator.ofFloat(this, "alpha", 1.0f, 0.0f),
                        ObjectAnimator.ofFloat(this, "translationY", 0.0f, getHeight()));
            }
            // Listeners are replaced on every call, so repeated hide() calls leave a single end
            // listener. At the end the view becomes GONE and resetAnimationState puts alpha and
            // translation back to 1 and 0.
            hideAnimator.start();
            hideAnimator.removeAllListeners();
            hideAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    TipsView.this.setVisibility(View.GONE);
                    resetAnimationState();
                }
            });
        } else {
            // the show animation exists only after show() has run once
            if (showAnimator != null && showAnimator.isRunning()) {
                showAnimator.cancel();
            }
            setVisibility(View.GONE);
        }
    }

    public void resetAnimationState() {
        setAlpha(1.0f);
        setTranslationY(0.0f);
    }

    /**
     * 设置是否显示
     */
    public void setVisible(boolean show) {
        if (show) {
            show();
        } else {
            hide();
        }
    }
}
