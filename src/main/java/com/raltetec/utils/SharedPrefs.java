package com.raltetec.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.raltetec.api.LocationTrackingThread;
import com.raltetec.app.LocationService;

/**
 * Réglages du suivi de position, dans les préférences "RalteTec".
 * Tracking runs while the user allowed it (setLocationTracking) and their status is not "OFF" (the
 * "status" that User keeps): an alarm starts LocationService every interval, each position found is
 * saved and sent to "update_loc" by a LocationTrackingThread.
 */
public final class SharedPrefs {
    private static final int DEFAULT_INTERVAL = 30;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("RalteTec", Context.MODE_PRIVATE);
    }

    /**
     * AskTrackingActivity clears "geotracking_ask" when it is first shown.
     */
    public static boolean isTrackingAsked(Context context) {
        return !prefs(context).getBoolean("geotracking_ask", true);
    }

    private static boolean isTrackingEnabled(Context context) {
        SharedPreferences p = prefs(context);
        return p.getBoolean("geotracking", false) && !"OFF".equals(p.getString("status", "OFF"));
    }

    /**
     * Called by LocationService on each start: plans its next run one interval later.
     */
    public static void init(Context context) {
        enable(context, prefs(context).getInt("geotracking_interval", DEFAULT_INTERVAL) * 60);
    }

    /**
     * Starts tracking in delaySeconds, if the user allowed it and is not OFF.
     */
    public static void enable(Context context, int delaySeconds) {
        if (isTrackingEnabled(context)) {
            scheduleAlarm(context, delaySeconds);
        }
    }

    public static void disable(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(serviceIntent(context));
    }

    public static void setLocationTracking(Context context, boolean allowed) {
        prefs(context).edit().putBoolean("geotracking", allowed).apply();
        if (allowed) {
            enable(context, 1);
        } else {
            disable(context);
        }
    }

    /**
     * Interval between two positions, in minutes.
     */
    public static void setTrackingInterval(Context context, int minutes) {
        prefs(context).edit().putInt("geotracking_interval", minutes).apply();
    }

    /**
     * Starts LocationService in delaySeconds, replacing any run already planned.
     */
    public static void scheduleAlarm(Context context, int delaySeconds) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delaySeconds * 1000L, serviceIntent(context));
    }

    private static PendingIntent serviceIntent(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), LocationService.class);
        return PendingIntent.getService(context.getApplicationContext(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Numbers a new position and, while tracking is on, sends it to the server.
     */
    public static void saveLocation(Context context, double latitude, double longitude, double altitude, float accuracy) {
        SharedPreferences p = prefs(context);
        int id = p.getInt("geotracking_id", 0) + 1;
        p.edit().putInt("geotracking_id", id).apply();
        if (isTrackingEnabled(context)) {
            new LocationTrackingThread(context.getApplicationContext(), latitude, longitude, (double) accuracy, id).start();
        }
    }

    /**
     * The system's last known position, taken like a new one.
     */
    public static void saveLastLocation(Context context, double latitude, double longitude, double altitude, float accuracy) {
        saveLocation(context, latitude, longitude, altitude, accuracy);
    }
}
