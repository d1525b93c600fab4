/*
 * Builds a bounce on a view's scaleX and scaleY with ObjectAnimator. Each axis runs two 470 ms
 * cycles in sequence, first toward scaleToMin and then toward scaleToMax, and
 * preparePulseAnimation plays both axes together.
 */
package mivalor.mivalor.utils.animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.CycleInterpolator;

public class PulseAnimation {

    public static final String CIRCLE_SCALE_X_PROPERTY = "scaleX";
    public static final String CIRCLE_SCALE_Y_PROPERTY = "scaleY";

    public Animator preparePulseAnimation(View animatedView) {
        return preparePulseAnimation(animatedView, 0.9f, 1.04f);
    }

    public Animator preparePulseAnimation(View animatedView, float scaleToMin, float scaleToMax) {
        Animator firstBounce = prepareAnimation(animatedView, CIRCLE_SCALE_X_PROPERTY, scaleToMin, scaleToMax);
        Animator secondBounce = prepareAnimation(animatedView, CIRCLE_SCALE_Y_PROPERTY, scaleToMin, scaleToMax);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(firstBounce, secondBounce);
        return animatorSet;
    }


    public Animator prepareAnimation(View animatedView, String name, float scaleToMin, float scaleToMax) {
        AnimatorSet animation = new AnimatorSet();
        // CycleInterpolator(1) follows sin(2πt), so an animator from 1 to 0.9 moves 1, 0.9, 1,
        // 1.1, 1 and ends where it began. With a max of 1.04, the second animator moves 1, 1.04,
        // 1, 0.96, 1, which makes 940 ms per axis.
        Animator firstBounce = ObjectAnimator.ofFloat(animatedView, name, 1f, scaleToMin);
        firstBounce.setDuration(470);
        firstBounce.setInterpolator(new CycleInterpolator(1f));
        Animator secondBounce = ObjectAnimator.ofFloat(animatedView, name, 1f, scaleToMax);
        secondBounce.setDuration(470);
        secondBounce.setInterpolator(new CycleInterpolator(1f));
        animation.playSequentially(firstBounce, secondBounce);
        return animation;
    }
}
