/*
 * Searches nearby users and organisations. The constructor adds status, gender, age, activity and
 * category filters. The background request turns the returned actors array into User or Entity
 * objects, and delivery hands that list to an optional listener.
 */
package com.raltetec.api;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.raltetec.model.Actor;
import com.raltetec.model.Entity;
import com.raltetec.model.User;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Charger la liste des utilisateurs et organisations proches
 */
public class GetActorsRequest extends SearchRequest {
	public interface ActorsListener {
		void onActorsLoaded(ArrayList<Actor> data);
	}
	private ActorsListener listener;
	private ArrayList<Actor> actors = new ArrayList<>();

	public GetActorsRequest(Context context, LatLng center, Intent intent) {
        super(context, "get_actors", center, intent);
        addStatusFilters(intent);
		addCategoryFilter(intent);
    }

	@Override
	protected JSONObject doRequest(JSONObject... vParams) {
		JSONObject result = super.doRequest(vParams);
		if (result != null) {
			try {
				// This runs on the background thread, so the list is complete before deliverResult
				// reads it. If parsing fails part way, the entries parsed so far stay in the list.
				JSONArray actorsArray = result.getJSONArray("actors");
				for (int i = 0; i < actorsArray.length(); i++) {
					JSONObject object = actorsArray.getJSONObject(i);
					// Objects with a prenom key become users; all others become entities.
					if (object.has("prenom")) {
						actors.add(new User(object));
					} else {
						actors.add(new Entity(object));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e("GetActors", result.toString());
			}
		}
		return result;
	}

	public void setActorsListener(ActorsListener listener) {
		this.listener = listener;
	}

	@Override
	protected void deliverResult(JSONObject data) {
		super.deliverResult(data);
		// A cancelled task notifies nobody, and a null reply reaches the listener as null rather
		// than as an empty list.
		if (! isCancelled() && listener != null)
			listener.onActorsLoaded(data != null ? actors : null);
	}

	@Override
	protected Object doInBackground(Object[] params) {
		// Arrays.copyOf converts the varargs into a JSONObject array and throws
		// ArrayStoreException if any argument is not a JSONObject.
		return doRequest(Arrays.copyOf(params, params.length, JSONObject[].class));
	}

	@Override
	protected void onPostExecute(Object result) {
		deliverResult((JSONObject) result);
	}
}
