/*
 * Handles email and password sign-in, plus a lost-password popup. connect sends the inherited
 * email and password fields as a login request behind a progress dialog and passes a non-null
 * response to handleLoginResponse. The lost-password link fills a popup with the typed email,
 * checks it, and sends a reset request whose response becomes a toast.
 */
package com.raltetec.app;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.raltetec.api.LoginRequest;
import com.raltetec.api.LostPasswordRequest;
import com.raltetec.api.WebserviceTask;
import com.raltetec.signupin.BaseSignupActivity;
import com.raltetec.utils.AppUtils;
import com.raltetec.utils.Popup;

import java.util.HashMap;

import org.json.JSONObject;

public class LoginActivity extends BaseSignupActivity {
    private TextInputLayout inputLayoutPassword;
    private Popup passLostPopup;

    /**
     * Clears old field errors, then sends the credentials; a null response shows a network
     * warning, and a response that handleLoginResponse rejects marks both fields with the same
     * bad-credentials message.
     */
    public void connect(View view) {
        final String eMail = emailInput.getEditableText().toString(),
                password = passwordInput.getEditableText().toString();

        emailInput.setError(null);
        inputLayoutPassword.setError(null);

        HashMap<String, String> params = new HashMap<>();
        params.put("email", eMail);
        params.put("password", password);

        // The progress dialog is hidden first in the callback, so it closes on both the null and
        // the non-null path.
        showProgressDialog();

        LoginRequest request = new LoginRequest(this, params);
        request.setResultListener(new WebserviceTask.ResultListener() {
            @Override
            public void onResult(JSONObject result) {
                hideProgressDialog();

                if (result == null)
                    Toast.makeText(LoginActivity.this, R.string.net_warn, Toast.LENGTH_LONG).show();
                else {
                    if (!handleLoginResponse(result)) {
                        emailInput.setError(getString(R.string.bad_email_or_pass));
                        inputLayoutPassword.setError(getString(R.string.bad_email_or_pass));
                    }
                }
            }
        });
        request.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Facebook SDK is initialised before the layout is set and before super.onCreate runs.
        FacebookSdk.sdkInitialize(getApplicationContext());

        setContentView(R.layout.activity_login);
        super.onCreate(savedInstanceState);

        inputLayoutPassword = (TextInputLayout)findViewById(R.id.input_layout_password);

        TextView btnPassLost = (TextView)findViewById(R.id.pass_lost);
        btnPassLost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup's view is set again on every click, so the field is looked up again
                // afterwards and refilled from the login email.
                passLostPopup = (Popup)findViewById(R.id.pass_lost_popup);
                passLostPopup.setView(R.layout.pass_lost_popup);

                EditText passLostField = (EditText)passLostPopup.getView().findViewById(R.id.pass_lost_field);
                passLostField.setText(emailInput.getEditableText());

                passLostPopup.setOnPositive(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final EditText passLostField = (EditText)passLostPopup.getView().findViewById(R.id.pass_lost_field);
                        final String email = passLostField.getText().toString();

                        // An empty or invalid address puts an error on the field and leaves the
                        // popup open, so no request is sent.
                        if (email.isEmpty() || !AppUtils.isValidEmail(email)) {
                            passLostField.setError(getString(R.string.please_enter_your_email_address));
                        } else {
                            // The popup closes before the request is sent, and a null response
                            // shows nothing at all.
                            passLostPopup.dismiss();

                            LostPasswordRequest req = new LostPasswordRequest(LoginActivity.this, email);
                            req.setResultListener(new WebserviceTask.ResultListener() {
                                @Override
                                public void onResult(JSONObject result) {
                                    if (result == null) return;

                                    String text;

                                    if (result.has("success")) {
                                        text = getString(R.string.password_request_sent) + " " + email;
                                    } else {
                                        // A missing "error" key reads as 0, so only code 4 gives
                                        // the not-registered message and every other failure gets
                                        // the generic one.
                                        int error = result.optInt("error", 0);
                                        text = error == 4 ?
                                            getString(R.string.account_not_register) : getString(R.string.an_error_occurred);
                                    }

                                    Toast.makeText(LoginActivity.this, text, Toast.LENGTH_LONG).show();
                                }
                            });
                            req.execute();
                        }
                    }
                });

                passLostPopup.show(LoginActivity.this);
            }
        });
    }
}
