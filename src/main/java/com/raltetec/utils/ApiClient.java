package com.raltetec.utils;

import android.content.Context;

import com.raltetec.app.R;
import com.raltetec.model.User;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Appels synchrones du service web : POST sur <api_base_url><webservice>, réponse en JSON.
 * The session token kept by User goes with every call as the "token" parameter, when there is one.
 * Blocks until the server answers, so it must not run on the UI thread.
 */
public final class ApiClient {
    private static final int TIMEOUT = 30000;

    /**
     * Sends the parameters as a JSON object body (application/json).
     */
    public static JSONObject postJson(Context context, String webservice, JSONObject params) throws IOException, JSONException {
        // copie des paramètres pour y ajouter le jeton sans toucher ceux de l'appelant
        JSONObject body = new JSONObject();
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            body.put(key, params.get(key));
        }
        String token = User.getToken(context);
        if (token != null) {
            body.put("token", token);
        }
        return post(context, webservice, "application/json; charset=utf-8", body.toString());
    }

    /**
     * Sends the parameters as an url-encoded form (application/x-www-form-urlencoded).
     */
    public static JSONObject postForm(Context context, String webservice, Map<String, String> params) throws IOException, JSONException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            appendField(body, entry.getKey(), entry.getValue());
        }
        String token = User.getToken(context);
        if (token != null) {
            appendField(body, "token", token);
        }
        return post(context, webservice, "application/x-www-form-urlencoded; charset=utf-8", body.toString());
    }

    public static JSONObject request(Context context, String webservice, Map<String, String> params) throws IOException, JSONException {
        return postForm(context, webservice, params);
    }

    public static JSONObject callWebservice(Context context, String webservice, Map<String, String> params) throws IOException, JSONException {
        return postJson(context, webservice, new JSONObject(params));
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it.
     */
    public static String readStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static void appendField(StringBuilder body, String key, String value) throws IOException {
        if (body.length() > 0) {
            body.append('&');
        }
        body.append(URLEncoder.encode(key, "UTF-8")).append('=')
                .append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
    }

    // An HTTP error status is reported as an IOException, an answer that is not a JSON object as a
    // JSONException.
    private static JSONObject post(Context context, String webservice, String contentType, String body) throws IOException, JSONException {
        URL url = new URL(context.getString(R.string.api_base_url) + webservice);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            byte[] bytes = body.getBytes("UTF-8");
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = connection.getOutputStream();
            out.write(bytes);
            out.close();

            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " for " + webservice);
            }
            return new JSONObject(readStream(connection.getInputStream()));
        } finally {
            connection.disconnect();
        }
    }
}
