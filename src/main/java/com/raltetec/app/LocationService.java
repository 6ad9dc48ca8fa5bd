/*
 * Refreshes the device's stored position when started. With both location permissions granted and
 * the passive provider enabled, it saves the last passive fix to shared preferences. It then stops
 * there if that fix is accurate and recent enough; otherwise it starts the shared LocationTracker
 * to fetch a new fix.
 */
package com.raltetec.app;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;

import com.raltetec.utils.LocationTracker;
import com.raltetec.utils.SharedPrefs;

import java.util.Date;

public class LocationService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Shared preferences are set up before any location is saved.
        SharedPrefs.init(getApplicationContext());

        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // Consider the last location update if it's more recent than 20mn and has an accuracy under 2km
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                locationManager != null && locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
            Location location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

            if (location != null) {
                // The fix is stored even when it is too old or too coarse; those checks only
                // decide whether a new fix is requested.
                SharedPrefs.saveLastLocation(getApplicationContext(), location.getLatitude(), location.getLongitude(),
                        location.getAltitude(), location.getAccuracy());

                if (location.hasAccuracy() && location.getAccuracy() < 2000) { // Accuracy < 2km
                    // For example, a fix 15 minutes old (900000 ms) with 500 m accuracy returns
                    // early, while one 25 minutes old (1500000 ms) falls through to the tracker.
                    Date date = new Date();

                    if (date.getTime() - location.getTime() < 1200000) // 20mn as milliseconds
                        return START_NOT_STICKY;
                }
            }
        }

        // Otherwise, start LocationTracker to get a fresh location
        LocationTracker.getInstance(getApplication()).startLocationUpdates();

        // START_NOT_STICKY: if the system kills the service, it isn't recreated until it is
        // started again.
        return START_NOT_STICKY;
    }
}
