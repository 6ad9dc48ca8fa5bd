/*
 * Builds a create_entity call by copying an entity's address, contact and description fields into
 * the JSON parameters. Category and language id arrays follow, then the photos encoded as Base64
 * strings; sending and result delivery are left to WebserviceTask.
 */
package com.raltetec.api;

import android.content.Context;

import com.raltetec.model.Entity;
import com.raltetec.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class CreateEntityRequest extends WebserviceTask {
	public CreateEntityRequest(Context context, Entity entity, ArrayList<Integer> categories, ArrayList<Integer> langs, ArrayList<File> photoFiles) {
		super(context, "create_entity");
        try {
            // org.json's put removes the key when the value is null, so any null entity field is
            // absent from the request.
            params.put("nom", entity.getName());
            params.put("adresse", entity.getAddress());
            params.put("adresse2", entity.getAddress2());
            params.put("cp", entity.getPostalCode());
            params.put("ville", entity.getCity());
            params.put("pays", entity.getCountry());
            // Latitude and longitude are sent only when the entity has a location.
            if (entity.hasLocation()) {
	            params.put("lat", entity.getLatitude());
	            params.put("lng", entity.getLongitude());
            }
            params.put("telephone", entity.getTelephone());
            params.put("email", entity.getEmail());
            params.put("site", entity.getSite());
            params.put("facebook", entity.getFacebook());
            params.put("description", entity.getDescription());
            params.put("categories", new JSONArray(categories));
            params.put("langs", new JSONArray(langs));
	        JSONArray photosArray = new JSONArray();
	        for (int i = 0; i < photoFiles.size(); i++) {
		        // A photo that cannot be read is logged and skipped, so the array can be shorter
		        // than photoFiles: three files with one unreadable give two strings.
		        try {
			        photosArray.put(FileUtils.readBase64(photoFiles.get(i)));
		        } catch (IOException e) {
			        e.printStackTrace();
		        }
	        }
	        params.put("photos", photosArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
	}
}
