/*
 * Runs a location-based search against get_users, with status filters taken from the launching
 * intent. doRequest builds a User from each element of the response's users array, and
 * deliverResult gives that list to an optional listener.
 */
package com.raltetec.api;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.raltetec.model.User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersRequest extends SearchRequest {
    private UsersListener listener;
    /**
     * Appended to by doRequest, then handed to the listener by reference.
     */
    private ArrayList<User> users = new ArrayList<>();

    public UsersRequest(Context context, LatLng location, Intent intent) {
        super(context, "get_users", location, intent);
        addStatusFilters(intent);
    }

    @Override
    protected JSONObject doRequest(JSONObject... args) {
        JSONObject response = super.doRequest(args);
        if (response != null) {
            try {
                JSONArray users = response.getJSONArray("users");
                for(int i = 0; i < users.length(); i++) {
                    this.users.add(new User(users.getJSONObject(i)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("GetUsers", response.toString());
                // A missing or malformed list is a parse error, as for the languages.
                response = null;
                parseError = true;
            }
        }
        return response;
    }

    public void setUsersListener(UsersListener listener) {
        this.listener = listener;
    }

    @Override
    protected void deliverResult(JSONObject result) {
        super.deliverResult(result);
        if(listener != null) {
            // A failed request and a malformed users array both reach the listener as null,
            // because doRequest then returns null; otherwise the list may be empty.
            listener.onUsersLoaded(result != null ? users : null);
        }
    }

    public interface UsersListener {
        void onUsersLoaded(ArrayList<User> users);
    }
}
