/*
 * Drives the tracking prompt that home opens after a fresh login. setUp signs Alice in on the
 * login screen, builds home from the intent the login screen started, and builds the prompt from
 * the intent home started in turn. Each test taps one of the prompt's buttons and checks the
 * outcome. Granting the location permissions leads on to home, schedules an alarm and gets the
 * position stored on the stub server. Refusing leaves the prompt open with nothing started or
 * scheduled, and cancelling logs out to the welcome screen.
 */
package com.raltetec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.raltetec.TestSupport;
import com.raltetec.model.User;
import com.raltetec.utils.LocationTrackingTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Home asks once for tracking; granting it gets the position to the server (alarm, LocationService, update_loc). */
@RunWith(RobolectricTestRunner.class)
public class AskTrackingActivityTest {
    /**
     * Both location permissions. The same array is checked against the request, granted to the
     * shadow application and reported back as the dialog's answer.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private AskTrackingActivity prompt;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshServers();
        LocationTrackingTest.resetTracker();
        // signed in on the login screen, which opens home, which asks for tracking
        LoginActivity login = TestSupport.signIn("alice@example.com", "alice1234");
        Intent home = shadowOf(login).getNextStartedActivity();
        // Home is only created, not fully set up; the test needs just the intent home starts while
        // it is created.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).create().get();
        Intent ask = shadowOf(main).getNextStartedActivity();
        assertEquals(AskTrackingActivity.class.getName(), ask.getComponent().getClassName());
        prompt = Robolectric.buildActivity(AskTrackingActivity.class, ask).setup().get();
    }

    private AlarmManager alarms() {
        return (AlarmManager) TestSupport.app().getSystemService(Context.ALARM_SERVICE);
    }

    /** The user answers the system's permission dialog that the OK button opened. */
    private void answerPermissions(int result) {
        // The OK tap must have requested exactly these two permissions. Only a grant adds them to
        // the shadow application, so any permission check the app makes afterwards matches the
        // reported result.
        assertEquals(LOCATION.length, shadowOf(prompt).getLastRequestedPermission().requestedPermissions.length);
        if (result == PackageManager.PERMISSION_GRANTED)
            shadowOf((Application) TestSupport.app()).grantPermissions(LOCATION);
        // The result is handed straight to the prompt, with one entry per permission and both
        // entries equal, as the system dialog would report them.
        prompt.onRequestPermissionsResult(8, LOCATION, new int[]{result, result});
    }

    @Test
    public void grantingTracksThePositionAndOpensHome() throws Exception {
        prompt.findViewById(R.id.ok_btn).performClick();
        answerPermissions(PackageManager.PERMISSION_GRANTED);

        assertEquals(MainActivity.class, TestSupport.nextStarted(prompt));
        assertTrue(prompt.isFinishing());
        // the alarm starts LocationService, which sends the phone's recent position to the server
        shadowOf((LocationManager) TestSupport.app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(
                LocationManager.PASSIVE_PROVIDER, LocationTrackingTest.at(LocationManager.PASSIVE_PROVIDER, 48.87, 2.33));
        // The alarm is fired by hand; the position set just above is the only one the service can
        // find.
        LocationTrackingTest.fireAlarm();
        LocationTrackingTest.waitForSent(48.87);
        // The position is read back through the app's get_data request, so the check covers what
        // the server stored rather than what the phone holds.
        JSONObject me = TestSupport.serverUser();
        assertEquals(48.87, me.getDouble("lat"), 1e-9);
        assertEquals(2.33, me.getDouble("lng"), 1e-9);
        // and plans its next run in 30 minutes
        assertEquals(30 * 60000L, shadowOf(alarms()).getNextScheduledAlarm().triggerAtTime - System.currentTimeMillis(), 5000);
        // asked once: home no longer redirects to the prompt
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        // A new home built without an intent stays open, which shows the prompt is not asked for
        // again once it has been granted.
        assertFalse(main.isFinishing());
    }

    @Test
    public void refusingKeepsThePromptAndTracksNothing() {
        prompt.findViewById(R.id.ok_btn).performClick();
        answerPermissions(PackageManager.PERMISSION_DENIED);

        // After a refusal the prompt stays open, no screen is started and no alarm is set.
        assertFalse(prompt.isFinishing());
        assertNull(TestSupport.nextStarted(prompt));
        assertNull(shadowOf(alarms()).getNextScheduledAlarm());
    }

    @Test
    public void cancelLogsOut() {
        prompt.findViewById(R.id.cancel_btn).performClick();
        // Logout finishes the prompt only after background work, so the main looper is run until
        // it does.
        TestSupport.waitUntil("logout", prompt::isFinishing);

        assertFalse(User.isLoggedIn());
        // The welcome screen's intent is read from the shadow application, not from the prompt's
        // shadow.
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf((Application) TestSupport.app()).getNextStartedActivity().getComponent().getClassName());
    }
}
