/*
 * Builds the update_profile call from a User's identity, contact and description fields, plus
 * language and activity arrays and an optional network array. It then decides what, if anything,
 * to send for the avatar.
 */
package com.raltetec.api;

import android.content.Context;

import com.raltetec.model.User;
import com.raltetec.utils.AppUtils;
import com.raltetec.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Publier son profil, modifier son profil
 */
public class UpdateProfileRequest extends WebserviceTask {
    public UpdateProfileRequest(Context context, User user, ArrayList<Integer> langs, ArrayList<Integer> activities, ArrayList<Integer> networks, boolean deleteAvatar, File avatar) {
        super(context, "update_profile");
        try {
            params.put("email", user.getEmail());
            params.put("prenom", user.getFirstName());
            params.put("nom", user.getName());
            params.put("genre", user.getGender());
	        // The birthdate is sent as text produced by AppUtils.formatDate.
	        params.put("birthdate", AppUtils.formatDate(user.getBirthdate()));
            params.put("cp", user.getPostalCode());
            params.put("ville", user.getCity());
            params.put("pays", user.getCountry());
	        params.put("telephone", user.getTelephone());
            params.put("description", user.getDescription());
            params.put("langs", new JSONArray(langs));
            params.put("activities", new JSONArray(activities));
            if (networks != null)
                params.put("networks", new JSONArray(networks));
	        // ajoute l'avatar (si modif du profil)
	        if (deleteAvatar) {
		        // Deletion takes precedence over a new file: an empty avatar value is sent even
		        // when avatar is set.
		        params.put("avatar", "");
	        } else if (avatar == null)
		        return;
		    else {
		        // With no deletion and no file, the constructor returns earlier and no avatar key
		        // is sent. If reading the file fails, the IOException is logged and the key is
		        // likewise absent, while the other fields stay.
		        params.put("avatar", FileUtils.readBase64(avatar));
	        }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
	        e.printStackTrace();
        }
    }
}
