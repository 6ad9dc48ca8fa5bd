package com.raltetec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.raltetec.TestSupport;
import com.raltetec.signupin.SignupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the launcher from the manifest starts with the application class and offers sign-up and sign-in. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    @SuppressWarnings("unchecked")
    public void launcherShowsSignUpAndSignIn() throws Exception {
        assertTrue(TestSupport.app() instanceof RalteTec);
        Intent launch = TestSupport.app().getPackageManager().getLaunchIntentForPackage(TestSupport.app().getPackageName());
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity welcome = Robolectric.buildActivity(launcher, launch).setup().get();

        assertEquals(WelcomeActivity.class, welcome.getClass());
        View signUp = welcome.findViewById(R.id.sign_up_btn);
        assertEquals(View.VISIBLE, signUp.getVisibility());
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.sign_in_btn).getVisibility());
        signUp.performClick();
        assertEquals(SignupActivity.class, TestSupport.nextStarted(welcome));
    }
}
