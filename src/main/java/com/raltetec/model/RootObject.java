/*
 * Base for JSON-built models that reads the required integer id; a missing or non-numeric id makes
 * construction throw JSONException.
 */
package com.raltetec.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class RootObject implements Serializable {
    private static final long serialVersionUID = 2410918853455365648L;
    
    private final Integer id;

    RootObject(JSONObject o) throws JSONException {
        id = o.getInt("id");
    }

    public Integer getId() {
        return id;
    }
}
