package com.seldetor.trace.utils;

import android.view.View;
import android.view.ViewGroup;

import com.a.a.a_2;
import com.a.a.c;
import com.a.a.i;

/**
 * Sizes and positions are read once, when a method is called; before layout they are 0, so the
 * size-based offsets also start at 0.
 */
public class ObjectAnimUtils {

    //let the view flash
    public static void flash(View view) {
        c animSet = new c();
        a_2[] objectAnimators = new a_2[1];

        // The alpha list ends at 1, so the view ends fully visible.
        objectAnimators[0] = i.a(view, "alpha", 1, 0, 1, 0, 1);
        animSet.a(objectAnimators);
        animSet.a();
    }

    //let the view shake
    public static void shake(View view) {
        c animSet = new c();
        a_2[] objectAnimators = new a_2[1];

        // Swings shrink from 25px to 6px and end at 0, so the view comes back to its place.
        objectAnimators[0] = i.a(view, "translationX", 0, 25, -25, 25, -25, 15, -15, 6, -6, 0);
        animSet.a(objectAnimators);
        animSet.a();
    }

    //let the view bounce
    static public void bounce(View view) {

        c animSet = new c();
        a_2[] objectAnimators = new a_2[1];

        // Starts 100px above its place, dips to 10px above, and ends at 0.
        objectAnimators[0] = i.a(view, "translationY", -100, 0, -10, 0)
                .a(250L);
        animSet.a(objectAnimators);
        animSet.a();
    }


    static public void pulse(View view) {

        c animSet = new c();
        a_2[] objectAnimators = new a_2[2];

        // Both axes get the same values, so the aspect ratio is kept at every step.
        objectAnimators[0] = i.a(view, "scaleY", 1, 1.1f, 1);
        objectAnimators[1] = i.a(view, "scaleX", 1, 1.1f, 1);
        animSet.a(objectAnimators);
        animSet.a();
    }


    static public void rubberBand(View view) {

        c animSet = new c();
        a_2[] objectAnimators = new a_2[2];

        // X and Y move in opposite directions at each step and both end at 1.
        objectAnimators[0] = i.a(view, "scaleX", 1, 1.25f, 0.75f, 1.15f, 1);
        objectAnimators[1] = i.a(view, "scaleY", 1, 0.75f, 1.25f, 0.85f, 1);
        animSet.a(objectAnimators);
        animSet.a();
    }

    static public void standUp(View view) {
        c animSet = new c();
        a_2[] objectAnimators = new a_2[3];

        // Horizontal middle of the content area; int division truncates, so width 101 with no
        // padding gives 50.
        float pivotX = view.getPaddingLeft() + (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) / 2;
        // Bottom edge of the content area, so the tilt turns around the foot of the view.
        float pivotY = view.getHeight() - view.getPaddingBottom();

        // Every entry is the same value, so the pivot stays fixed throughout.
        objectAnimators[0] = i.a(view, "pivotX", pivotX, pivotX, pivotX, pivotX, pivotX);
        objectAnimators[1] = i.a(view, "pivotY", pivotY, pivotY, pivotY, pivotY, pivotY);
        objectAnimators[2] = i.a(view, "rotationX", 55, -30, 15, -15, 0);
        animSet.a(objectAnimators);
        animSet.a();
    }

    static public void standUp2(View view) {
        c animSet = new c();
        a_2[] objectAnimators = new a_2[3];

        float pivotX = view.getPaddingLeft() + (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) / 2;
        float pivotY = view.getHeight() - view.getPaddingBottom();

        objectAnimators[0] = i.a(view, "pivotX", pivotX, pivotX);
        objectAnimators[1] = i.a(view, "pivotY", pivotY, pivotY);
        objectAnimators[2] = i.a(view, "rotationX", 35, 15, 0);
        animSet.a(objectAnimators);
        animSet.a();
    }


    static public void standDown(View view) {
        c animSet = new c();
        a_2[] objectAnimators = new a_2[3];

        float pivotX = view.getPaddingLeft() + (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) / 2;
        // Top edge of the content, unlike standUp, which uses the bottom edge.
        float pivotY = view.getPaddingTop();

        objectAnimators[0] = i.a(view, "pivotX", pivotX, pivotX, pivotX, pivotX, pivotX);
        objectAnimators[1] = i.a(view, "pivotY", pivotY, pivotY, pivotY, pivotY, pivotY);
        objectAnimators[2] = i.a(view, "rotationX", 55, -30, 15, -15, 0);
        animSet.a(objectAnimators);
        animSet.a();
    }


    static public void swing(View view) {
        c animSet = new c();
        a_2[] objectAnimators = new a_2[1];

        // Degrees shrink from 10 to 3 and end at 0.
        objectAnimators[0] = i.a(view, "rotation", 0, 10, -10, 6, -6, 3, -3, 0);
        animSet.a(objectAnimators);
        animSet.a();
    }


    static public void wobble(View view) {
        // One unit is 1% of the width; width 200 gives 2, so the first swing is -50px. Floating
        // division keeps fractions.
        float unit = (float) (view.getWidth() / 100.0);
        c animSet = new c();
        a_2[] objectAnimators = new a_2[2];

        objectAnimators[0] = i.a(view, "translationX", 0 * unit, -25 * unit, 20 * unit, -15 * unit, 10 * unit, -5 * unit, 0 * unit, 0);
        objectAnimators[1] = i.a(view, "rotation", 0, -5, 3, -3, 2, -1, 0);
        animSet.a(objectAnimators);
        animSet.a();
    }

    static public void fadeIn(View view) {
        c animSet = new c();
        a_2[] objectAnimators = new a_2[1];

        objectAnimators[0] = i.a(view, "alpha", 0, 1);
        animSet.a(objectAnimators);
        animSet.a();
    }



    static public void fadeOut(View view) {
        c animSet = new c();
        a_2[] objectAnimators = new a_2[1];

        objectAnimators[0] = i.a(view, "alpha", 1, 0);
        animSet.a(objectAnimators);
        animSet.a();
    }

    static public void fadeInUp(View view) {
        c animSet = new c();
        a_2[] objectAnimators = new a_2[2];

        objectAnimators[0] = i.a(view, "alpha", 0, 1);
        // Int division: height 50 gives a start 12px below the view's place.
        objectAnimators[1] = i.a(view, "translationY", view.getHeight() / 4, 0);
        animSet.a(objectAnimators);
        animSet.a();
    }

    static public void fadeOutUp(View view) {
        c animSet = new c();
        a_2[] objectAnimators = new a_2[2];

        objectAnimators[0] = i.a(view, "alpha", 1, 0);
        objectAnimators[1] = i.a(view, "translationY", view.getHeight() / 4, 0);
        animSet.a(objectAnimators);
        animSet.a();
    }

    static public void fadeInDown(View view) {
        c animSet = new c();
        a_2[] objectAnimators = new a_2[2];

        objectAnimators[0] = i.a(view, "alpha", 0, 1);
        // -height / 2 truncates toward zero: height 51 gives -25.
        objectAnimators[1] = i.a(view, "translationY", -view.getHeight() / 2, 0);
        animSet.a(objectAnimators);
        animSet.a();
    }

    static public void fadeOutDown(View view) {
        c animSet = new c();
        a_2[] objectAnimators = new a_2[2];

        objectAnimators[0] = i.a(view, "alpha", 1, 0);
        objectAnimators[1] = i.a(view, "translationY", -view.getHeight() / 2, 0);
        animSet.a(objectAnimators);
        animSet.a();
    }

    static public void fadeInLeft(View view) {
        c animSet = new c();
        a_2[] objectAnimators = new a_2[2];

        objectAnimators[0] = i.a(view, "alpha", 0, 1);
        // Starts half the width to the left; width 101 gives -50.
        objectAnimators[1] = i.a(view, "translationX", -view.getWidth() / 2, 0);
        animSet.a(objectAnimators);
        animSet.a();
    }

    static public void fadeOutLeft(View view) {
        c animSet = new c();
        a_2[] objectAnimators = new a_2[2];

        objectAnimators[0] = i.a(view, "alpha", 1, 0);
        objectAnimators[1] = i.a(view, "translationX", -view.getWidth() / 2, 0);
        animSet.a(objectAnimators);
        animSet.a();
    }

    static public void fadeInRight(View view) {
        c animSet = new c();
        a_2[] objectAnimators = new a_2[2];

        objectAnimators[0] = i.a(view, "alpha", 0, 1);
        objectAnimators[1] = i.a(view, "translationX", view.getWidth() / 2, 0);
        animSet.a(objectAnimators);
        animSet.a();
    }

    static public void fadeOutRight(View view) {
        c animSet = new c();
        a_2[] objectAnimators = new a_2[2];

        objectAnimators[0] = i.a(view, "alpha", 1, 0);
        objectAnimators[1] = i.a(view, "translationX", view.getWidth() / 2, 0);
        animSet.a(objectAnimators);
        animSet.a();
    }

    /**
     * duration and repeatCount are passed on unchanged; values are rotation degrees in order and
     * need at least one entry.
     */
    static public void rotate(View view, int duration, int repeatCount, float... values) {
        c animSet = new c();

        i rotate = i.a(view, "rotation", values);
        rotate.a((long) duration);
        rotate.a(repeatCount);
        animSet.a(rotate);
        animSet.a();
    }

    static public void rotate(View view) {
        // One full turn, 500 as the duration and 1 as the repeat count.
        rotate(view, 500, 1, 0, 360);
    }

    static public void pendulum(View view) {
        // Swings to -60 and 60 degrees, then ends at 0.
        rotate(view, 500, 1, -60, 60, 0);
    }

    static public void rotateIn(View view) {
        c animSet = new c();

        a_2 rotate = i.a(view, "rotation", -200, 0);
        a_2 alpha = i.a(view, "alpha", 0, 1);
        animSet.a(rotate, alpha);
        animSet.a();
    }

    static public void rotateOut(View view) {
        c animSet = new c();

        a_2 rotate = i.a(view, "rotation", 0, 200);
        a_2 alpha = i.a(view, "alpha", 1, 0);
        animSet.a(rotate, alpha);
        animSet.a();
    }

    static public void slideInLeft(View view) {
        // The parent must be a ViewGroup, or the cast throws; a null parent throws too. Parent
        // 1080, left 200 gives 880.
        int width = ((ViewGroup) view.getParent()).getWidth() - view.getLeft();
        c animSet = new c();
        a_2 alpha = i.a(view, "alpha", 0, 1);
        a_2 translatex = i.a(view, "translationX", -width, 0);
        animSet.a(alpha, translatex);
        animSet.a();
    }

    static public void slideInRight(View view) {
        int width = ((ViewGroup) view.getParent()).getWidth() - view.getLeft();
        c animSet = new c();
        a_2 alpha = i.a(view, "alpha", 0, 1);
        a_2 translatex = i.a(view, "translationX", width, 0);
        animSet.a(alpha, translatex);
        animSet.a();
    }

    static public void slideInUp(View view) {
        int height = ((ViewGroup) view.getParent()).getHeight() - view.getTop();
        c animSet = new c();
        a_2 alpha = i.a(view, "alpha", 0, 1);
        a_2 translatey = i.a(view, "translationY", height, 0);
        animSet.a(alpha, translatey);
        animSet.a();
    }

    static public void slideInDown(View view) {
        int height = ((ViewGroup) view.getParent()).getHeight() - view.getTop();
        c animSet = new c();
        a_2 alpha = i.a(view, "alpha", 0, 1);
        a_2 translatey = i.a(view, "translationY", -height, 0);
        animSet.a(alpha, translatey);
        animSet.a();
    }

    static public void slideOutLeft(View view) {
        c animSet = new c();
        a_2 alpha = i.a(view, "alpha", 1, 0);
        // Moving by -right puts the right edge at the parent's left edge: right 300 gives -300.
        a_2 translatex = i.a(view, "translationX", 0, -view.getRight());
        animSet.a(alpha, translatex);
        animSet.a();
    }

    static public void slideOutRight(View view) {
        int width = ((ViewGroup) view.getParent()).getWidth() - view.getLeft();
        c animSet = new c();
        a_2 alpha = i.a(view, "alpha", 1, 0);
        a_2 translatex = i.a(view, "translationX", 0, width);
        animSet.a(alpha, translatex);
        animSet.a();
    }

    static public void slideOutUp(View view) {
        c animSet = new c();
        a_2 alpha = i.a(view, "alpha", 1, 0);
        // Moving by -bottom puts the bottom edge at the parent's top.
        a_2 translatey = i.a(view, "translationY", 0, -view.getBottom());
        animSet.a(alpha, translatey);
        animSet.a();
    }

    static public void slideOutDown(View view) {
        int height = ((ViewGroup) view.getParent()).getHeight() - view.getTop();
        c animSet = new c();
        a_2 alpha = i.a(view, "alpha", 1, 0);
        a_2 translatey = i.a(view, "translationY", 0, height);
        animSet.a(alpha, translatey);
        animSet.a();
    }

    static public void zoomIn(View view) {
        c animSet = new c();
        a_2 scaleX = i.a(view, "scaleX", 0.45f, 1);
        a_2 scaleY = i.a(view, "scaleY", 0.45f, 1);
        a_2 translatey = i.a(view, "alpha", 0, 1);
        animSet.a(scaleX, scaleY, translatey);
        animSet.a();
    }

    static public void zoomOut(View view) {
        c animSet = new c();
        // Alpha is already 0 at the middle step and stays there while the scale keeps shrinking.
        a_2 alpha = i.a(view, "alpha", 1, 0, 0);
        a_2 scaleX = i.a(view, "scaleX", 1, 0.3f, 0);
        a_2 scaleY = i.a(view, "scaleY", 1, 0.3f, 0);
        animSet.a(alpha, scaleX, scaleY);
        animSet.a();
    }

    static public void zoomInLeft(View view) {
        c animSet = new c();
        a_2 scaleX = i.a(view, "scaleX", 0.1f, .475f, 1);
        a_2 scaleY = i.a(view, "scaleY", 0.1f, .475f, 1);
        a_2 translateX = i.a(view, "translationX", -view.getRight(), 48, 0);
        // Alpha reaches 1 at the middle step while the view is still moving in.
        a_2 alpha = i.a(view, "alpha", 0, 1, 1);
        animSet.a(scaleX, scaleY, translateX, alpha);
        animSet.a();
    }

    static public void zoomOutRight(View view) {
        ViewGroup parent = (ViewGroup) view.getParent();
        int width = parent.getWidth() - parent.getLeft();
        c animSet = new c();
        // Stays opaque until the middle step, then fades while the view moves off.
        a_2 alpha = i.a(view, "alpha", 1, 1, 0);
        a_2 scaleX = i.a(view, "scaleX", 1, 0.475f, 0.1f);
        a_2 scaleY = i.a(view, "scaleY", 1, 0.475f, 0.1f);
        a_2 translateX = i.a(view, "translationX", 0, -42, width);
        animSet.a(alpha, scaleX, scaleY, translateX);
        animSet.a();
    }

    static public void bounceIn(View view) {
        c animSet = new c();
        // Fully visible after the first step while the scale still overshoots to 1.05 and 0.9.
        a_2 alpha = i.a(view, "alpha", 0, 1, 1, 1);
        a_2 scaleX = i.a(view, "scaleX", .3f, 1.05f, .9f, 1);
        a_2 scaleY = i.a(view, "scaleY", .3f, 1.05f, .9f, 1);
        animSet.a(alpha, scaleX, scaleY);
        animSet.a();
    }

    static public void bounceInDown(View view) {
        c animSet = new c();
        a_2 alpha = i.a(view, "alpha", 0, 1, 1, 1);
        a_2 translateY = i.a(view, "translationY", -view.getHeight(), 30, -10, 0);
        animSet.a(alpha, translateY);
        animSet.a();
    }

    static public void bounceInUp(View view) {
        c animSet = new c();
        a_2 translateY = i.a(view, "translationY", view.getMeasuredHeight(), -30, 10, 0);
        a_2 alpha = i.a(view, "alpha", 0, 1, 1, 1);
        animSet.a(translateY, alpha);
        animSet.a();
    }

    static public void bounceInLeft(View view) {
        c animSet = new c();
        a_2 translateX = i.a(view, "translationX", -view.getWidth(), 30, -10, 0);
        a_2 alpha = i.a(view, "alpha", 0, 1, 1, 1);
        animSet.a(translateX, alpha);
        animSet.a();
    }

    static public void bounceInRight(View view) {
        c animSet = new c();
        a_2 translateX = i.a(view, "translationX", view.getMeasuredWidth() + view.getWidth(), -30, 10, 0);
        a_2 alpha = i.a(view, "alpha", 0, 1, 1, 1);
        animSet.a(translateX, alpha);
        animSet.a();
    }


}
