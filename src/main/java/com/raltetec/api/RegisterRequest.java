/*
 * Creates an account through register in one of three ways: email and password, a Facebook id and
 * token plus profile data from a User, or a Google token. Before sending, doRequest attaches the
 * id of the language matching the device locale, loading the language list synchronously if none
 * is cached. After delivery, the result is passed to the inherited storeCollections.
 */
package com.raltetec.api;

import android.content.Context;

import com.raltetec.model.Lang;
import com.raltetec.model.User;
import com.raltetec.utils.ApiClient;
import com.raltetec.utils.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterRequest extends WebserviceTask {
    public RegisterRequest(Context context, String email, String password, String firstname, String name) {
        super(context, "register");

        try {
            params.put("email", email);
            params.put("password", password);
            params.put("prenom", firstname);
            params.put("nom", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Profile fields come from the User, and the birthdate goes through AppUtils.formatDate before
     * it is sent.
     */
    public RegisterRequest(Context context, String fb_id, String fb_token, User user, String profilePictureUrl) {
        super(context, "register");

        try {
            params.put("facebook_user_id", fb_id);
            params.put("facebook_token", fb_token);
            params.put("email", user.getEmail());
            params.put("photo_url", profilePictureUrl);
            params.put("prenom", user.getFirstName());
            params.put("nom", user.getName());
            params.put("genre", user.getGender());
            params.put("birthdate", AppUtils.formatDate(user.getBirthdate()));
            params.put("ville", user.getCity());
            params.put("cp", user.getPostalCode());
            params.put("pays", user.getCountry());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public RegisterRequest(Context context, String google_token, String profilePictureUrl, String email, String firstname, String name) {
        super(context, "register");

        try {
            params.put("email", email);
            params.put("google_token", google_token);
            params.put("photo_url", profilePictureUrl);
            params.put("prenom", firstname);
            params.put("nom", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected JSONObject doRequest(JSONObject... args) {
        // Find the first language linked to the preferred locale
        String currentLang = Locale.getDefault().getLanguage().toLowerCase();
        ArrayList<Lang> langs = Lang.getAll();

        Context context = contextRef.get();
        // Falls back to a blocking get_langs call on this same thread. Any I/O or parse failure
        // just leaves langs null, and registration goes ahead without a language.
        if(langs == null && context != null) {
            try {
                JSONObject response = ApiClient.callWebservice(context, "get_langs", new HashMap<String, String>());
                if(response.has("langs")) {
                    Lang.setInstances(LangsRequest.parseLangs(response));
                    langs = Lang.getAll();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(langs != null) {
            // Only the first language whose code matches is sent; if none matches, no langs
            // parameter is added.
            for (int i = 0; i < langs.size(); i++) {
                Lang lang = langs.get(i);
                if (currentLang.equals(lang.getCode())) {
                    try {
                        JSONArray array = new JSONArray();
                        array.put(lang.getId());
                        params.put("langs", array);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
        // The base request runs last so that the langs parameter added above is part of what gets
        // sent.
        return super.doRequest(args);
    }

    @Override
    protected void deliverResult(JSONObject result) {
        super.deliverResult(result);
        try {
            // Runs after the base delivery for every result, including null; a JSONException here
            // is only logged.
            storeCollections(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
