// Stand-in for ViewAnimator: listeners of an animation step.
package com.github.florent37.viewanimator;

public interface AnimationListener {

    interface Stop {

        void onStop();
    }
}
