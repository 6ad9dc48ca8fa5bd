/*
 * Reads the entity and, for an accepted join, the user and action ids from the intent, and shows
 * the matching info text. pay() then asks billing for a token and sends it with the ids in an
 * EntityPayRequest. When the reply holds the entity, that entity replaces the current user's copy,
 * the paid join action is removed, and the screen closes. A refusal or other error shows a toast
 * and leaves the screen open for another try.
 */
package com.raltetec.createentity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.raltetec.api.EntityPayRequest;
import com.raltetec.api.WebserviceTask;
import com.raltetec.app.R;
import com.raltetec.model.Entity;
import com.raltetec.model.User;
import com.raltetec.utils.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

import stubs.billing.BillingStandIn;

/**
 * Pays for an entity: its renewal (extra "entity" only), or the membership of a user whose join
 * request is accepted ("user_id", "user_name", "action_id" as well). The payment token comes from
 * billing; without one nothing is sent.
 */
public class PaymentActivity extends BaseActivity {
    private Entity entity;
    /**
     * userId and actionId stay null for a renewal and are passed to the request as they are; a
     * non-null actionId is also what makes a successful payment remove the action.
     */
    private Integer userId;
    private Integer actionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before super.onCreate, because BaseActivity looks up my_toolbar
        // in it.
        setContentView(R.layout.activity_payment);
        super.onCreate(savedInstanceState);
        setTitle(R.string.payment);

        // The "entity" extra is required: its name is shown below and its id is used by pay().
        entity = (Entity) getIntent().getSerializableExtra("entity");
        TextView info = (TextView) findViewById(R.id.payment_info);
        if (getIntent().hasExtra("user_id")) {
            userId = getIntent().getIntExtra("user_id", 0);
            // A missing "action_id" gives 0 rather than null, so actionId is never null when
            // "user_id" is present.
            actionId = getIntent().getIntExtra("action_id", 0);
            info.setText(String.format(getString(R.string.payment_join_info), entity.getName(), getIntent().getStringExtra("user_name")));
        } else {
            info.setText(String.format(getString(R.string.payment_renew_info), entity.getName()));
        }
    }

    public void pay(View view) {
        // The entity id, as a string, names the purchase; a null token means no payment was made,
        // so nothing is sent.
        String token = BillingStandIn.getPaymentToken(String.valueOf(entity.getId()));
        if (token == null) {
            Toast.makeText(this, R.string.payment_not_made, Toast.LENGTH_LONG).show();
            return;
        }
        EntityPayRequest request = new EntityPayRequest(this, entity.getId(), token, userId, actionId);
        request.setResultListener(new WebserviceTask.ResultListener() {
            @Override
            public void onResult(JSONObject result) {
                // A null result is reported by the request itself.
                if (result == null) {
                    return;
                }
                if (!result.has("entity")) {
                    // Error 40: the payment was refused
                    int textRes = result.optInt("error") == 40 ? R.string.payment_refused : R.string.an_error_occurred;
                    Toast.makeText(PaymentActivity.this, textRes, Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    // With no current user the local update is skipped, but the confirmation and
                    // finish() still happen.
                    User user = User.getCurrentUser();
                    if (user != null) {
                        // If "entity" is not a JSON object, getJSONObject throws; the trace is
                        // printed and the screen stays open with no toast.
                        user.replaceEntity(new Entity(result.getJSONObject("entity")));
                        // The accepted join request is done.
                        if (actionId != null) {
                            user.removeAction(actionId);
                        }
                    }
                    Toast.makeText(PaymentActivity.this, R.string.payment_done, Toast.LENGTH_LONG).show();
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        request.execute();
    }
}
