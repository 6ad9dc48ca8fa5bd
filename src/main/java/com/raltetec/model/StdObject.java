/*
 * Extends the id base with required nom and icon strings read at construction, each throwing
 * JSONException when absent; toString returns the name, so string conversion shows it.
 */
package com.raltetec.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class StdObject extends RootObject implements Serializable {
  private static final long serialVersionUID = 2410918953455265648L;

  private final String name;
  private final String icon;

  StdObject(JSONObject o) throws JSONException {
    super(o);
    name = o.getString("nom");
    icon = o.getString("icon");
  }

  public String getName() {
    return name;
  }
  public String getIcon() {
    return icon;
  }

  @Override
  public String toString() {
    return name;
  }
}
