package com.raltetec.utils;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Process-wide singleton. It requests GPS, network and passive updates, keeps the first accepted
 * fix and then stops all listeners. A 600 ms timer falls back to last known locations under 5
 * minutes old.
 */
public class LocationTracker {
   // singleton
   private static LocationTracker instance = null;

   // location
   private LocationManager locationManager;
   private Location lastLocation                = null;
   private Boolean hasFix                       = false;
   private long lastFixTime                     = 0;
   private float accuracy                       = 0.0f;
   private double latitude                      = 0.0;
   private double longitude                     = 0.0;
   private long lastRefreshTime                 = 0;
   private Timer timer;

   // listeners
   private LocationCallback callback            = null;
   private Context appContext;

   // Callbacks
   public interface LocationCallback {
      void onLatLngFound(LatLng latLng);
   }


   // ================ Constructor
   private LocationTracker(Application app) {
      // as this is a singleton it needs an Application context
      appContext = app.getApplicationContext();

      // start updates
      startLocationUpdates();

      // allow a new refresh whenever the GPS status changes
      if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
         // Clearing lastRefreshTime lets the next startLocationUpdates() skip the 4 s throttle.
         // This listener is added only if FINE is granted at construction.
         locationManager.registerGnssStatusCallback(new GnssStatus.Callback() {
            @Override
            public void onStarted() {
               lastRefreshTime = 0;
            }

            @Override
            public void onStopped() {
               lastRefreshTime = 0;
            }

            @Override
            public void onFirstFix(int ttffMillis) {
               lastRefreshTime = 0;
            }

            @Override
            public void onSatelliteStatusChanged(GnssStatus status) {
               lastRefreshTime = 0;
            }
         });
      }
   }


   /**
    * Returns the LocationTracker, creating it on the first call
    * @return TheLocationTracker instance
    */
   public static LocationTracker getInstance(Application app) {
      // There is no locking, so the first call must come from one thread. Later calls ignore the
      // app argument.
      if (instance == null) {
         instance = new LocationTracker(app);
      }
      return instance;
   }

   /**
    * Checks if coordinates are valid (not < 1 in precision)
    * @return boolean true if the location is valid
    */
   public static Boolean isValidCoordinates(Double lat, Double lng) {
      if (lat != null && lng != null) {
         // Both values are truncated to millionths of a degree, so (0,0) and anything within 1e-6
         // of it are invalid. For example, (0.0000005, 0) gives (0,0) and is invalid.
         return ((int) (lat * 1E6) != 0) || ((int) (lng * 1E6) != 0);
      } else {
         return false;
      }
   }


   /**
    * Checks if location is valid (not < 1 in precision)
    * @return boolean true if the location is valid
    */
   public static boolean isValidLocation(Location location) {
      if (location == null) {
         return false;
      }
      return ((int) (location.getLatitude() * 1E6) != 0) || ((int) (location.getLongitude() * 1E6) != 0);
   }

   /**
    * lastFixTime uses the wall clock. Every accepted fix is also written to SharedPrefs.
    */
   private void onLocationFound(Location loc) {
      lastFixTime = new Date().getTime();
      accuracy    = loc.getAccuracy();
      latitude    = loc.getLatitude();
      longitude   = loc.getLongitude();

      // notify whoever wants to know
      if (callback != null) {
         callback.onLatLngFound(new LatLng(latitude, longitude));
         // Cleared after firing, so each setCallback() gets at most one notification.
         callback = null;
      }

      // store the location
      SharedPrefs.saveLocation(appContext, latitude, longitude, loc.getAltitude(), accuracy);
   }

   /**
    * The passive provider is not counted.
    */
   public Boolean isAnyProviderEnabled() {
      if (locationManager == null) {
         Log.w("MyLocation", "--->location manager is null");
         return false;
      }
      return (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
   }

   public void setCallback(LocationCallback callback) {
      this.callback = callback;
   }


   // trigger location updates (unless refreshed less than 4 seconds ago)
   public void startLocationUpdates() {
      Date currentTime = new Date();

      // Runs at most once per 4000 ms unless no manager is set yet. lastRefreshTime is set after
      // stopLocationUpdates(), because that call resets it to 0.
      if (locationManager==null || currentTime.getTime() - lastRefreshTime > 4000) {

         // check for permissions
         if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
             || ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            //================= LOCATION
            locationManager = (LocationManager)appContext.getSystemService(Context.LOCATION_SERVICE);

            // ensure that no listeners are active
            stopLocationUpdates();

            // Is GPS on?
            lastRefreshTime = new Date().getTime();
            if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
               // A min time and distance of 0 deliver every update. The listeners stop updates
               // themselves after the first accepted fix.
               locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
            }

            // Is Wifi or GSM location enabled?
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
               locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListener);
            }

            // passive provider only if perm. FINE
            if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)){
               locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, passiveListener);
            }

            // last location, replacing a timer that no listener cancelled
            if (timer != null) {
               timer.cancel();
            }
            timer = new Timer();
            // Runs LastLocationTask after 600 ms on the timer's own thread, unless a listener
            // cancels it first.
            timer.schedule(new LastLocationTask(), 600);

            // init
            lastLocation = null;
            // Until a listener or LastLocationTask stores a location, the getters return 0.
            hasFix = false;
         }
      }
   }


   // latitude & longitude
   public double getLatitude() {
      // 0 means no location; isValidCoordinates rejects (0,0).
      if (lastLocation != null) {
         return lastLocation.getLatitude();
      } else {
         return 0;
      }
   }
   public double getLongitude() {
      if (lastLocation != null) {
         return lastLocation.getLongitude();
      } else {
         return 0;
      }
   }
   public int getLatitudeE6() {
      // e.g. 48.8566 gives 48856600. Values up to ±180 fit in an int.
      return (int) (getLatitude() * 1e6);
   }
   public int getLongitudeE6() {
      return (int) (getLongitude() * 1e6);
   }


   /*
      Stop location updates
    */

   // stop updates
   public void stopLocationUpdates() {
      if (locationManager!=null) {
         locationManager.removeUpdates(networkListener);
      }
      if (locationManager!=null) {
         locationManager.removeUpdates(gpsListener);
      }
      if (locationManager!=null) {
         locationManager.removeUpdates(passiveListener);
      }

      // Resetting to 0 means the next startLocationUpdates() is never throttled.
      hasFix = false;
      lastRefreshTime = 0;
   }


   // return milliseconds since last update
   public long getFixAgeMillis(){
      // lastFixTime starts at 0, so before any fix this is far above 60000 ms, and the network
      // listener accepts its first valid location.
      return new Date().getTime() - lastFixTime;
   }


   /*
      Last known location
    */

   // try to get last known location
   public Location getLastKnownLocation() {
      // The location manager is fetched here when a permission granted after the tracker was made
      // has not yet started updates. Providers are tried GPS, network, then passive; the first
      // valid location wins whatever its age.
      Location loc = null;

      // check for permissions
      if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
          || ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
         if (locationManager == null) {
            locationManager = (LocationManager)appContext.getSystemService(Context.LOCATION_SERVICE);
         }

         // check if GPS is on
         if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (isValidLocation(loc))
               return loc;
         }
         // check if WiFi is on
         if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (isValidLocation(loc))
               return loc;
         }
         // check if passive is on
         if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
            loc = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            if (isValidLocation(loc))
               return loc;
         }

         // no provider gave a valid location
         Log.e("MyLocation", "--->NO PROVIDER");

      } else {
         Log.w("MyLocation", "--->getLastLoc permission missing");
      }

      return null;
   }


   /**
    * Try to get last known location, or as a last resort start update and return null. Uses getLastKnownLocation().
    * @return LatLng, possibly null
    */
   public LatLng getLastLatLng() {
      // try to get last location
      Location loc = getLastKnownLocation();

      // The fallback starts updates (still subject to the 4 s throttle) and returns null. The fix
      // arrives later through the callback and SharedPrefs.
      if (isValidLocation(loc)) {
         return new LatLng(loc.getLatitude(), loc.getLongitude());
      } else {
         startLocationUpdates();
         Log.e("MyLocation", "--->getLast : NO PROVIDER");
         return null;
      }
   }


   /*
      CALLBACKS
    */

   // GPS provider
   private LocationListener gpsListener = new LocationListener() {
      @Override
      public void onLocationChanged(Location loc) {
         // Any listener call cancels the pending LastLocationTask; if the task has already run,
         // cancel does nothing more.
         Log.v("MyLocation", "--->locationListenerGps START lastFix=" + lastFixTime + " lat=" + latitude + " lng=" + longitude);
         // stops the last location timer
         timer.cancel();
         // check new location is valid
         if (isValidLocation(loc)) {
            // A valid GPS fix is always accepted. The other listeners are removed before
            // onLocationFound so they cannot override it.
            lastLocation = loc;

            // disable other listeners
            locationManager.removeUpdates(networkListener);
            locationManager.removeUpdates(passiveListener);

            // refresh
            hasFix = true;
            onLocationFound(lastLocation);
            Log.v("MyLocation", "--->locationListenerGps lastFix="+lastFixTime+" lat="+latitude+" lng="+longitude);

            stopLocationUpdates();
         }
      }

      @Override
      public void onProviderDisabled(String provider) {
         // nothing
      }

      @Override
      public void onProviderEnabled(String provider) {
         // Turning a provider on clears the 4 s throttle.
         lastRefreshTime = 0;
      }

      @Override
      public void onStatusChanged(String provider, int status, Bundle extras) {
         // nothing
      }
   };

   // Network provider callback
   private LocationListener networkListener = new LocationListener() {
      @Override
      public void onLocationChanged(Location loc) {
         Log.v("MyLocation", "--->locationListenerNetwork START lastFix="+lastFixTime+" lat="+latitude+" lng="+longitude);

         // stops the last location timer
         timer.cancel();
         // Accepted only if the last fix is over 60 s old or this one is tighter. A smaller
         // accuracy radius is better: a stored 30 m loses to a new 20 m.
         if (isValidLocation(loc)) {
            // is this newer or more accurate ?
            if (getFixAgeMillis() > 60000 || accuracy > loc.getAccuracy()) {
               lastLocation = loc;
               hasFix = true;
               onLocationFound(lastLocation);
               Log.v("MyLocation", "--->locationListenerNetwork lastFix="+lastFixTime+" lat="+latitude+" lng="+longitude);

               stopLocationUpdates();
            }
         }
      }

      @Override
      public void onProviderDisabled(String provider) {
         // nothing
      }

      @Override
      public void onProviderEnabled(String provider) {
         lastRefreshTime = 0;
      }

      @Override
      public void onStatusChanged(String provider, int status, Bundle extras) {
         // nothing
      }
   };


   // Callback passive provider
   private LocationListener passiveListener = new LocationListener() {
      @Override
      public void onLocationChanged(Location loc) {
         Log.v("MyLocation", "--->locationListenerPassive START lastFix="+lastFixTime+" lat="+latitude+" lng="+longitude);

         // stops the last location timer
         timer.cancel();
         // Stored before the check, so even a rejected or null location replaces lastLocation; a
         // null makes the E6 getters return 0.
         lastLocation = loc;

         // check if location fetched is defined
         if (getLatitudeE6() != 0 || getLongitudeE6() != 0) {
            hasFix = true;
            onLocationFound(lastLocation);
            Log.v(LocationTracker.class.getSimpleName(), "--->locationListenerPassive lastFix=" + lastFixTime + " lat=" + latitude + " lng=" + longitude);

            stopLocationUpdates();
         }
      }

      @Override
      public void onProviderDisabled(String provider) {
         // nothing
      }

      @Override
      public void onProviderEnabled(String provider) {
         lastRefreshTime = 0;
      }

      @Override
      public void onStatusChanged(String provider, int status, Bundle extras) {
         // nothing
      }
   };


   // Picks a recent last known location if no update arrived in time
   class LastLocationTask extends TimerTask {
      /**
       * Runs on the Timer thread. It sets lastLocation but does not call onLocationFound, so no
       * callback, prefs write or lastFixTime update; the logged lat/lng are the previous values.
       */
      @Override
      public void run(){
         Log.v("GetLastLocation", "--->?");

         // check for security : permission
         if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Location locGPS = null, locNetwk = null, locPass = null;
            Date t = new Date();

            // GPS
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
               locGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } else {
               Log.w("GetLastLocation", "--->GPS_PROVIDER NOK");
            }
            // Network
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
               locNetwk = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } else {
               Log.w("GetLastLocation", "--->NETWORK_PROVIDER NOK");
            }
            // Passive
            if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
               locPass = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            } else {
               Log.w("GetLastLocation", "--->PASSIVE_PROVIDER NOK");
            }

            // GPS has priority (if less than 5 min)
            if (locGPS != null && t.getTime()-locGPS.getTime()<300000){
               // Age is wall clock minus Location.getTime(). A 4-minute-old fix (240000 ms) passes
               // the 300000 ms limit.
               lastLocation = locGPS;
               hasFix = true;
               Log.v("GetLastLocation", "--->lastFix="+lastFixTime+" lat="+latitude+" lng="+longitude);
            } else if (locNetwk != null && t.getTime()-locNetwk.getTime()<300000) {
               // Network then (if less than 5 min)
               lastLocation = locNetwk;
               hasFix = true;
               Log.v("GetLastLocation", "--->lastFix="+lastFixTime+" lat="+latitude+" lng="+longitude);
            } else if (locPass != null && t.getTime()-locPass.getTime()<300000){
               // then passive provider
               lastLocation = locPass;
               hasFix = true;
               Log.v("GetLastLocation", "--->lastFix="+lastFixTime+" lat="+latitude+" lng="+longitude);
            } else {
               Log.w("GetLastLocation", "--->No valid provider");
            }
         }
      }
   }


}
