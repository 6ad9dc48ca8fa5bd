/*
 * Base for map searches. The constructor puts the map centre and any bounds, language and network
 * ids from an Intent into the JSON parameters. Subclasses then call the helpers to add status,
 * gender, age, activity and category filters, all into the params object that WebserviceTask
 * sends.
 */
package com.raltetec.api;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

abstract class SearchRequest extends WebserviceTask {
	SearchRequest(Context context, String webservice, LatLng center, Intent intent) {
		super(context, webservice);
		try {
			params.put("lat", center.latitude);
			params.put("lng", center.longitude);
			if (intent != null) {
				// Bounds are sent as [NE lat, NE lng, SW lat, SW lng] and never for get_actors.
				if (intent.hasExtra("bounds") && ! webservice.equals("get_actors")) {
					LatLngBounds bounds = intent.getParcelableExtra("bounds");
					JSONArray boundsParam = new JSONArray();
					boundsParam.put(bounds.northeast.latitude);
					boundsParam.put(bounds.northeast.longitude);
					boundsParam.put(bounds.southwest.latitude);
					boundsParam.put(bounds.southwest.longitude);
					params.put("bounds", boundsParam);
				}
				// The casts expect ArrayList<Integer> extras; when an extra is absent it reads as
				// null and the key is skipped.
				ArrayList<Integer> langs = (ArrayList<Integer>)intent.getSerializableExtra("langs");
				if (langs != null) {
					params.put("langs", new JSONArray(langs));
				}
				ArrayList<Integer> networks = (ArrayList<Integer>)intent.getSerializableExtra("networks");
				if (networks != null) {
					params.put("networks", new JSONArray(networks));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	void addStatusFilters(Intent intent) {
		if (intent == null) {
			return;
		}
		try {
			// Each status and gender flag is sent only when true, so false and absent mean the
			// same thing.
			if (intent.getBooleanExtra("statusWiWip", false)) {
				params.put("status_wi_wip", true);
			}
			if (intent.getBooleanExtra("statusWo", false)) {
				params.put("status_wo", true);
			}
			if (intent.getBooleanExtra("genderMale", false)) {
				params.put("gender_male", true);
			}
			if (intent.getBooleanExtra("genderFemale", false)) {
				params.put("gender_female", true);
			}

			// The defaults 18 and 100 mean no age limit, so the range is sent as strings only when
			// it is narrowed; for example, ageStart 25 with ageEnd 100 sends "25" and "100".
			int ageStart = intent.getIntExtra("ageStart", 18);
			int ageEnd = intent.getIntExtra("ageEnd", 100);
			if (ageStart > 18 || ageEnd < 100) {
				// n'envoie la fourchette d'âge que si elle est restreinte
				params.put("age_start", "" + ageStart);
				params.put("age_end", "" + ageEnd);
			}

			// The intent extra is named activity, but the request key is activities.
			ArrayList<Integer> activities = (ArrayList<Integer>)intent.getSerializableExtra("activity");
			if (activities != null) {
				// le tableau d'ids est a mettre dans le parametre "activities"
				params.put("activities", new JSONArray(activities));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	void addCategoryFilter(Intent intent) {
		if (intent == null) {
			return;
		}
		try {
			ArrayList<Integer> categories = (ArrayList<Integer>)intent.getSerializableExtra("categories");
			if (categories != null) {
				params.put("categories", new JSONArray(categories));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
