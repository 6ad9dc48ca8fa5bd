/*
 * Runs the shared part of the signup and login screens: it sets up the toolbar, a Facebook button
 * and a Google sign-in button, and trades the social credential they produce for a server session
 * through LoginRequest. A subclass must set its layout before calling this onCreate, because
 * onCreate looks up the toolbar, both buttons and the email and password inputs, and a missing
 * view makes it throw. Google results come back through onActivityResult under request code 60,
 * and every other request code goes to the Facebook callback manager, which calls
 * loginWithFacebook. Both login paths end in handleLoginResponse, which saves the session and
 * opens MainActivity when the reply holds both user and token. Subclasses can override the two
 * login methods and still reach these versions through super.
 */
package com.raltetec.signupin;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.raltetec.api.LoginRequest;
import com.raltetec.api.WebserviceTask;
import com.raltetec.app.MainActivity;
import com.raltetec.app.R;
import com.raltetec.model.User;
import com.raltetec.utils.ErrorDialog;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseSignupActivity extends AppCompatActivity {
    protected EditText emailInput;
    protected EditText passwordInput;
    /**
     * Created in onCreate; onActivityResult hands it every result whose request code is not 60, so
     * it must exist before any Facebook login returns.
     */
    private CallbackManager facebookCallbackManager;
    protected GoogleSignInClient googleSignInClient;
    /**
     * Holds at most one dialog, because showProgressDialog dismisses the previous one before it
     * creates another.
     */
    ProgressDialog progressDialog;

    /**
     * getResult throws ApiException when sign-in failed or was cancelled. A network status shows
     * net_warn, and every other status shows the generic error, so no login request is sent in
     * those cases.
     */
    private void handleGoogleSignInTask(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            loginWithGoogle(account);
        } catch (ApiException e) {
            Log.w(this.getClass().getSimpleName(), "signInResult:failed code=" + e.getStatusCode());
            Toast.makeText(this, e.getStatusCode() == GoogleSignInStatusCodes.NETWORK_ERROR ? R.string.net_warn : R.string.an_error_occurred, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called by subclasses to put the cursor at the end of the email field and ask for the soft
     * keyboard.
     */
    protected void focusEmailInput() {
        emailInput.requestFocus();

        // getSystemService can return null, so the keyboard request is skipped rather than
        // throwing.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != imm)
            imm.showSoftInput(emailInput, InputMethodManager.SHOW_IMPLICIT);

        emailInput.setSelection(emailInput.getText().length());
    }

    /**
     * Sends the Facebook user id and access token to the login endpoint. A null reply means no
     * response and shows net_warn. When handleLoginResponse declines the reply, error 5 shows
     * account_not_register and anything else shows the generic error.
     */
    protected void loginWithFacebook(final AccessToken token) {
        LoginRequest task = new LoginRequest(BaseSignupActivity.this, token.getUserId(), token.getToken());
        task.setResultListener(new WebserviceTask.ResultListener() {
            @Override
            public void onResult(JSONObject result) {
                if (result != null) {
                    if (!handleLoginResponse(result)) {
                        try {
                            // has() is checked first because getInt throws JSONException when the
                            // key is missing.
                            if (result.has("error") && result.getInt("error") == 5) {
                                Toast.makeText(BaseSignupActivity.this, R.string.account_not_register, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(BaseSignupActivity.this, R.string.an_error_occurred, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Toast.makeText(BaseSignupActivity.this, R.string.net_warn, Toast.LENGTH_LONG).show();
                }
            }
        });
        task.execute();
    }

    /**
     * Same flow as the Facebook login, but only the Google ID token is sent. That token is present
     * because onCreate asks for it with requestIdToken.
     */
    protected void loginWithGoogle(GoogleSignInAccount account) {
        LoginRequest task = new LoginRequest(BaseSignupActivity.this, account.getIdToken());
        task.setResultListener(new WebserviceTask.ResultListener() {
            @Override
            public void onResult(JSONObject result) {
                if (result != null) {
                    if (!handleLoginResponse(result)) {
                        try {
                            if (result.has("error") && result.getInt("error") == 5) {
                                Toast.makeText(BaseSignupActivity.this, R.string.account_not_register, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(BaseSignupActivity.this, R.string.an_error_occurred, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Toast.makeText(BaseSignupActivity.this, R.string.net_warn, Toast.LENGTH_LONG).show();
                }
            }
        });
        task.execute();
    }

    /**
     * Returns true when the reply has been fully handled, either by the version dialog for error
     * 25 or by opening the main screen. False tells the caller to show its own error. optInt
     * returns 0 when "error" is missing, so such a reply never matches 25.
     */
    protected boolean handleLoginResponse(JSONObject jsonObject) {
        if (jsonObject.optInt("error") == 25) {
            new ErrorDialog(BaseSignupActivity.this, R.string.error, R.string.version_to_old).show();
            return true;
        }
        if (jsonObject.has("user") && jsonObject.has("token")) {
            try {
                // If saving the session throws, the method returns false and the caller falls
                // through to its error-code checks.
                User.saveSession(BaseSignupActivity.this, jsonObject);
                WebserviceTask.storeCollections(jsonObject);
                Intent mainScreen =  new Intent(BaseSignupActivity.this, MainActivity.class);
                mainScreen.putExtra("from_signup", true);
                startActivity(mainScreen);
                // Finishing here takes the signup screen off the back stack, so Back from
                // MainActivity does not land on it.
                BaseSignupActivity.this.finish();
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Dismisses any dialog still shown before creating a new one, so two calls in a row leave only
     * one on screen.
     */
    public void showProgressDialog() {
        if (progressDialog != null)
            progressDialog.dismiss();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
    }

    /**
     * The reference is kept after dismissing, so a later call dismisses the same dialog again.
     */
    public void hideProgressDialog() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Moving focus to the root view pulls it off the text inputs before the result is handled.
        findViewById(R.id.signupin_root).requestFocus();
        switch (requestCode) {
            // Google sign-in request
            case 60:
                handleGoogleSignInTask(GoogleSignIn.getSignedInAccountFromIntent(data));
                break;
            default:
                // The Facebook LoginButton starts its own activity under its own request code, and
                // the callback manager routes that result to the callback registered in onCreate.
                facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }


    @Override
    public void onBackPressed() {
        // Opens the welcome screen, then the super call finishes this activity.
        Intent intent = new Intent(this, com.raltetec.app.WelcomeActivity.class);
        startActivity(intent);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar( myToolbar );

        // getSupportActionBar is non-null only because the toolbar was installed just above, so
        // the layout must contain my_toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        getSupportActionBar().setDisplayShowHomeEnabled( true );

        final View facebookBtn = findViewById(R.id.facebook_btn);

        // The same manager registers the callback on each click and receives results in
        // onActivityResult, so it is created once, before the listener.
        facebookCallbackManager = CallbackManager.Factory.create();
        facebookBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (null != imm)
                    imm.showSoftInput(emailInput, InputMethodManager.SHOW_IMPLICIT);

                // Logging out first makes each tap start a new Facebook login instead of reusing a
                // cached session.
                LoginManager.getInstance().logOut();

                // An off-screen LoginButton is built on each click and clicked in code, which
                // starts the SDK login with the read permissions below.
                final LoginButton loginBtn = new LoginButton(v.getContext());
                loginBtn.setReadPermissions(Arrays.asList(new String[]{"public_profile", "email", "user_birthday",
                        "user_location"}));
                loginBtn.registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult result) {
                        loginWithFacebook(result.getAccessToken());
                    }
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        // Cancellation is ignored and errors are only logged, so the user sees no
                        // message in either case.
                        Log.e("", exception.toString());
                    }
                });
                loginBtn.performClick();
            }
        });


        // Google
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(getString(R.string.google_signin_client_id))
                .build();


        googleSignInClient = GoogleSignIn.getClient(this, gso);
        SignInButton button = (SignInButton) findViewById(R.id.google_sign_in_btn);
        // Assumes the first child of the SignInButton is its TextView label and replaces that
        // label's text.
        TextView textView = (TextView) button.getChildAt(0);
        textView.setText(getString(R.string.signup_with_google));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (null != imm)
                    imm.showSoftInput(emailInput, InputMethodManager.SHOW_IMPLICIT);
                //google sign in client
                GoogleSignInAccount alreadyloggedAccount = GoogleSignIn.getLastSignedInAccount(v.getContext());
                // With a cached Google account, the code signs out first so the account picker
                // appears again. Both branches use request code 60, which onActivityResult
                // matches.
                if (alreadyloggedAccount == null) {
                    Intent signInIntent = googleSignInClient.getSignInIntent();
                    startActivityForResult(signInIntent, 60);
                } else {
                    //need to invalidate
                    googleSignInClient.signOut().addOnCompleteListener(BaseSignupActivity.this, new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            Intent signInIntent = googleSignInClient.getSignInIntent();
                            startActivityForResult(signInIntent, 60);
                        }
                    });
                }
            }
        });

        // Assigned last, so subclasses can use these inputs once super.onCreate returns. The click
        // listeners above read emailInput only when tapped.
        emailInput = (EditText) findViewById(R.id.input_login);
        passwordInput = (EditText) findViewById(R.id.input_password);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Avec l'appui sur le bouton "HOME", on doit faire la même chose que le onBackPressed()
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(this, com.raltetec.app.WelcomeActivity.class);
            startActivity(intent);
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
