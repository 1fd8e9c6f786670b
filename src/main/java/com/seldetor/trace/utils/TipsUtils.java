/*
 * Sizes and fills a RoundTextView badge. show picks a dot, a circle or a pill from the count, and
 * setSize makes the badge square at a given pixel size. Both cast the layout params to
 * RelativeLayout's, so the badge must sit inside a RelativeLayout.
 */
package com.seldetor.trace.utils;

import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import com.seldetor.trace.widget.RoundTextView;

public class TipsUtils {

    public static void show(RoundTextView num, int count) {
        if (null != num) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) num.getLayoutParams();
            DisplayMetrics dm = num.getResources().getDisplayMetrics();
            RoundTextView.Delegate delegate = num.getDelegate();

            num.setVisibility(View.VISIBLE);

            // A count of zero or below gives a bare 5dp dot with no text or stroke, e.g. 10px at
            // density 2.
            if (count <= 0) {
                delegate.setStrokeWidth(0);

                num.setText("");
                params.width = (int) (5 * dm.density);
                params.height = (int) (5 * dm.density);
                num.setLayoutParams(params);
            } else {
                // Every positive count gets an 18dp height: counts 1 to 9 get an 18dp circle,
                // counts 10 to 99 wrap with 6dp side padding, and 100 or more show "99+".
                params.height = (int) (18 * dm.density);
                if (count > 0 && count < 10) {
                    params.width = (int) (18 * dm.density);
                    num.setPadding(0, 0, 0, 0);
                    num.setText("" + count);
                } else if (count > 9 && count < 100) {
                    params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                    num.setPadding((int) (6 * dm.density), 0, (int) (6 * dm.density), 0);
                    num.setText("" + count);
                } else {
                    params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                    num.setPadding((int) (6 * dm.density), 0, (int) (6 * dm.density), 0);
                    num.setText("99+");
                }
                num.setLayoutParams(params);
            }
        }
    }

    /**
     * The size is applied as raw pixels, with no density scaling, unlike show.
     */
    public static void setSize(RoundTextView num, int size) {
        if (null != num) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) num.getLayoutParams();
            params.width = size;
            params.height = size;
            num.setLayoutParams(params);
        }
    }
}
