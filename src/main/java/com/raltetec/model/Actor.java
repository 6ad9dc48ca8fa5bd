/*
 * Serializable base for entities that hold an id, name, contact details, a postal address,
 * optional coordinates and lists of language and network ids. The JSON constructor requires id and
 * nom and sets the other fields only when their keys exist, otherwise keeping the defaults of
 * empty strings, country FR and null coordinates. Setting the address, postal code or city clears
 * the coordinates, so a position never outlives a change to those fields. Language and network ids
 * are resolved through Lang and Network lookups, and ids that match nothing are skipped.
 */
package com.raltetec.model;

import com.google.android.gms.maps.model.LatLng;
import com.raltetec.utils.LocationTracker;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Actor implements Serializable {
    /**
     * Fixed so that serialized actors stay readable while the class fields are unchanged.
     */
    private static final long serialVersionUID = 2410915853455265648L;

    /**
     * Stays 0 for actors built with the no-argument constructor.
     */
    private Integer actorId = 0;

    /**
     * Package-private, so subclasses in this package read and write these directly, bypassing the
     * setters that clear coordinates.
     */
    String name = "";
    String telephone = "";

    private String email = "";
    String address = "";
    String postalCode = "";
    String city = "";
    String country = "FR";

    /**
     * Null means no known position; getLatLng needs both values to be non-null.
     */
    Double latitude = null;
    Double longitude = null;

    private String description = "";

    /**
     * The getters return these lists themselves, not copies, so changes made by a caller affect
     * the actor.
     */
    private ArrayList<Integer> langIds = new ArrayList<>();
    private ArrayList<Integer> networkIds = new ArrayList<>();


    Actor() {
    }

    Actor(Integer actorId) {
        this.actorId = actorId;
    }

    Actor(JSONObject obj) throws JSONException {
        // getInt and getString throw JSONException when id or nom is missing; every other key is
        // optional.
        actorId = obj.getInt("id");
        name = obj.getString("nom");

        if (obj.has("email")) {
            email = obj.getString("email");
        }

        if (obj.has("telephone")) {
            telephone = obj.getString("telephone");
        }

        if (obj.has("description")) {
            description = obj.getString("description");
        }

        if (obj.has("langs_ids")) {
            JSONArray langs = obj.getJSONArray("langs_ids");

            for (int i = 0; i < langs.length(); i++) {
                langIds.add(langs.getInt(i));
            }
        }

        if (obj.has("networks_ids")) {
            JSONArray networks = obj.getJSONArray("networks_ids");

            for (int i = 0; i < networks.length(); i++) {
                networkIds.add(networks.getInt(i));
            }
        }

        if (obj.has("adresse")) {
            address = obj.getString("adresse");
        }
        if (obj.has("cp")) {
            postalCode = obj.getString("cp");
        }
        if (obj.has("ville")) {
            city = obj.getString("ville");
        }
        if (obj.has("pays")) {
            country = obj.getString("pays");
        }

        // A key that is present but holds JSON null keeps the coordinate null instead of throwing.
        if (obj.has("lat") && !obj.isNull("lat")) {
            latitude = obj.getDouble("lat");
        }
        if (obj.has("lng") && !obj.isNull("lng")) {
            longitude = obj.getDouble("lng");
        }
    }

    public Integer getId() {
        return actorId;
    }

    public abstract String getAvatar();

    /**
     * Sets the position directly without touching the address fields.
     */
    public void setLatLng(Double latitude, Double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public void setAddress(String address) {
        this.address = address;
        // Both coordinates are cleared because they no longer match the edited address.
        latitude = null;
        longitude = null;
    }

    public String getAddress() {
        return address;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
        latitude = null;
        longitude = null;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setCity(String city) {
        this.city = city;
        latitude = null;
        longitude = null;
    }

    public String getCity() {
        return city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountry() {
        return country;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns null unless both coordinates are set; hasLocation applies the LocationTracker
     * validity check on top of that.
     */
    public LatLng getLatLng() {
        if (latitude != null && longitude != null) {
            return new LatLng(latitude, longitude);
        }
        return null;
    }

    public boolean hasLocation() {
        // The values may be null here; how they are judged is left to
        // LocationTracker.isValidCoordinates.
        return LocationTracker.isValidCoordinates(latitude, longitude);
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public ArrayList<Integer> getNetworkIds() {
        return networkIds;
    }

    public ArrayList<Integer> getLangIds() {
        return langIds;
    }

    /**
     * Goes through getLangs, so unknown ids are dropped and the codes follow the order of langIds.
     */
    public ArrayList<String> getLangNames() {
        ArrayList<String> langNames = new ArrayList<>();

        ArrayList<Lang> langs = getLangs();

        for (int i = 0; i < langs.size(); i++) {
            langNames.add(langs.get(i).getCode());
        }

        return langNames;
    }

    public ArrayList<Lang> getLangs() {
        ArrayList<Lang> langs = new ArrayList<>();

        for (int i = 0; i < langIds.size(); i++) {
            // Lang.get returns null for an unknown id, and that id is skipped.
            Lang lang = Lang.get(langIds.get(i));
            if (lang != null) {
                langs.add(lang);
            }
        }

        return langs;
    }

    public ArrayList<Network> getNetworks() {
        ArrayList<Network> networks = new ArrayList<>();

        for (int i = 0; i < networkIds.size(); i++) {
            // Same rule as getLangs: an id with no matching Network is left out.
            Network network = Network.getById(networkIds.get(i));
            if (network != null) {
                networks.add(network);
            }
        }

        return networks;
    }

    @Override
    public String toString() {
        // String conversion, such as in list or spinner rows, shows the name.
        return name;
    }
}
