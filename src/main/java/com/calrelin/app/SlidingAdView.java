/*
 * Two-view ad flipper: the constructor adds both views, the setters tune speed, direction and
 * pivot, and each start() builds fresh in and out animations from the current settings before
 * flipping. Because the animations are rebuilt on every start, a setter call takes effect on the
 * next flip with no other reset. The defaults are 500 ms, LEFT and no scaling.
 */
package com.calrelin.app;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewAnimator;

/**
 * Holds two views, the first shown, and moves to the other one each time start() runs. The
 * shown view slides out towards the direction (LEFT, RIGHT, UP, DOWN) while the other slides in
 * behind it. A pivot of 1, 2 or 3 also shrinks the leaving view and grows the coming one about
 * their top-left corner, centre or bottom-right corner; 0 keeps their size.
 */
public class SlidingAdView extends ViewAnimator {

    public static final int LEFT = 0, RIGHT = 1, UP = 2, DOWN = 3;

    /**
     * Milliseconds per flip, set on the whole animation set so the slide and the scale finish
     * together.
     */
    private long duration = 500;
    private int direction = LEFT;
    private int pivot = 0;

    public SlidingAdView(Context context, View first, View second) {
        super(context);
        addView(first);
        addView(second);
    }

    public void setAnimationDuration(long duration) {
        this.duration = duration;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public void setPivot(int pivot) {
        this.pivot = pivot;
    }

    public void start() {
        setInAnimation(slide(true));
        setOutAnimation(slide(false));
        // With exactly two children, showNext alternates between them, going from the second back
        // to the first.
        showNext();
    }

    /** The coming view moves from one view size before its place into it; the leaving one, on. */
    private Animation slide(boolean coming) {
        boolean horizontal = direction == LEFT || direction == RIGHT;
        // Sign of the exit move: LEFT and UP leave towards negative x or y. For UP, away is -1, so
        // the coming view goes from 1 to 0 view heights (it starts one height below) and the
        // leaving view goes from 0 to -1.
        float away = direction == LEFT || direction == UP ? -1 : 1;
        float from = coming ? -away : 0;
        float to = coming ? 0 : away;
        // true makes the children share the set's interpolator, so the slide and the scale keep
        // the same pace.
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, horizontal ? from : 0, Animation.RELATIVE_TO_SELF, horizontal ? to : 0,
                Animation.RELATIVE_TO_SELF, horizontal ? 0 : from, Animation.RELATIVE_TO_SELF, horizontal ? 0 : to));
        if (pivot > 0) {
            // Turns the pivot into a fraction of the view size on both axes: 1 gives 0 (top-left),
            // 2 gives 0.5 (centre), 3 gives 1 (bottom-right).
            float at = (pivot - 1) / 2f;
            // The coming view grows from 0 to full size, and the leaving view shrinks from full
            // size to 0.
            float start = coming ? 0 : 1;
            set.addAnimation(new ScaleAnimation(start, 1 - start, start, 1 - start,
                    Animation.RELATIVE_TO_SELF, at, Animation.RELATIVE_TO_SELF, at));
        }
        set.setDuration(duration);
        return set;
    }
}
