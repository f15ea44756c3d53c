// Stand-in for ViewAnimator: chained view animations on Android's ObjectAnimator and AnimatorSet.
// Each step plays its views together; thenAnimate starts a step that plays when the last ends.
package com.github.florent37.viewanimator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.util.Property;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ViewAnimator {

    private final List<ObjectAnimator> animators = new ArrayList<>();
    private ViewAnimator previous;
    private ViewAnimator next;
    /**
     * Each step starts at 1000 ms here; the real ViewAnimator defaults to 3000 ms.
     */
    private long duration = 1000;
    private int repeatCount;
    private AnimationListener.Stop stopListener;

    public static AnimationBuilder animate(View view) {
        return new ViewAnimator().new AnimationBuilder(view);
    }

    public ViewAnimator start() {
        ViewAnimator first = this;
        while (first.previous != null) {
            first = first.previous;
        }
        first.play();
        return this;
    }

    private void play() {
        for (ObjectAnimator animator : animators) {
            animator.setRepeatCount(repeatCount);
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators.toArray(new Animator[0]));
        set.setDuration(duration);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (stopListener != null) {
                    stopListener.onStop();
                }
                if (next != null) {
                    next.play();
                }
            }
        });
        set.start();
    }

    public class AnimationBuilder {

        private final View view;

        AnimationBuilder(View view) {
            this.view = view;
        }

        private AnimationBuilder property(Property<View, Float> property, float... values) {
            animators.add(ObjectAnimator.ofFloat(view, property, values));
            return this;
        }

        public AnimationBuilder alpha(float... values) {
            return property(View.ALPHA, values);
        }

        public AnimationBuilder scale(float... values) {
            property(View.SCALE_X, values);
            return property(View.SCALE_Y, values);
        }

        public AnimationBuilder pulse() {
            return scale(1f, 1.1f, 1f);
        }

        public AnimationBuilder swing() {
            return property(View.ROTATION, 0, 10, -10, 6, -6, 3, -3, 0);
        }

        public AnimationBuilder duration(long duration) {
            ViewAnimator.this.duration = duration;
            return this;
        }

        /** -1 repeats for ever. */
        public AnimationBuilder repeatCount(int repeatCount) {
            ViewAnimator.this.repeatCount = repeatCount;
            return this;
        }

        public AnimationBuilder onStop(AnimationListener.Stop stopListener) {
            ViewAnimator.this.stopListener = stopListener;
            return this;
        }

        public AnimationBuilder andAnimate(View view) {
            return new AnimationBuilder(view);
        }

        public AnimationBuilder thenAnimate(View view) {
            next = new ViewAnimator();
            next.previous = ViewAnimator.this;
            return next.new AnimationBuilder(view);
        }

        public ViewAnimator start() {
            return ViewAnimator.this.start();
        }
    }
}
