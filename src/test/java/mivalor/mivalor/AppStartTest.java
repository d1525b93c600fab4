package mivalor.mivalor;

import android.content.Intent;
import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mivalor.mivalor.activities.CoreActivity;
import mivalor.mivalor.auth.AuthActivity;
import mivalor.mivalor.auth.SplashFragment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherIntentOpensTheIntroScreenWhenSignedOut() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("mivalor.mivalor");
        CoreActivity activity = (CoreActivity) Robolectric.buildActivity(CoreActivity.class, launch).setup().get();
        Host.waitFor("the intro screen", () -> activity.getSupportFragmentManager()
                .findFragmentByTag(AuthActivity.TAG) != null);

        Fragment auth = activity.getSupportFragmentManager().findFragmentByTag(AuthActivity.TAG);
        Fragment intro = auth.getChildFragmentManager().findFragmentById(R.id.auth_container);
        assertTrue(intro instanceof SplashFragment);
        assertNotNull(intro.getView().findViewById(R.id.auth_button_sign_in));
    }
}
