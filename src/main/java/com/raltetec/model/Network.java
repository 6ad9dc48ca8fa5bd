/*
 * Models a named network parsed from JSON with two activity flags, and keeps a static registry
 * keyed by id that setNetworks replaces wholesale. getById looks up one id, and getFilteredSorted
 * builds a new list filtered by those flags and ordered by upper-cased name.
 */
package com.raltetec.model;

import com.raltetec.utils.SerializableSparseArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class Network extends StdObject implements Serializable {
  private static final long serialVersionUID = 2410918853555265647L;
  private static SerializableSparseArray<Network> networks;

  private Boolean activeUser = false;
  private Boolean activeEntity = false;

  public Network(JSONObject o) throws JSONException {
    super(o);
    // active_entite is read only when active_user is present; if active_user exists but
    // active_entite does not, getBoolean throws JSONException.
    if (o.has("active_user")) {
      activeUser = o.getBoolean("active_user");
      activeEntity = o.getBoolean("active_entite");
    }
  }

  public static Network getById(Integer id) {
    if (networks == null) {
      return null;
    }
    int index = networks.indexOfKey(id);
    if (index >= 0) {
      return networks.valueAt(index);
    }
    return null;
  }

  public static SerializableSparseArray<Network> getNetworks() {
    return networks;
  }

  /**
   * A null forEntity returns every network, false keeps those with activeUser, true keeps those
   * with activeEntity. Returns null until setNetworks has run.
   */
  public static ArrayList<Network> getFilteredSorted(Boolean forEntity) {
    if (networks == null) {
      return null;
    }
    ArrayList<Network> list = new ArrayList<>();
    for (int i = 0; i < networks.size(); ++i) {
      if (forEntity == null || (!forEntity && networks.valueAt(i).activeUser) || (forEntity && networks.valueAt(i).activeEntity))
        list.add(networks.valueAt(i));
    }
    // Comparing upper-cased names makes the order case-insensitive, e.g. "beta" sorts before
    // "Gamma".
    Collections.sort(list, new Comparator<Network>() {
      @Override
      public int compare(Network n1, Network n2) {
        return n1.getName().toUpperCase().compareTo(n2.getName().toUpperCase());
      }
    });
    return list;
  }

  public static void setNetworks(SerializableSparseArray<Network> _networks) {
    networks = _networks;
  }
}
