/*
 * Represents a language parsed from JSON with a code and three names, and keeps a process-wide
 * registry of Lang instances keyed by id behind a lock. setInstances installs the registry, after
 * which get, getAll and isLoaded read it; before that, get and getAll return null. createLabelView
 * builds a small label showing a drawable named after the code, or the code as text on a fallback
 * background.
 */
package com.raltetec.model;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.raltetec.app.R;
import com.raltetec.utils.SerializableSparseArray;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Lang extends RootObject implements Serializable {
  private static final long serialVersionUID = 241458853455265648L;
  
  private static final Object lock = new Object();
  /**
   * Null until setInstances receives a non-null array; every read and write goes through lock.
   */
  private static SerializableSparseArray<Lang> instances = null;

  private final String code, localName, frName, enName;

  public Lang(JSONObject o) throws JSONException {
    super(o);
    code = o.getString("code");
    localName = o.getString("local");
    frName = o.getString("fr");
    enName = o.getString("en");
  }

  /**
   * indexOfKey lets a missing id and an unloaded registry both end in null.
   */
  public static Lang get(int id) {
    synchronized (lock) {
      if (instances != null) {
        int index = instances.indexOfKey(id);
        if (index >= 0) {
          return instances.valueAt(index);
        }
      }
      return null;
    }
  }

  /**
   * A null argument is ignored, so this method never returns the registry to the unloaded state.
   */
  public static void setInstances(SerializableSparseArray<Lang> langs) {
    if (langs == null) {
      return;
    }
    synchronized (lock) {
      instances = langs;
    }
  }

  public static boolean isLoaded() {
    synchronized (lock) {
      return instances != null;
    }
  }

  /**
   * Copies the values into a new list in ascending key order; the list is a snapshot that later
   * setInstances calls do not change.
   */
  public static ArrayList<Lang> getAll() {
    synchronized (lock) {
      if (instances != null) {
        ArrayList<Lang> arrayList = new ArrayList<>();
        for (int i = 0; i < instances.size(); ++i) {
          arrayList.add(instances.valueAt(i));
        }
        return arrayList;
      }
      return null;
    }
  }
  
  public int getFlagResId(Context context) {
    // Looks up a drawable named lang_ plus the code, e.g. "fr" gives "lang_fr"; getIdentifier
    // returns 0 when none exists, which createLabelView uses to choose the fallback.
    return context.getResources().getIdentifier("lang_" + code, "drawable", context.getPackageName());
  }

  public TextView createLabelView(Context context) {
    TextView v = new TextView(context);
    v.setGravity(Gravity.CENTER);
    v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
    v.setTextColor(ContextCompat.getColor(context, android.R.color.white));
    int resId = getFlagResId(context);
    if (resId != 0) {
      v.setBackgroundResource(resId);
      // Clears any color filter on the flag drawable so it shows in its own colors.
      v.getBackground().setColorFilter(null);
    } else {
      v.setBackgroundResource(R.drawable.yellow_circle_bg_b);
      v.setText(code);
    }
    return v;
  }

  public String getLocalName() {
    return localName;
  }

  public String getCode() {
    return code;
  }
}
