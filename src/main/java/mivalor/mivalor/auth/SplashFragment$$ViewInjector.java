/*
 * Wires a SplashFragment to its inflated layout. inject finds five required views in source by id,
 * stores them in the target's fields, and gives the three buttons debounced click listeners that
 * call the matching target method. reset nulls those same fields so the views can be released.
 */
package mivalor.mivalor.auth;

import android.view.View;

import butterknife.ButterKnife;

import mivalor.mivalor.R;

public class SplashFragment$$ViewInjector<T extends SplashFragment> implements ButterKnife.Injector<T> {
	@Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
		View view;
		view = finder.findRequiredView(source, R.id.splash_logo, "field 'mLogo'");
		target.mLogo = finder.castView(view, R.id.splash_logo, "field 'mLogo'");
		view = finder.findRequiredView(source, R.id.splash_container, "field 'mButtonContainer'");
		target.mButtonContainer = finder.castView(view, R.id.splash_container, "field 'mButtonContainer'");
		// The Facebook button is stored as a plain View, so no cast is needed; the description
		// string names both the field and the click method for the error reported if the view is
		// absent.
		view = finder.findRequiredView(source, R.id.auth_facebook_button, "field 'mFbButton' and method 'loginWithFacebook'");
		target.mFbButton = view;
		view.setOnClickListener(
			new butterknife.internal.DebouncingOnClickListener() {
				@Override public void doClick(
					android.view.View p0
				) {
					target.loginWithFacebook();
				}
			});
		view = finder.findRequiredView(source, R.id.auth_button_sign_in, "field 'mSignInButton' and method 'signIn'");
		target.mSignInButton = view;
		view.setOnClickListener(
			new butterknife.internal.DebouncingOnClickListener() {
				@Override public void doClick(
					android.view.View p0
				) {
					target.signIn();
				}
			});
		view = finder.findRequiredView(source, R.id.auth_button_sign_up, "field 'mSignUpButton' and method 'signUp'");
		target.mSignUpButton = view;
		view.setOnClickListener(
			new butterknife.internal.DebouncingOnClickListener() {
				@Override public void doClick(
					android.view.View p0
				) {
					target.signUp();
				}
			});
	}

	/**
	 * Clears every field that inject set; the click listeners stay attached to the views
	 * themselves.
	 */
	@Override public void reset(T target) {
		target.mLogo = null;
		target.mButtonContainer = null;
		target.mFbButton = null;
		target.mSignInButton = null;
		target.mSignUpButton = null;
	}
}
