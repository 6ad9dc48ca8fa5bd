/*
 * Loads the organisation category list through the list-request base, turning each JSON item into
 * a Category. On delivery, the parsed items collection is stored as the app-wide categories before
 * the parent delivery runs.
 */
package com.raltetec.api;

import android.content.Context;

import com.raltetec.model.Category;
import com.raltetec.model.RootObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Demande la liste des categories d'organisations
 */
public class GetCategoriesRequest extends ItemListRequest {
	public GetCategoriesRequest(Context context) {
		super(context, "get_categories");
	}

	protected Category parseCategory(JSONObject object) throws JSONException {
		return new Category(object);
	}

	@Override
	protected RootObject parseItem(JSONObject object) throws JSONException {
		return parseCategory(object);
	}

	/**
	 * The categories are stored before the parent delivery, so code running from it already sees
	 * them.
	 */
	@Override
	protected void deliverResult(JSONObject arrayObj) {
		// store collection
		Category.setCategories(items);
		super.deliverResult(arrayObj);
	}

	@Override
	protected void onPostExecute(Object result) {
		deliverResult((JSONObject) result);
	}
}
