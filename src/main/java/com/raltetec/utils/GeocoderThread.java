/*
 * Resolves a free-text address to latitude, longitude and country code on a background thread and
 * posts the outcome as a Bundle to the given Handler. run() first checks the network, then asks
 * the platform Geocoder for one match. If that call throws an IOException it falls back to an HTTP
 * request to the geocoding URL from resources and parses its JSON. Both paths fill the same keys:
 * lat, lng and code_pays, or an error code of 1 for no network or I/O failure, 2 for no result and
 * 3 for unparseable JSON, plus location_name echoing the address.
 */
package com.raltetec.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.raltetec.app.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Retrieve latitude & longitude of an address using a geocoder
 */
public class GeocoderThread extends Thread {
   private Context context;
   private Handler handler;
   private String address;

   public GeocoderThread(Context context,
                         Handler handler,
                         String address) {
      this.context  = context;
      this.handler  = handler;
      this.address  = address;
   }

   /**
    * Returns a fresh Bundle that never carries location_name, so the caller must add it; on
    * failure it holds only the error key.
    */
   private Bundle geocodeViaHttp() {
      Bundle data = new Bundle();

      try {
         // via the geocoding service named by the geocode_url setting
         URL url = new URL(context.getString(R.string.geocode_url) + URLEncoder.encode(address));

         // get response
         HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
         InputStream in = new BufferedInputStream(urlConnection.getInputStream());
         String result = ApiClient.readStream(in);
         urlConnection.disconnect();

         // parse JSON
         JSONObject json = new JSONObject(result);
         JSONArray resultArray = json.getJSONArray("results");

         // Only the first entry of the results array is used; an empty array yields error 2.
         if (resultArray.length() > 0) {
            // coordinates
            JSONObject res = resultArray.getJSONObject(0);
            JSONObject location = res.getJSONObject("geometry").getJSONObject("location");
            double lat = location.getDouble("lat");
            double lng = location.getDouble("lng");

            // country ISO code
            String countryISO = "";
            if (res.has("address_components")) {
               JSONArray localArray = res.getJSONArray("address_components");
               // The break only leaves the inner loop over types, so if several components are of
               // type country, the last one's short_name is kept; with none, code_pays stays
               // empty.
               for (int l=0; l<localArray.length(); l++) {
                  JSONObject localElement = localArray.getJSONObject(l);
                  JSONArray arrType = localElement.getJSONArray("types");
                  int t_length = arrType.length();
                  for (int t = 0; t < t_length; t++) {
                     String type = arrType.getString(t);
                     if (type.equals("country") && localElement.has("short_name")) {
                        countryISO = localElement.getString("short_name");
                        break;
                     }
                  }
               }
            }

            // results
            data.putDouble("lat", lat);
            data.putDouble("lng", lng);
            data.putString("code_pays", countryISO);

         } else {
            // no results
            data.putInt("error", 2);
         }

      } catch (IOException e) {
         data.putInt("error", 1);
         Log.w("MyGeocoder", "--->IOException=" + e.getMessage());

      } catch (JSONException e) {
         e.printStackTrace();
         data.putInt("error", 3);
         Log.e("MyGeocoder", "--->JSONException=" + e.getMessage());
      }

      return data;
   }

   @Override
   public void run() {
      Message msg = new Message();
      Bundle data = new Bundle();
      List<Address> geocodeResults;

      // Set before any branch so every posted Bundle names the address, including error results.
      data.putString("location_name", address);

      if (!AppUtils.isNetworkAvailable(context)) {
         // network is not available
         data.putInt("error", 1);

      } else {
         Geocoder geocoder = new Geocoder(context);
         try {
            // get results
            geocodeResults = geocoder.getFromLocationName(address, 1);

            // maxResults is 1, so at most one Address comes back; null means no match too.
            if (geocodeResults == null || geocodeResults.size() == 0) {
               // no results
               data.putInt("error", 2);

            } else {
               // found coordinates
               Address addr = geocodeResults.get(0);
               data.putDouble("lat"       , addr.getLatitude());
               data.putDouble("lng"       , addr.getLongitude());
               data.putString("code_pays" , addr.getCountryCode());
            }

         } catch (IOException e) {
            Log.w("MyGeocoder", "--->IOException=" + e.getMessage());

            // if geocoder fails we try an Http request, its answer named after the same address
            data = geocodeViaHttp();
            // The HTTP Bundle replaces the one built above, so the address name is put back here.
            data.putString("location_name", address);
         }
      }

      msg.setData(data);
      // Exactly one message is sent per run, whatever the branch, so the handler can treat each
      // message as the end of one lookup.
      handler.sendMessage(msg);
   }
}
