/*
 * Parses a model item from JSON: on top of the RootObject fields it reads titre, url, image_url
 * and stamp, all required, so a missing key makes the constructor throw JSONException.
 */
package com.raltetec.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Action extends RootObject {
    private final String title;
    private final String url;

    private final String imageUrl;
    private final Integer stamp;

    public Action(JSONObject obj) throws JSONException {
        super(obj);

        title = obj.getString("titre");
        url = obj.getString("url");
        imageUrl = obj.getString("image_url");
        stamp = obj.getInt("stamp");
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

}
