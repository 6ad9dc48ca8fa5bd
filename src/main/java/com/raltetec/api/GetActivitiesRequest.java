/*
 * Loads the activity list through the list-request base, turning each JSON item into an
 * ActorActivity. On delivery, the parsed items collection is stored as the app-wide activities
 * before the parent delivery runs.
 */
package com.raltetec.api;

import android.content.Context;

import com.raltetec.model.ActorActivity;
import com.raltetec.model.RootObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Demande la liste des activités
 */
public class GetActivitiesRequest extends ItemListRequest {
	public GetActivitiesRequest(Context context) {
		super(context, "get_activities");
	}

	protected ActorActivity parseActivity(JSONObject object) throws JSONException {
		return new ActorActivity(object);
	}

	@Override
	protected RootObject parseItem(JSONObject object) throws JSONException {
		return parseActivity(object);
	}

	/**
	 * The items are stored first, so they are already in place when the parent delivery runs.
	 */
	@Override
	protected void deliverResult(JSONObject arrayObj) {
		// store collection
		ActorActivity.setActivities(items);
		super.deliverResult(arrayObj);
	}

	@Override
	protected void onPostExecute(Object result) {
		deliverResult((JSONObject) result);
	}
}
