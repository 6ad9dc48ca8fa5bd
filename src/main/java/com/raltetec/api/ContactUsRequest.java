/*
 * Builds the contact_us call from a subject and a message; the message body is sent under the
 * "text" key.
 */
package com.raltetec.api;

import android.content.Context;

import org.json.JSONException;

/**
 * Contact Us form
 */
public class ContactUsRequest extends WebserviceTask {
    public ContactUsRequest(Context context, String subject, String message) {
        super(context, "contact_us");
        try {
            params.put("subject", subject);
            params.put("text", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
