/*
 * Sends one position update to the update_loc form endpoint on its own thread and retries up to
 * six times with growing pauses. After a success it saves the sent coordinates and tracking id in
 * preferences. After six failures it schedules a later alarm instead.
 */
package com.raltetec.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONObject;

import com.raltetec.utils.ApiClient;
import com.raltetec.utils.SharedPrefs;

public class LocationTrackingThread extends Thread {
	private HashMap<String, String> params = new HashMap<>();
	private final int lastTrackingId;
	private Context context;
	
	public LocationTrackingThread(Context context, Double latitude, Double longitude, Double accuracy, int trackingId) {
		this.context = context;
		params.put("lat", latitude.toString());
		params.put("lng", longitude.toString());
		lastTrackingId = trackingId;
	}
	
	@Override
	public void run() {
		Log.w("SendTrackingThread", "--->start=" + params.get("lat") + ',' + params.get("lng") );
		final int maxTry = 6;
		int i = 0;
        while (i < maxTry) {
	        i++;
	        try {
		        // Any exception in an attempt counts as a failure and leads to a retry, including
		        // one from the preferences write or the log line.
		        JSONObject result = ApiClient.postForm(context, "update_loc", params);
		        // sauvegarde la dernière position envoyée au serveur
		        SharedPreferences.Editor pref = context.getSharedPreferences("RalteTec", Context.MODE_PRIVATE).edit();
		        pref.putString("geotracking_lat", params.get("lat"));
		        pref.putString("geotracking_lng", params.get("lng"));
		        pref.putInt("geotracking_last", lastTrackingId);
		        pref.apply();
		        Log.w("SendTrackingThread", "--->OK=" + result.toString() );
		        // sort de la boucle
		        i = 99;
	        } catch (Exception e) {
		        e.printStackTrace();
		        Log.e("SendTrackingThread", "--->IOException=" + e.getMessage());
		        // réessaie dans plusieurs secondes
		        if (i < maxTry) {
			        try {
				        // The pause grows with the attempt number: 10 s after the first failure
				        // and 50 s after the fifth, so 150 s pass in all before the sixth attempt.
				        sleep(i * 10000L);
			        } catch (InterruptedException e2) {
				        e2.printStackTrace();
			        }
			        continue;
		        }
		        // si echec des tentatives, relance dans une heure
		        Log.w("SendTrackingThread", "--->alarm dans une heure" );
		        SharedPrefs.scheduleAlarm(context, 3600);
	        }
        }
    }
}
