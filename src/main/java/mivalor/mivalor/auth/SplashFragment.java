/*
 * Shows the authentication intro screen: a logo plus a container of Facebook, sign-in and sign-up
 * buttons. Button clicks are logged to analytics and forwarded to the parent fragment as an
 * AuthFragmentCallback. onAttach captures that callback before the view exists. onCreateView binds
 * the views and picks the initial layout from the parent's mHasAnimation flag, and startAnimation
 * replays the entrance, where the logo slides down and then the buttons fade in.
 */
package mivalor.mivalor.auth;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import mivalor.mivalor.R;
import mivalor.mivalor.custom.AnalyticsFragment;
import mivalor.mivalor.utils.animation.AnimationUtil;
import mivalor.mivalor.utils.logging.L;

public class SplashFragment extends AnalyticsFragment {

    public static final String TAG = SplashFragment.class.getSimpleName();

    /**
     * Milliseconds, used three times in startAnimation: as the start delay and as the length of
     * each of the two steps, so the whole entrance takes 700 + 700 + 700 = 2100 ms.
     */
    private static final int ANIM_DURATION = 700;

    private AuthFragmentCallback mCallback;

    @InjectView(R.id.auth_facebook_button)
    View mFbButton;
    @InjectView(R.id.auth_button_sign_in)
    View mSignInButton;
    @InjectView(R.id.auth_button_sign_up)
    View mSignUpButton;

    @InjectView(R.id.splash_logo)
    ViewGroup mLogo;
    @InjectView(R.id.splash_container)
    ViewGroup mButtonContainer;

    @Override
    public String getScreenName() {
        return "Auth intro screen";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_splash, container, false);
        ButterKnife.inject(this, v);

        // The parent fragment is cast to AuthActivity to read mHasAnimation. When it is false the
        // buttons are hidden while the logo already sits at its lowered offset; otherwise both are
        // shown in their final state.
        AuthActivity activity = ((AuthActivity) getParentFragment());
        if (!activity.mHasAnimation) {
            mButtonContainer.setVisibility(View.GONE);
            L.d(TAG, "onCreateview");
            mLogo.setTranslationY(getResources().getDimensionPixelOffset(R.dimen.auth_logo_bottom_offset));
        } else {
            initWithoutAnimation();
        }

        return v;
    }

    public void initWithoutAnimation() {
        L.d(TAG, "init without anim");
        mButtonContainer.setVisibility(View.VISIBLE);
        mLogo.setTranslationY(getResources().getDimensionPixelOffset(R.dimen.auth_logo_bottom_offset));
    }

    /**
     * Puts the views back into the pre-animation state, with the buttons transparent and gone and
     * the logo at its original position, so each call starts the animation from the same place.
     */
    public void startAnimation() {
        mButtonContainer.setAlpha(0f);
        mButtonContainer.setVisibility(View.GONE);
        mLogo.setTranslationY(0);
        final float finalTransition = getResources().getDimensionPixelOffset(R.dimen.auth_logo_bottom_offset);

        // Move the logo down first, then fade in the buttons
        AnimatorSet s = new AnimatorSet();
        s.setStartDelay(ANIM_DURATION);
        ObjectAnimator oa;
        oa = ObjectAnimator.ofFloat(mLogo, ViewGroup.TRANSLATION_Y, finalTransition);
        oa.setDuration(ANIM_DURATION);
        ObjectAnimator oa1 = ObjectAnimator.ofFloat(mButtonContainer, ViewGroup.ALPHA, 1f);
        oa1.setDuration(ANIM_DURATION);
        // The container is still GONE with alpha 0 when the fade begins, so it is made visible at
        // fade start; without this the alpha change would never be seen.
        oa1.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mButtonContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        s.playSequentially(oa, oa1);
        s.start();

    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // If the parent fragment is null, the cast succeeds and mCallback stays null, which is why
        // each click handler checks it before use. A parent of the wrong type fails here with a
        // message naming the context.
        try {
            mCallback = (AuthFragmentCallback) getParentFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement AuthFragmentCallback");
        }
    }

    @OnClick(R.id.auth_facebook_button)
    void loginWithFacebook() {
        getAnalyticsActivity().sendEventGA("Authorization", "signing in with Facebook", "");
        // The pulse plays and the analytics event is sent even when no callback is attached.
        AnimationUtil.playClickPulseAnimation(mFbButton);
        if (mCallback != null) {
            mCallback.onSignInWithFacebookClick();
        }
    }

    @OnClick(R.id.auth_button_sign_in)
    void signIn() {
        getAnalyticsActivity().sendEventGA("Authorization", "clicking on \"Sign In\" on Intro screen", "");
        if (mCallback != null) {
            mCallback.onSignInClick();
        }
    }

    @OnClick(R.id.auth_button_sign_up)
    void signUp() {
        getAnalyticsActivity().sendEventGA("Authorization", "clicking on \"Sign Up\" on Intro screen", "");
        if (mCallback != null) {
            mCallback.onSignUpClick();
        }
    }

}
