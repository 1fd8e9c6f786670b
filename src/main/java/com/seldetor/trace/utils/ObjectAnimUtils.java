/*
 * Provides one-shot view animations built on the NineOldAndroids animator classes. Each method
 * reads the view's current size, padding or position, builds one or more ObjectAnimators over
 * named properties, plays them together in a new AnimatorSet and starts it. Several values passed
 * to ofFloat act as keyframes spread evenly over the duration, and only bounce and rotate set a
 * duration. Nothing is stored between calls, and no method waits for its animation to end. Sizes
 * and positions are read at call time, so on a view not yet laid out they are 0 and the
 * offset-based motions collapse to nothing.
 */
package com.seldetor.trace.utils;

import android.view.View;
import android.view.ViewGroup;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

/**
 * Property names are plain strings resolved against the view at run time, so a misspelt name is
 * not caught by the compiler.
 */
public class ObjectAnimUtils {

    //let the view flash
    public static void flash(View view) {
        AnimatorSet animSet = new AnimatorSet();
        Animator[] objectAnimators = new Animator[1];

        // Five alpha keyframes give two full blinks, 1 to 0 and back twice, and end fully opaque
        // so the view is left visible.
        objectAnimators[0] = ObjectAnimator.ofFloat(view, "alpha", 1, 0, 1, 0, 1);
        animSet.playTogether(objectAnimators);
        animSet.start();
    }

    //let the view shake
    public static void shake(View view) {
        AnimatorSet animSet = new AnimatorSet();
        Animator[] objectAnimators = new Animator[1];

        // Offsets are in pixels and shrink from 25 to 6 in alternating directions, so the shake
        // dies down and ends at translation 0.
        objectAnimators[0] = ObjectAnimator.ofFloat(view, "translationX", 0, 25, -25, 25, -25, 15, -15, 6, -6, 0);
        animSet.playTogether(objectAnimators);
        animSet.start();
    }

    //let the view bounce
    static public void bounce(View view) {

        AnimatorSet animSet = new AnimatorSet();
        Animator[] objectAnimators = new Animator[1];

        // The view jumps 100 pixels up, drops to rest, rises 10 and settles, all within 250 ms.
        objectAnimators[0] = ObjectAnimator.ofFloat(view, "translationY", -100, 0, -10, 0)
                .setDuration(250L);
        animSet.playTogether(objectAnimators);
        animSet.start();
    }


    static public void pulse(View view) {

        AnimatorSet animSet = new AnimatorSet();
        Animator[] objectAnimators = new Animator[2];

        objectAnimators[0] = ObjectAnimator.ofFloat(view, "scaleY", 1, 1.1f, 1);
        objectAnimators[1] = ObjectAnimator.ofFloat(view, "scaleX", 1, 1.1f, 1);
        animSet.playTogether(objectAnimators);
        animSet.start();
    }


    static public void rubberBand(View view) {

        AnimatorSet animSet = new AnimatorSet();
        Animator[] objectAnimators = new Animator[2];

        // X and Y scale move in opposite directions at each keyframe (1.25 against 0.75, then 1.15
        // against 0.85), squashing and stretching before both return to 1.
        objectAnimators[0] = ObjectAnimator.ofFloat(view, "scaleX", 1, 1.25f, 0.75f, 1.15f, 1);
        objectAnimators[1] = ObjectAnimator.ofFloat(view, "scaleY", 1, 0.75f, 1.25f, 0.85f, 1);
        animSet.playTogether(objectAnimators);
        animSet.start();
    }

    static public void standUp(View view) {
        AnimatorSet animSet = new AnimatorSet();
        Animator[] objectAnimators = new Animator[3];

        // Pivot X is the middle of the content area between left and right padding; the halving is
        // integer division, so a 101-pixel view without padding gets 50.
        float pivotX = view.getPaddingLeft() + (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) / 2;
        float pivotY = view.getHeight() - view.getPaddingBottom();

        // Animating the pivots with constant keyframes sets them when the set starts and holds
        // them for the whole rotation, which tips the view about the bottom of its content.
        objectAnimators[0] = ObjectAnimator.ofFloat(view, "pivotX", pivotX, pivotX, pivotX, pivotX, pivotX);
        objectAnimators[1] = ObjectAnimator.ofFloat(view, "pivotY", pivotY, pivotY, pivotY, pivotY, pivotY);
        // rotationX tilts about the horizontal axis, starting 55 degrees back and swinging with
        // shrinking amplitude before settling at 0.
        objectAnimators[2] = ObjectAnimator.ofFloat(view, "rotationX", 55, -30, 15, -15, 0);
        animSet.playTogether(objectAnimators);
        animSet.start();
    }

    static public void standUp2(View view) {
        AnimatorSet animSet = new AnimatorSet();
        Animator[] objectAnimators = new Animator[3];

        float pivotX = view.getPaddingLeft() + (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) / 2;
        float pivotY = view.getHeight() - view.getPaddingBottom();

        // Two equal keyframes are enough to hold the pivot; the tilt here is milder, 35 then 15
        // down to 0, with no swing past upright.
        objectAnimators[0] = ObjectAnimator.ofFloat(view, "pivotX", pivotX, pivotX);
        objectAnimators[1] = ObjectAnimator.ofFloat(view, "pivotY", pivotY, pivotY);
        objectAnimators[2] = ObjectAnimator.ofFloat(view, "rotationX", 35, 15, 0);
        animSet.playTogether(objectAnimators);
        animSet.start();
    }


    static public void standDown(View view) {
        AnimatorSet animSet = new AnimatorSet();
        Animator[] objectAnimators = new Animator[3];

        float pivotX = view.getPaddingLeft() + (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) / 2;
        // Same as standUp except the pivot lies on the top padding edge, so the view hinges from
        // its top instead of its base.
        float pivotY = view.getPaddingTop();

        objectAnimators[0] = ObjectAnimator.ofFloat(view, "pivotX", pivotX, pivotX, pivotX, pivotX, pivotX);
        objectAnimators[1] = ObjectAnimator.ofFloat(view, "pivotY", pivotY, pivotY, pivotY, pivotY, pivotY);
        objectAnimators[2] = ObjectAnimator.ofFloat(view, "rotationX", 55, -30, 15, -15, 0);
        animSet.playTogether(objectAnimators);
        animSet.start();
    }


    static public void swing(View view) {
        AnimatorSet animSet = new AnimatorSet();
        Animator[] objectAnimators = new Animator[1];

        // Rotation is in degrees about the view's pivot, narrowing from 10 to 6 to 3 and ending
        // level.
        objectAnimators[0] = ObjectAnimator.ofFloat(view, "rotation", 0, 10, -10, 6, -6, 3, -3, 0);
        animSet.playTogether(objectAnimators);
        animSet.start();
    }


    static public void wobble(View view) {
        // unit is one percent of the width, so the shifts scale with the view: a 200-pixel view
        // gets unit 2 and a first shift of -50 pixels, while a width of 0 leaves only the rotation
        // visible.
        float unit = (float) (view.getWidth() / 100.0);
        AnimatorSet animSet = new AnimatorSet();
        Animator[] objectAnimators = new Animator[2];

        // This array has eight keyframes and the rotation seven, so both span the same duration
        // but their turning points fall at different times; each ends at 0.
        objectAnimators[0] = ObjectAnimator.ofFloat(view, "translationX", 0 * unit, -25 * unit, 20 * unit, -15 * unit, 10 * unit, -5 * unit, 0 * unit, 0);
        objectAnimators[1] = ObjectAnimator.ofFloat(view, "rotation", 0, -5, 3, -3, 2, -1, 0);
        animSet.playTogether(objectAnimators);
        animSet.start();
    }

    static public void fadeIn(View view) {
        AnimatorSet animSet = new AnimatorSet();
        Animator[] objectAnimators = new Animator[1];

        // The start value overwrites whatever alpha the view had, so it always begins fully
        // transparent.
        objectAnimators[0] = ObjectAnimator.ofFloat(view, "alpha", 0, 1);
        animSet.playTogether(objectAnimators);
        animSet.start();
    }



    static public void fadeOut(View view) {
        AnimatorSet animSet = new AnimatorSet();
        Animator[] objectAnimators = new Animator[1];

        // Leaves the view at alpha 0 without changing its visibility, so it still takes up layout
        // space.
        objectAnimators[0] = ObjectAnimator.ofFloat(view, "alpha", 1, 0);
        animSet.playTogether(objectAnimators);
        animSet.start();
    }

    static public void fadeInUp(View view) {
        AnimatorSet animSet = new AnimatorSet();
        Animator[] objectAnimators = new Animator[2];

        objectAnimators[0] = ObjectAnimator.ofFloat(view, "alpha", 0, 1);
        // The view starts a quarter of its height below its place and rises to it; the division is
        // on ints, so a height of 102 gives 25.
        objectAnimators[1] = ObjectAnimator.ofFloat(view, "translationY", view.getHeight() / 4, 0);
        animSet.playTogether(objectAnimators);
        animSet.start();
    }

    static public void fadeOutUp(View view) {
        AnimatorSet animSet = new AnimatorSet();
        Animator[] objectAnimators = new Animator[2];

        objectAnimators[0] = ObjectAnimator.ofFloat(view, "alpha", 1, 0);
        // Uses the same rise as fadeInUp, from a quarter height below up to rest, while the alpha
        // falls to 0.
        objectAnimators[1] = ObjectAnimator.ofFloat(view, "translationY", view.getHeight() / 4, 0);
        animSet.playTogether(objectAnimators);
        animSet.start();
    }

    static public void fadeInDown(View view) {
        AnimatorSet animSet = new AnimatorSet();
        Animator[] objectAnimators = new Animator[2];

        objectAnimators[0] = ObjectAnimator.ofFloat(view, "alpha", 0, 1);
        // Starts half a height above; the minus applies before the integer division, which
        // truncates toward zero, so a height of 101 gives -50.
        objectAnimators[1] = ObjectAnimator.ofFloat(view, "translationY", -view.getHeight() / 2, 0);
        animSet.playTogether(objectAnimators);
        animSet.start();
    }

    static public void fadeOutDown(View view) {
        AnimatorSet animSet = new AnimatorSet();
        Animator[] objectAnimators = new Animator[2];

        objectAnimators[0] = ObjectAnimator.ofFloat(view, "alpha", 1, 0);
        objectAnimators[1] = ObjectAnimator.ofFloat(view, "translationY", -view.getHeight() / 2, 0);
        animSet.playTogether(objectAnimators);
        animSet.start();
    }

    static public void fadeInLeft(View view) {
        AnimatorSet animSet = new AnimatorSet();
        Animator[] objectAnimators = new Animator[2];

        objectAnimators[0] = ObjectAnimator.ofFloat(view, "alpha", 0, 1);
        // Starts half its width to the left of its place and slides right into it; fadeInRight
        // below mirrors this from the right.
        objectAnimators[1] = ObjectAnimator.ofFloat(view, "translationX", -view.getWidth() / 2, 0);
        animSet.playTogether(objectAnimators);
        animSet.start();
    }

    static public void fadeOutLeft(View view) {
        AnimatorSet animSet = new AnimatorSet();
        Animator[] objectAnimators = new Animator[2];

        objectAnimators[0] = ObjectAnimator.ofFloat(view, "alpha", 1, 0);
        objectAnimators[1] = ObjectAnimator.ofFloat(view, "translationX", -view.getWidth() / 2, 0);
        animSet.playTogether(objectAnimators);
        animSet.start();
    }

    static public void fadeInRight(View view) {
        AnimatorSet animSet = new AnimatorSet();
        Animator[] objectAnimators = new Animator[2];

        objectAnimators[0] = ObjectAnimator.ofFloat(view, "alpha", 0, 1);
        objectAnimators[1] = ObjectAnimator.ofFloat(view, "translationX", view.getWidth() / 2, 0);
        animSet.playTogether(objectAnimators);
        animSet.start();
    }

    static public void fadeOutRight(View view) {
        AnimatorSet animSet = new AnimatorSet();
        Animator[] objectAnimators = new Animator[2];

        objectAnimators[0] = ObjectAnimator.ofFloat(view, "alpha", 1, 0);
        objectAnimators[1] = ObjectAnimator.ofFloat(view, "translationX", view.getWidth() / 2, 0);
        animSet.playTogether(objectAnimators);
        animSet.start();
    }

    /**
     * values are rotation angles in degrees used as keyframes, duration is in milliseconds, and
     * repeatCount counts extra runs, so 1 plays the sequence twice.
     */
    static public void rotate(View view, int duration, int repeatCount, float... values) {
        AnimatorSet animSet = new AnimatorSet();

        ObjectAnimator rotate = ObjectAnimator.ofFloat(view, "rotation", values);
        rotate.setDuration((long) duration);
        rotate.setRepeatCount(repeatCount);
        animSet.playTogether(rotate);
        animSet.start();
    }

    static public void rotate(View view) {
        // One full turn from 0 to 360 over 500 ms, repeated once, gives two turns in about a
        // second, ending at 360 degrees.
        rotate(view, 500, 1, 0, 360);
    }

    static public void pendulum(View view) {
        // Starts at -60 degrees whatever the current angle, swings to 60 and back to 0, and runs
        // twice.
        rotate(view, 500, 1, -60, 60, 0);
    }

    static public void rotateIn(View view) {
        AnimatorSet animSet = new AnimatorSet();

        Animator rotate = ObjectAnimator.ofFloat(view, "rotation", -200, 0);
        Animator alpha = ObjectAnimator.ofFloat(view, "alpha", 0, 1);
        animSet.playTogether(rotate, alpha);
        animSet.start();
    }

    static public void rotateOut(View view) {
        AnimatorSet animSet = new AnimatorSet();

        // Turns to 200 degrees while fading out and leaves that rotation on the view after the
        // end.
        Animator rotate = ObjectAnimator.ofFloat(view, "rotation", 0, 200);
        Animator alpha = ObjectAnimator.ofFloat(view, "alpha", 1, 0);
        animSet.playTogether(rotate, alpha);
        animSet.start();
    }

    static public void slideInLeft(View view) {
        // Starting at -right puts the right edge at the parent's left edge: right 300 gives
        // 300.
        int width = view.getRight();
        AnimatorSet animSet = new AnimatorSet();
        Animator alpha = ObjectAnimator.ofFloat(view, "alpha", 0, 1);
        Animator translatex = ObjectAnimator.ofFloat(view, "translationX", -width, 0);
        animSet.playTogether(alpha, translatex);
        animSet.start();
    }

    static public void slideInRight(View view) {
        // The parent must be a ViewGroup or the cast throws. Parent width minus the view's left
        // puts its left edge on the parent's right edge: a parent 1080 wide with left 200 gives
        // 880.
        int width = ((ViewGroup) view.getParent()).getWidth() - view.getLeft();
        AnimatorSet animSet = new AnimatorSet();
        Animator alpha = ObjectAnimator.ofFloat(view, "alpha", 0, 1);
        Animator translatex = ObjectAnimator.ofFloat(view, "translationX", width, 0);
        animSet.playTogether(alpha, translatex);
        animSet.start();
    }

    static public void slideInUp(View view) {
        int height = ((ViewGroup) view.getParent()).getHeight() - view.getTop();
        AnimatorSet animSet = new AnimatorSet();
        Animator alpha = ObjectAnimator.ofFloat(view, "alpha", 0, 1);
        Animator translatey = ObjectAnimator.ofFloat(view, "translationY", height, 0);
        animSet.playTogether(alpha, translatey);
        animSet.start();
    }

    static public void slideInDown(View view) {
        // getBottom() is in parent coordinates, so translating by -bottom lifts the view until its
        // bottom edge meets the parent's top.
        int height = view.getBottom();
        AnimatorSet animSet = new AnimatorSet();
        Animator alpha = ObjectAnimator.ofFloat(view, "alpha", 0, 1);
        Animator translatey = ObjectAnimator.ofFloat(view, "translationY", -height, 0);
        animSet.playTogether(alpha, translatey);
        animSet.start();
    }

    static public void slideOutLeft(View view) {
        AnimatorSet animSet = new AnimatorSet();
        Animator alpha = ObjectAnimator.ofFloat(view, "alpha", 1, 0);
        // Ends with the right edge on the parent's left edge and alpha 0; the translation stays on
        // the view afterwards.
        Animator translatex = ObjectAnimator.ofFloat(view, "translationX", 0, -view.getRight());
        animSet.playTogether(alpha, translatex);
        animSet.start();
    }

    static public void slideOutRight(View view) {
        int width = ((ViewGroup) view.getParent()).getWidth() - view.getLeft();
        AnimatorSet animSet = new AnimatorSet();
        Animator alpha = ObjectAnimator.ofFloat(view, "alpha", 1, 0);
        Animator translatex = ObjectAnimator.ofFloat(view, "translationX", 0, width);
        animSet.playTogether(alpha, translatex);
        animSet.start();
    }

    static public void slideOutUp(View view) {
        AnimatorSet animSet = new AnimatorSet();
        Animator alpha = ObjectAnimator.ofFloat(view, "alpha", 1, 0);
        Animator translatey = ObjectAnimator.ofFloat(view, "translationY", 0, -view.getBottom());
        animSet.playTogether(alpha, translatey);
        animSet.start();
    }

    static public void slideOutDown(View view) {
        int height = ((ViewGroup) view.getParent()).getHeight() - view.getTop();
        AnimatorSet animSet = new AnimatorSet();
        Animator alpha = ObjectAnimator.ofFloat(view, "alpha", 1, 0);
        Animator translatey = ObjectAnimator.ofFloat(view, "translationY", 0, height);
        animSet.playTogether(alpha, translatey);
        animSet.start();
    }

    static public void zoomIn(View view) {
        AnimatorSet animSet = new AnimatorSet();
        Animator scaleX = ObjectAnimator.ofFloat(view, "scaleX", 0.45f, 1);
        Animator scaleY = ObjectAnimator.ofFloat(view, "scaleY", 0.45f, 1);
        Animator translatey = ObjectAnimator.ofFloat(view, "alpha", 0, 1);
        animSet.playTogether(scaleX, scaleY, translatey);
        animSet.start();
    }

    static public void zoomOut(View view) {
        AnimatorSet animSet = new AnimatorSet();
        // Alpha reaches 0 at the midpoint and holds while the scale keeps shrinking from 0.3 to 0,
        // so the view is invisible for the second half.
        Animator alpha = ObjectAnimator.ofFloat(view, "alpha", 1, 0, 0);
        Animator scaleX = ObjectAnimator.ofFloat(view, "scaleX", 1, 0.3f, 0);
        Animator scaleY = ObjectAnimator.ofFloat(view, "scaleY", 1, 0.3f, 0);
        animSet.playTogether(alpha, scaleX, scaleY);
        animSet.start();
    }

    static public void zoomInLeft(View view) {
        AnimatorSet animSet = new AnimatorSet();
        // The view starts at a tenth of its size with its right edge on the parent's left, passes
        // 48 pixels right of rest at the midpoint at scale 0.475, then settles at 0 and full size.
        Animator scaleX = ObjectAnimator.ofFloat(view, "scaleX", 0.1f, .475f, 1);
        Animator scaleY = ObjectAnimator.ofFloat(view, "scaleY", 0.1f, .475f, 1);
        Animator translateX = ObjectAnimator.ofFloat(view, "translationX", -view.getRight(), 48, 0);
        Animator alpha = ObjectAnimator.ofFloat(view, "alpha", 0, 1, 1);
        animSet.playTogether(scaleX, scaleY, translateX, alpha);
        animSet.start();
    }

    static public void zoomOutRight(View view) {
        ViewGroup parent = (ViewGroup) view.getParent();
        // Distance is the parent's width minus the parent's own left offset: a parent 1080 wide at
        // left 0 gives 1080.
        int width = parent.getWidth() - parent.getLeft();
        AnimatorSet animSet = new AnimatorSet();
        Animator alpha = ObjectAnimator.ofFloat(view, "alpha", 1, 1, 0);
        Animator scaleX = ObjectAnimator.ofFloat(view, "scaleX", 1, 0.475f, 0.1f);
        Animator scaleY = ObjectAnimator.ofFloat(view, "scaleY", 1, 0.475f, 0.1f);
        // Pulls back 42 pixels left at the midpoint, then moves right by that distance while
        // shrinking to a tenth; alpha stays at 1 until the midpoint.
        Animator translateX = ObjectAnimator.ofFloat(view, "translationX", 0, -42, width);
        animSet.playTogether(alpha, scaleX, scaleY, translateX);
        animSet.start();
    }

    static public void bounceIn(View view) {
        AnimatorSet animSet = new AnimatorSet();
        Animator alpha = ObjectAnimator.ofFloat(view, "alpha", 0, 1, 1, 1);
        // Scale overshoots to 1.05, undershoots to 0.9 and settles at 1, with alpha already full
        // after the first third.
        Animator scaleX = ObjectAnimator.ofFloat(view, "scaleX", .3f, 1.05f, .9f, 1);
        Animator scaleY = ObjectAnimator.ofFloat(view, "scaleY", .3f, 1.05f, .9f, 1);
        animSet.playTogether(alpha, scaleX, scaleY);
        animSet.start();
    }

    static public void bounceInDown(View view) {
        AnimatorSet animSet = new AnimatorSet();
        Animator alpha = ObjectAnimator.ofFloat(view, "alpha", 0, 1, 1, 1);
        // Drops from a full height above, overshoots 30 pixels below rest, then rises 10 above
        // before settling.
        Animator translateY = ObjectAnimator.ofFloat(view, "translationY", -view.getHeight(), 30, -10, 0);
        animSet.playTogether(alpha, translateY);
        animSet.start();
    }

    static public void bounceInUp(View view) {
        AnimatorSet animSet = new AnimatorSet();
        // getMeasuredHeight() is the last measured height, which can differ from the laid-out
        // height; the view then overshoots 30 above rest and 10 below.
        Animator translateY = ObjectAnimator.ofFloat(view, "translationY", view.getMeasuredHeight(), -30, 10, 0);
        Animator alpha = ObjectAnimator.ofFloat(view, "alpha", 0, 1, 1, 1);
        animSet.playTogether(translateY, alpha);
        animSet.start();
    }

    static public void bounceInLeft(View view) {
        AnimatorSet animSet = new AnimatorSet();
        Animator translateX = ObjectAnimator.ofFloat(view, "translationX", -view.getWidth(), 30, -10, 0);
        Animator alpha = ObjectAnimator.ofFloat(view, "alpha", 0, 1, 1, 1);
        animSet.playTogether(translateX, alpha);
        animSet.start();
    }

    static public void bounceInRight(View view) {
        AnimatorSet animSet = new AnimatorSet();
        // Starts measured width plus laid-out width to the right, for example 400 for a view
        // measured and laid out at 200, then overshoots 30 left and 10 right.
        Animator translateX = ObjectAnimator.ofFloat(view, "translationX", view.getMeasuredWidth() + view.getWidth(), -30, 10, 0);
        Animator alpha = ObjectAnimator.ofFloat(view, "alpha", 0, 1, 1, 1);
        animSet.playTogether(translateX, alpha);
        animSet.start();
    }


}
