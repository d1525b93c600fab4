/*
 * Creates the app's view animations: endless scale and alpha pulses, one-shot fade in and fade
 * out, a slide-and-fade exit and a click pulse. Most prepare methods build a view Animation,
 * attach it with setAnimation and return it, so the caller decides when it runs. The translate
 * method uses the view's property animator instead, and playClickPulseAnimation starts a
 * PulseAnimation set at once.
 */
package mivalor.mivalor.utils.animation;

import android.animation.Animator;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

public class AnimationUtil {

    private static final int PULSE_ANIMATION_ONE_WAY_DURATION = 1000;
    private static final int HIDE_ANIMATION_DURATION = 800;
    private static final int SHOW_ANIMATION_DURATION = 400;
    private static final int TRANSLATE_AND_HIDE_SET_DURATION = 700;
    private static final int PULSE_ANIMATION_SINGLE_DURATION = 500;
    private static final int PULSE_ALPHA_ANIMATION_SINGLE_DURATION = 700;

    public static Animation preparePulseAnimation(View v) {
        // The pivot is the view centre in pixels, so this must run after layout; with width 0 the
        // shrink anchors at the top-left. The view shrinks to 90% over 1000 ms, grows back, and
        // repeats until cleared.
        Animation pulseAnimation = new ScaleAnimation(1, 0.9f, 1, 0.9f, v.getWidth() / 2, v.getHeight() / 2);
        pulseAnimation.setDuration(PULSE_ANIMATION_ONE_WAY_DURATION);
        pulseAnimation.setRepeatMode(Animation.REVERSE);
        pulseAnimation.setRepeatCount(Animation.INFINITE);
        pulseAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        v.setAnimation(pulseAnimation);
        return pulseAnimation;
    }

    public static Animation prepareHideAnimation(View v) {
        Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(HIDE_ANIMATION_DURATION);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        // Fill-after keeps the view drawn at alpha 0 once the fade ends, but does not change its
        // visibility.
        animation.setFillAfter(true);
        v.setAnimation(animation);
        return animation;
    }

    public static Animation prepareShowAnimation(View v) {
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(SHOW_ANIMATION_DURATION);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setFillAfter(true);
        v.setAnimation(animation);
        return animation;
    }

    public static ViewPropertyAnimator prepareTranslateAndHideAnimation(View v) {
        // Changes the view's real alpha and translationX and slides it right by its own width. A
        // property animator starts on its own after it is configured, so the returned value is for
        // adding listeners or other settings.
        return v.animate().alpha(0.0f)
                .translationXBy(v.getWidth())
                .setDuration(TRANSLATE_AND_HIDE_SET_DURATION)
                .setInterpolator(new AccelerateInterpolator());
    }

    public static Animation prepareShowAndPulseAnimation(View v) {
        // Grows once from 85% to full size over 500 ms, with no repeat.
        Animation animation = new ScaleAnimation(0.85f, 1f, 0.85f, 1f, v.getWidth() / 2, v.getHeight() / 2);
        animation.setDuration(PULSE_ANIMATION_SINGLE_DURATION);
        animation.setInterpolator(new AccelerateInterpolator());
        v.setAnimation(animation);
        return animation;
    }

    public static Animation preparePulseAlphaAnimation(View v) {
        // Fades between invisible and opaque, 700 ms each way, until cleared.
        Animation pulseAnimation = new AlphaAnimation(0.0f, 1.0f);
        pulseAnimation.setDuration(PULSE_ALPHA_ANIMATION_SINGLE_DURATION);
        pulseAnimation.setRepeatMode(Animation.REVERSE);
        pulseAnimation.setRepeatCount(Animation.INFINITE);
        pulseAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        pulseAnimation.setFillAfter(true);
        v.setAnimation(pulseAnimation);
        return pulseAnimation;
    }

    public static void playClickPulseAnimation(View v) {
        // Clears any attached view Animation first, so it does not run alongside the
        // property-based pulse.
        v.clearAnimation();
        PulseAnimation pulseAnimation = new PulseAnimation();
        Animator pulse = pulseAnimation.preparePulseAnimation(v, 0.96f, 1.02f);
        pulse.start();
    }
}
