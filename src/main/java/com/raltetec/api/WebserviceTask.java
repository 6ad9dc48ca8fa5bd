package com.raltetec.api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.raltetec.app.R;
import com.raltetec.messagerie.MessengerUtils;
import com.raltetec.model.ActorActivity;
import com.raltetec.model.Category;
import com.raltetec.model.Network;
import com.raltetec.utils.ApiClient;
import com.raltetec.utils.SerializableSparseArray;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// tache asynchrone effectuant une des opérations de l'API du service web
// les parametres en entrée sont définis dans la classe fille
// la valeur de retour est du json directement exploitable par exemple en enregistrant la session
// l'appellant n'a pas à se soucier des erreurs reseau
public class WebserviceTask extends AsyncTask {
	/**
	 * Called on the UI thread with the parsed answer, or with null on any failure.
	 */
	public interface ResultListener {
		void onResult(JSONObject data);
	}
	private ResultListener resultListener;
	// activité appellante (ensemble de procédures à appeler en cas d'erreur)
	public interface ErrorListener {
		void onNetworkError();
		void onParseError();
	}
	private ErrorListener errorListener;
	/**
	 * Held weakly; once the context is gone the request returns null without setting any error
	 * flag.
	 */
	WeakReference<Context> contextRef;
	/**
	 * Filled by subclass constructors. A JSONObject passed at execution replaces it entirely.
	 */
	protected JSONObject params = new JSONObject();
	private final String webserviceName;
	private boolean networkError = false;
	boolean parseError = false;

	public WebserviceTask(Context context, String webservice) {
		contextRef = new WeakReference<>(context);
		webserviceName = webservice;
	}
	
	// parse un objet json retourné par l'api et enregistre les collections dans l'application
	public static void storeCollections(JSONObject data) throws JSONException {
		// A null answer skips everything, including the messaging connection.
		if (data == null)
			return;
		// Each collection present in the answer replaces the stored one. An absent key keeps the
		// previous collection.
		if (data.has("activities")) {
			SerializableSparseArray<ActorActivity> activities = new SerializableSparseArray<>();
			JSONArray array = data.getJSONArray("activities");
			for (int i = 0; i < array.length(); i++) {
				ActorActivity activity = new ActorActivity(array.getJSONObject(i));
				activities.append(activity.getId(), activity);
			}
			ActorActivity.setActivities(activities);
		}
		if (data.has("categories")) {
			SerializableSparseArray<Category> categories = new SerializableSparseArray<>();
			JSONArray array = data.getJSONArray("categories");
			for (int i = 0; i < array.length(); i++) {
				Category category = new Category(array.getJSONObject(i));
				categories.append(category.getId(), category);
			}
			Category.setCategories(categories);
		}
		if (data.has("networks")) {
			SerializableSparseArray<Network> networks = new SerializableSparseArray<>();
			JSONArray array = data.getJSONArray("networks");
			for (int i = 0; i < array.length(); i++) {
				Network network = new Network(array.getJSONObject(i));
				networks.append(network.getId(), network);
			}
			Network.setNetworks(networks);
		}
		// transmet les données au service de messagerie
		MessengerUtils.connect(data);
	}

	/**
	 * Runs on the background thread. It returns null when the context is gone or the call fails,
	 * setting networkError on I/O failures and parseError on bad JSON.
	 */
	protected JSONObject doRequest(JSONObject... vParams) {
		if (vParams.length > 0) {
			params = vParams[0];
		}
		Log.v(getClass().getSimpleName(), "--->mWebservice = " + webserviceName);
		Context context = contextRef.get();
		if (context == null)
			return null;

		try {
			return ApiClient.postJson(context, webserviceName, params);
		} catch (IOException e) {
			e.printStackTrace();
			networkError = true;
		} catch (JSONException e) {
			e.printStackTrace();
			parseError = true;
		}
		return null;
	}

	public void setErrorListener(ErrorListener listener) {
		errorListener = listener;
	}

	public void setResultListener(ResultListener listener) {
		resultListener = listener;
	}

	protected void deliverResult(JSONObject jsonObj) {
		// si l'appellant a annulé la tache, ne va pas plus loin
		if (isCancelled())
			return;

		// deliver the result to the listener
		if (resultListener != null) {
			// The result listener is called even on failure, and before any error is reported.
			resultListener.onResult(jsonObj);
		}
		// vérifie les erreurs réseau
		Context context = contextRef.get();
		// An error listener takes precedence over the toast. With neither a listener nor a
		// context, nothing is shown.
		if (networkError) {
			// show error
			if (errorListener != null)
				errorListener.onNetworkError();
			else if (context == null)
				return;
			else
				Toast.makeText(context, R.string.net_warn, Toast.LENGTH_LONG).show();
		} else if (parseError) {
			// show error
			if (errorListener != null)
				errorListener.onParseError();
			else if (context == null)
				return;
			else
				Toast.makeText(context, R.string.an_error_occurred, Toast.LENGTH_LONG).show();
		}
	}

	// passe les paramètres au thread
	@Override
	protected Object doInBackground(Object[] params) {
		return doRequest(Arrays.copyOf(params, params.length, JSONObject[].class));
	}

	// et transmet le résultat
	@Override
	protected void onPostExecute(Object result) {
		deliverResult((JSONObject)result);
	}
}
