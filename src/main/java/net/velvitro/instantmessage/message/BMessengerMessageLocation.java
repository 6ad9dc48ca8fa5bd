/*
 * Holds where a message points to: optional coordinates plus six address strings, parsed from a
 * decoded map and written back by toMap. The constructor is package-private, so only code in this
 * package builds one. Address fields default to empty strings, and toMap writes all six each time.
 */
package net.velvitro.instantmessage.message;

import java.io.Serializable;
import java.util.HashMap;

public class BMessengerMessageLocation implements Serializable {
    private String addressName = "";
    private String addressNumber = "";
    private String street = "";
    private String city = "";
    private String zipcode = "";
    private String country = "";
    private HashMap<String, Double> coordinates;

    BMessengerMessageLocation(HashMap<String, Object> dict) {
        // coordinates
        if (dict.containsKey("coordinates")) {
            HashMap<String, Object> coordinates = (HashMap<String, Object>) dict.get("coordinates");
            if (coordinates.containsKey("lat") && coordinates.containsKey("lng")) {
                // An Integer is widened to double, e.g. 48 becomes 48.0; any other type leaves lat
                // null, and the same rule applies to lng.
                Double lat = null;
                if (coordinates.get("lat") instanceof Integer)
                    lat = (Integer) coordinates.get("lat") * 1.0;
                else if (coordinates.get("lat") instanceof Double)
                    lat = (Double) coordinates.get("lat");
                Double lng = null;
                if (coordinates.get("lng") instanceof Integer)
                    lng = (Integer) coordinates.get("lng") * 1.0;
                else if (coordinates.get("lng") instanceof Double)
                    lng = (Double) coordinates.get("lng");

                // The coordinates map is created only when both lat and lng were read; otherwise
                // it stays null and alt is dropped too.
                if (lat != null && lng != null) {
                    this.coordinates = new HashMap<>();
                    this.coordinates.put("lat", lat);
                    this.coordinates.put("lng", lng);
                    // alt is optional and kept only as an Integer or Double; any other type is
                    // skipped.
                    if (coordinates.containsKey("alt")) {
                        if (coordinates.get("alt") instanceof Integer)
                            this.coordinates.put("alt", ((Integer) coordinates.get("alt")) * 1.0);
                        else if (coordinates.get("alt") instanceof Double)
                            this.coordinates.put("alt", (Double) coordinates.get("alt"));
                    }
                }
            }
        }

        // address
        if (dict.containsKey("address")) {
            HashMap<String, Object> address = (HashMap<String, Object>) dict.get("address");
            // Each address key present overwrites its empty default; a key holding null sets the
            // field to null.
            if (address.containsKey("name")) {
                this.addressName = (String) address.get("name");
            }
            if (address.containsKey("number")) {
                this.addressNumber = (String) address.get("number");
            }
            if (address.containsKey("street")) {
                this.street = (String) address.get("street");
            }
            if (address.containsKey("city")) {
                this.city = (String) address.get("city");
            }
            if (address.containsKey("zipcode")) {
                this.zipcode = (String) address.get("zipcode");
            }
            if (address.containsKey("country")) {
                this.country = (String) address.get("country");
            }
        }
    }

    public HashMap<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>();

        // The coordinates key is put even when null, so it is always present in the output.
        map.put("coordinates", this.coordinates);

        HashMap<String, String> address = new HashMap<>();
        address.put("name", this.addressName);
        address.put("number", this.addressNumber);
        address.put("street", this.street);
        address.put("city", this.city);
        address.put("zipcode", this.zipcode);
        address.put("country", this.country);
        map.put("address", address);

        return map;
    }
}
