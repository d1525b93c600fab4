package mivalor.mivalor.auth;

/**
 * Implemented by {@link AuthActivity}, the parent of the auth screens. The screens validate their
 * fields themselves and only hand over what is ready to send.
 */
public interface AuthFragmentCallback {

    /**
     * Intro screen: sign in through Facebook.
     */
    void onSignInWithFacebookClick();

    /**
     * Intro screen: open the sign-in form.
     */
    void onSignInClick();

    /**
     * Intro screen: open the sign-up form.
     */
    void onSignUpClick();

    /**
     * Sign-in form: both fields are filled.
     */
    void tryToSignIn(String login, String pass);

    /**
     * Sign-up form: every field is filled and the password matches its confirmation.
     */
    void tryToSignUp(String firstName, String lastName, String email, String pass);
}
