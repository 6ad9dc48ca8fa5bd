/*
 * Builds the update_entity call for an existing entity. It sends the entity's id and editable
 * fields, language and category arrays, an optional network array, the strings of photos to
 * delete, new photos as Base64 and the horaires list when present. Sending and delivery come from
 * WebserviceTask.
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

public class UpdateEntityRequest extends WebserviceTask {
	public UpdateEntityRequest(Context context, Entity entity, ArrayList<Integer> langs, ArrayList<Integer> categories, ArrayList<Integer> networks, ArrayList<String> deletedPhotos, ArrayList<File> photoFiles) {
		super(context, "update_entity");
        try {
	        params.put("id", entity.getId());
	        // org.json's put drops any null field, so the server receives no key for it.
	        params.put("nom", entity.getName());
	        params.put("adresse", entity.getAddress());
	        params.put("adresse2", entity.getAddress2());
            params.put("cp", entity.getPostalCode());
            params.put("ville", entity.getCity());
            params.put("pays", entity.getCountry());
            if (entity.hasLocation()) {
		        params.put("lat", entity.getLatitude());
		        params.put("lng", entity.getLongitude());
	        }
            params.put("telephone", entity.getTelephone());
            params.put("email", entity.getEmail());
	        params.put("site", entity.getSite());
	        params.put("facebook", entity.getFacebook());
	        params.put("description", entity.getDescription());
	        params.put("langs", new JSONArray(langs));
	        params.put("categories", new JSONArray(categories));
            // Networks are optional; without them no networks key is sent, whereas langs and
            // categories are always sent.
            if (networks != null)
	            params.put("networks", new JSONArray(networks));
	        // ajoute la liste des photos à effacer
	        JSONArray deletedArray = new JSONArray();
	        for (int i = 0; i < deletedPhotos.size(); i++) {
		        deletedArray.put(deletedPhotos.get(i));
	        }
	        params.put("delete_photos", deletedArray);
	        // ajoute les nouvelles photos
	        JSONArray photosArray = new JSONArray();
	        // Unreadable photo files are logged and skipped, so this array may be shorter than
	        // photoFiles.
	        for (int i = 0; i < photoFiles.size(); i++) {
		        try {
			        photosArray.put(FileUtils.readBase64(photoFiles.get(i)));
		        } catch (IOException e) {
			        e.printStackTrace();
		        }
	        }
	        params.put("photos", photosArray);
	        // ajoute les horaires
	        ArrayList<String> horaires = entity.getHoraires();
	        // horaires is sent only when the entity has a list; an empty list sends an empty
	        // array.
	        if (horaires != null) {
		        JSONArray horairesArray = new JSONArray(horaires);
		        params.put("horaires", horairesArray);
	        }
        } catch (JSONException e) {
	        e.printStackTrace();
        }
	}
}
