/*
 * Builds a block_user webservice call whose JSON parameters name the target user under "targetid";
 * sending and delivery come from WebserviceTask.
 */
package com.raltetec.api;

import android.content.Context;

import org.json.JSONException;

/**
 * Bloquer un utilisateur
 */
public class BlockUserRequest extends WebserviceTask {
    public BlockUserRequest(Context context, Integer userId) {
        super(context, "block_user");
        try {
            params.put("targetid", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
