// Stand-in for the Facebook SDK's com.facebook.CallbackManager.
package com.facebook;

import android.content.Intent;

/**
 * Routes activity results of SDK screens to the registered callbacks. The stand-in opens no
 * screen (its login completes at once, see login.LoginManager), so no result of its own ever comes
 * back through onActivityResult.
 */
public interface CallbackManager {

    /** @return true when the result belonged to the SDK */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Factory {

        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
