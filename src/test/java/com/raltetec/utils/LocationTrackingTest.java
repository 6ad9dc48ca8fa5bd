/*
 * Tests location tracking from the alarm to the server. Setup resets the stub servers and the
 * LocationTracker singleton, then grants both location permissions. The helpers fire the scheduled
 * alarm the way the system would, build fixes with the current time, and poll shared preferences
 * for the latitude last sent. The tests cover a first fix being sent, a user whose tracking is off
 * never being scheduled or sent, and a permission granted after the tracker was created.
 */
package com.raltetec.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.raltetec.TestSupport;
import com.raltetec.app.LocationService;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** The alarmed LocationService gets a fresh fix from LocationTracker; an OFF user is not tracked. */
@RunWith(RobolectricTestRunner.class)
public class LocationTrackingTest {
    private LocationManager locations;
    private AlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshServers();
        // Without the reset, the tracker from an earlier test would keep its own application and
        // state.
        resetTracker();
        locations = (LocationManager) TestSupport.app().getSystemService(Context.LOCATION_SERVICE);
        alarms = (AlarmManager) TestSupport.app().getSystemService(Context.ALARM_SERVICE);
        shadowOf((android.app.Application) TestSupport.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** LocationTracker is a process-wide singleton: each test gets one bound to its own application. */
    public static void resetTracker() throws Exception {
        Field instance = LocationTracker.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Setting the static field to null makes the next getInstance create a new tracker.
        instance.set(null, null);
    }

    public static Location at(String provider, double lat, double lng) {
        Location loc = new Location(provider);
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        loc.setAccuracy(30);
        // Accuracy 30 and the current time make each fix a recent one.
        loc.setTime(System.currentTimeMillis());
        return loc;
    }

    /** Fires the planned alarm as the system would: it starts LocationService. */
    public static void fireAlarm() {
        // Reads the next alarm from the AlarmManager shadow, then recovers the service intent
        // saved in its PendingIntent.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) TestSupport.app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        Intent service = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(LocationService.class.getName(), service.getComponent().getClassName());
        // startCommand(0, 1) passes no flags and start id 1, as a first start would.
        Robolectric.buildService(LocationService.class, service).create().startCommand(0, 1);
    }

    public static void waitForSent(double lat) {
        // The stored value is compared as text, so lat must format the same way it was saved. For
        // example, 45.76 must be stored as "45.76".
        TestSupport.waitUntil("update_loc", () -> String.valueOf(lat).equals(
                TestSupport.app().getSharedPreferences("RalteTec", Context.MODE_PRIVATE).getString("geotracking_lat", null)));
    }

    @Test
    public void withoutRecentPositionTheTrackerSendsItsFirstFix() {
        TestSupport.loginAs("alice@example.com", "alice1234");
        SharedPrefs.setLocationTracking(TestSupport.app(), true);
        // Enabling tracking for a user who is tracked schedules the alarm that is fired here.
        fireAlarm();

        shadowOf(locations).simulateLocation(at(LocationManager.GPS_PROVIDER, 45.76, 4.83));
        waitForSent(45.76);
        // The server's user holds the latitude of the simulated GPS fix.
        assertEquals(45.76, TestSupport.serverUser().optDouble("lat"), 1e-9);
    }

    @Test
    public void userOffIsNotTracked() {
        TestSupport.loginAs("emma@example.com", "emma12345");
        SharedPrefs.setLocationTracking(TestSupport.app(), true);
        // For this user, enabling tracking schedules no alarm.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        SharedPrefs.saveLocation(TestSupport.app(), 48.8, 2.3, 0, 10f);
        // The server still holds a latitude other than the 48.8 just saved, so the save sent
        // nothing for this user.
        assertEquals(48.8584, TestSupport.serverUser().optDouble("lat"), 1e-9);
    }

    @Test
    public void aPermissionGrantedAfterTheTrackerWasMadeGivesTheLastPosition() throws Exception {
        android.app.Application app = (android.app.Application) TestSupport.app();
        // Both permissions are denied while the tracker is created, then only the fine one is
        // granted before the last known position is set.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationTracker tracker = LocationTracker.getInstance(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(LocationManager.GPS_PROVIDER, 45.76, 4.83));
        // getLastLatLng reads the position given after the grant, even though the tracker was made
        // without permission.
        assertEquals(45.76, tracker.getLastLatLng().latitude, 1e-9);
    }
}
