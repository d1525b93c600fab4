// Stand-in for the Facebook SDK's com.facebook.FacebookException.
package com.facebook;

/** A failure in the Facebook SDK. */
public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
