/*
 * Checks how the app starts. The first test resolves the launcher from the package manager, builds
 * it with the launch intent, and follows sign-up. The other two log Gina in and then build
 * WelcomeActivity directly: with a stored session it stays invisible and starts MainActivity,
 * while after the servers are reset it shows itself and starts nothing.
 */
package com.raltetec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.raltetec.TestSupport;
import com.raltetec.model.User;
import com.raltetec.signupin.SignupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher from the manifest starts with the application class and offers sign-up and sign-in; a stored session goes home. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    @SuppressWarnings("unchecked")
    public void launcherShowsSignUpAndSignIn() throws Exception {
        // The application object must be the RalteTec class.
        assertTrue(TestSupport.app() instanceof RalteTec);
        Intent launch = TestSupport.app().getPackageManager().getLaunchIntentForPackage(TestSupport.app().getPackageName());
        // The launcher class is loaded by the name in the launch intent rather than assumed to be
        // WelcomeActivity.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity welcome = Robolectric.buildActivity(launcher, launch).setup().get();

        assertEquals(WelcomeActivity.class, welcome.getClass());
        View signUp = welcome.findViewById(R.id.sign_up_btn);
        assertEquals(View.VISIBLE, signUp.getVisibility());
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.sign_in_btn).getVisibility());
        signUp.performClick();
        assertEquals(SignupActivity.class, TestSupport.nextStarted(welcome));
    }

    @Test
    public void storedSessionGoesHome() {
        TestSupport.freshServers();
        TestSupport.loginAs("gina@example.com", "gina12345");
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The root stays invisible while the stored session is being checked.
        assertEquals(View.INVISIBLE, welcome.findViewById(R.id.welcome_root).getVisibility());
        TestSupport.waitUntil("home", () -> MainActivity.class.equals(TestSupport.nextStarted(welcome)));
        // The current user is restored from the stored session.
        assertEquals("gina@example.com", User.getCurrentUser().getEmail());
    }

    @Test
    public void expiredSessionShowsWelcome() {
        TestSupport.freshServers();
        TestSupport.loginAs("gina@example.com", "gina12345");
        // Resetting the servers again makes the stored session unknown to them.
        TestSupport.freshServers();
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        View root = welcome.findViewById(R.id.welcome_root);
        TestSupport.waitUntil("welcome shown", () -> root.getVisibility() == View.VISIBLE);
        // Nothing is started when the session has expired.
        assertNull(TestSupport.nextStarted(welcome));
    }
}
