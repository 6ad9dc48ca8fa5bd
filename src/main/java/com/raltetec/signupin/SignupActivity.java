/*
 * Runs the signup screen: an email, password and name form, plus social signup. Facebook and
 * Google results are sent to RegisterRequest to create an account instead of logging in. A
 * successful registration saves the session, writes profile_edit as false and slides in a
 * complete-profile overlay. From the overlay, completeProfile opens SignupProfileActivity and
 * skipProfile opens MainActivity. When a social registration comes back with error 28, a popup
 * offers login instead, and its positive button calls the base-class login with the same Facebook
 * token or Google account. Each request shows loadingDialog first, and its result listener cancels
 * it.
 */
package com.raltetec.signupin;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.raltetec.api.RegisterRequest;
import com.raltetec.api.WebserviceTask;
import com.raltetec.app.MainActivity;
import com.raltetec.app.R;
import com.raltetec.model.User;
import com.raltetec.utils.AppUtils;
import com.raltetec.utils.Popup;
import com.raltetec.utils.WebviewActivity;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupActivity extends BaseSignupActivity {
    private EditText firstNameInput;
    private EditText lastNameInput;
    private TextInputLayout lastNameLayout;
    private TextView emailInfoText;
    private View completeProfilePopup;
    private Popup socialAlreadyUsedPopup;
    /**
     * Null whenever no loading dialog is shown; cancelLoading resets it so a second cancel does
     * nothing.
     */
    private ProgressDialog loadingDialog = null;

    /**
     * Result handler shared by Facebook and Google registration. Its constructor argument is the
     * action run by the popup's positive button, which retries the same credential as a login.
     */
    class SocialConflictListener implements WebserviceTask.ResultListener {
        private final OnClickListener positiveClickListener;

        SocialConflictListener(OnClickListener onOk) {
            this.positiveClickListener = onOk;
        }

        @Override
        public void onResult(JSONObject result) {
            cancelLoading();
            // A null reply only removes the loading dialog; no message is shown.
            if (result != null) {
                if (!handleRegisterResponse(result)) {
                    try {
                        if (result.has("error") && result.getInt("error") == 28) {
                            // Social account already used in an account, we should suggest login.
                            socialAlreadyUsedPopup.show(SignupActivity.this);
                            // The positive action is attached after show, each time the popup
                            // opens.
                            socialAlreadyUsedPopup.setOnPositive(positiveClickListener);
                        } else {
                            Toast.makeText(SignupActivity.this, R.string.an_error_occurred, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the reply has both user and token and the session was saved.
     * Profile_edit is then set to false and the complete-profile overlay is shown. If saving
     * throws, it shows a toast and returns false, so the caller still runs its error-code branch.
     */
    private boolean handleRegisterResponse(JSONObject jsonObject) {
        if (jsonObject.has("user") && jsonObject.has("token")) {
            try {
                Log.v("Signup", "RegisterTask result received");
                User.saveSession(this, jsonObject);
                SharedPreferences sharedPref = getSharedPreferences("RalteTec", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                // SignupProfileActivity writes true to the same key once the profile has been
                // saved.
                editor.putBoolean("profile_edit", false);
                editor.apply();

                showCompleteProfilePopup();
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.an_error_occurred, Toast.LENGTH_LONG).show();
            }
        }
        return false;
    }

    private void cancelLoading() {
        if (loadingDialog != null) {
            loadingDialog.cancel();
            loadingDialog = null;
        }
    }

    /**
     * Slides the overlay content up from two of its own heights below to an offset of 1 pixel over
     * 350 ms, while the whole overlay fades in over 300 ms. For content 300 px tall, it starts 600
     * px down.
     */
    private void showCompleteProfilePopup() {
        TranslateAnimation anim = new TranslateAnimation(
                TranslateAnimation.ABSOLUTE, 1f,
                TranslateAnimation.ABSOLUTE, 1f,
                TranslateAnimation.RELATIVE_TO_SELF, 2f,
                TranslateAnimation.ABSOLUTE, 1f);
        anim.setDuration(350);
        findViewById(R.id.complete_profile_popup_content).startAnimation(anim);

        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(300);
        completeProfilePopup.startAnimation(fadeIn);

        // Made visible after the animations start; onOptionsItemSelected checks this visibility.
        completeProfilePopup.setVisibility(View.VISIBLE);
    }

    @Override
    protected void loginWithFacebook(final AccessToken token) {
            // The access token string goes to RegisterRequest as the second credential argument,
            // alongside the profile id read from the Graph reply.
            final String fbId = token.getToken();
            // Asks the Graph API for the current user with the fields set below, copies what is
            // present into a new User, and registers it. Fields that are missing are simply not
            // set.
            GraphRequest request = GraphRequest.newMeRequest(token,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // A null object ends the flow silently; no loading dialog has been shown
                        // yet.
                        if (object != null) {
                            if (!object.has("")) {
                                Toast.makeText(SignupActivity.this, R.string.an_error_occurred, Toast.LENGTH_LONG).show();
                                return;
                            }
                            try {
                                String profileId = object.getString("");
                                User user = new User();
                                if (object.has("last_name")) {
                                    user.setName(object.getString("last_name"));
                                }
                                if (object.has("first_name")) {
                                    user.setFirstName(object.getString("first_name"));
                                }
                                if (object.has("gender")) {
                                    String gender = object.getString("gender");
                                    if (gender.equals("male")) {
                                        user.setGender("");
                                    } else if (gender.equals("female")) {
                                        user.setGender("");
                                    }
                                }
                                if (object.has("email")) {
                                    user.setEmail(object.getString("email"));
                                }
                                if (object.has("birthday")) {
                                    // The birthday is split on "/" and its parts are read by
                                    // position: index 2 is the year, index 1 the month field
                                    // value, index 0 the day. Fewer than three parts, or a part
                                    // that is not a number, leaves the birthdate unset. The time
                                    // of day comes from Calendar.getInstance.
                                    String[] dateStr = object.getString("birthday")
                                            .split("/");
                                    if (dateStr.length >= 3) {
                                        Calendar calendar = Calendar.getInstance();
                                        try {
                                            calendar.set(Calendar.YEAR, Integer.valueOf(dateStr[2]));
                                            calendar.set(Calendar.MONTH, Integer.valueOf(dateStr[1]));
                                            calendar.set(Calendar.DAY_OF_MONTH, Integer.valueOf(dateStr[0]));
                                            user.setBirthdate(calendar.getTime());
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                // The nested location object matches the location{location{...}}
                                // shape in the requested fields.
                                if (object.has("location") &&
                                        object.getJSONObject("location").has("location")) {
                                    JSONObject location = object.getJSONObject("location").getJSONObject("location");
                                    if (location.has("zip")) {
                                        user.setPostalCode(location.getString("zip"));
                                    }
                                    if (location.has("city")) {
                                        user.setCity(location.getString("city"));
                                    }
                                    if (location.has("country_code")) {
                                        user.setCountry(location.getString("country_code"));
                                    }
                                }
                                // Stays empty when the reply has no picture.
                                String picUrl = "";
                                if (object.has("picture")) {
                                    picUrl = object.getJSONObject("picture").getJSONObject("data").getString("url");
                                }
                                RegisterRequest task = new RegisterRequest(getApplication(), profileId, fbId, user, picUrl);
                                // Shown only once the request is ready; SocialConflictListener
                                // cancels it when the reply arrives.
                                loadingDialog = AppUtils.showLoadingDialog(SignupActivity.this);
                                task.setResultListener(new SocialConflictListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // SignupActivity.super reaches the base login, because
                                        // calling loginWithFacebook here would run this
                                        // registration override again.
                                        SignupActivity.super.loginWithFacebook(token);
                                    }
                                }));
                                task.execute();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            Bundle parameters = new Bundle();
            parameters.putString("fields", "id,last_name,first_name,email,gender,birthday,picture.type(large),location{location{country_code, city, zip}}");
            request.setParameters(parameters);
            request.executeAsync();
    }

    @Override
    protected void loginWithGoogle(final GoogleSignInAccount account) {
        // getPhotoUrl can be null, in which case an empty string is sent.
        String photo = account.getPhotoUrl() == null ? "" : account.getPhotoUrl().toString();
        RegisterRequest task = new RegisterRequest(this, account.getIdToken(), photo,
                account.getEmail(), account.getGivenName(), account.getFamilyName());
        loadingDialog = AppUtils.showLoadingDialog(SignupActivity.this);
        task.setResultListener(new SocialConflictListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through super for the same reason as the Facebook retry: this class
                // overrides loginWithGoogle.
                SignupActivity.super.loginWithGoogle(account);
            }
        }));
        task.execute();
    }

    /**
     * Finishes the signup screen before opening profile completion, so Back from there does not
     * return to this form.
     */
    public void completeProfile(View view) {
        finish();
        startActivity(new Intent(this, SignupProfileActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Facebook SDK is initialized before the base onCreate creates the Facebook callback
        // manager.
        FacebookSdk.sdkInitialize(getApplicationContext());
        // The layout is set before super.onCreate, because the base class looks up its views
        // there.
        setContentView(R.layout.activity_signup);

        super.onCreate(savedInstanceState);

        completeProfilePopup = findViewById(R.id.complete_profile_popup);
        // The overlay consumes every touch, so the form underneath cannot be used while the
        // overlay is shown.
        completeProfilePopup.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Swallow all touch events.
                return true;
            }
        });

        firstNameInput = (EditText) findViewById(R.id.input_firstname);
        lastNameInput = (EditText) findViewById(R.id.input_lastname);

        lastNameLayout = (TextInputLayout) findViewById(R.id.input_layout_lastname);
        lastNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Shows the full field name while focused and the hint text otherwise.
                lastNameLayout.setHint(hasFocus ? getString(R.string.lastname) : getString(R.string.lastname_hint) );
            }
        });

        // Lien vers les CGU
        TextView cgu_btn = (TextView) findViewById(R.id.cgu_btn);
        cgu_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SignupActivity.this, WebviewActivity.class);
                intent.putExtra("url", getString(R.string.cgu_link));
                startActivity(intent);
            }
        });

        emailInfoText = (TextView)findViewById(R.id.signup_email_info);
        emailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The email info text is visible only while the email field has focus.
                emailInfoText.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
            }
        });

        socialAlreadyUsedPopup = (Popup)findViewById(R.id.social_already_used_popup);

        focusEmailInput();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While the complete-profile overlay is visible, Home skips the profile and opens
        // MainActivity instead of the welcome screen.
        if (item.getItemId() == android.R.id.home && completeProfilePopup.getVisibility() == View.VISIBLE) {
            skipProfile(null);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Every field is checked on each call, so all errors show at once and fixed fields are
     * cleared. A 7-character password fails and an 8-character one passes. No request is sent
     * while any check fails.
     */
    public  void signup(View view) {
        String emailString = emailInput.getEditableText().toString();
        String passwordString = passwordInput.getEditableText().toString();
        String firstNameString = firstNameInput.getEditableText().toString();
        String lastNameString = lastNameInput.getEditableText().toString();
        boolean hasError = false;

        if (emailString.isEmpty()) {
            emailInput.setError(getString(R.string.please_enter_your_email_address));
            hasError = true;
        } else {
            emailInput.setError(null);
        }
        if (passwordString.length() < 8) {
            passwordInput.setError(getString(R.string.please_enter_a_password_8_char));
            hasError = true;
        } else {
            passwordInput.setError(null);
        }
        if (firstNameString.isEmpty()) {
            firstNameInput.setError(getString(R.string.please_enter_your_firstname));
            hasError = true;
        } else {
            firstNameInput.setError(null);
        }if (lastNameString.isEmpty()) {
            lastNameInput.setError(getString(R.string.please_enter_your_lastname));
            hasError = true;
        } else {
            lastNameInput.setError(null);
        }

        if (hasError) {
            return;
        }

        RegisterRequest signupTask = new RegisterRequest(this, emailString, passwordString, firstNameString, lastNameString);
        loadingDialog = AppUtils.showLoadingDialog(this);
        signupTask.setResultListener(new WebserviceTask.ResultListener() {
            @Override
            public void onResult(JSONObject result) {
                cancelLoading();
                // A null reply only removes the loading dialog.
                if (result != null) {
                    if (!handleRegisterResponse(result)) {
                        try {
                            // Error 9 puts address_already_taken on the email field, error 11 puts
                            // invalid_address, and other failures show a toast. Focus then returns
                            // to the email field.
                            if (result.has("error") && result.getInt("error") == 9) {
                                emailInput.setError(getString(R.string.address_already_taken));
                            } else if (result.has("error") && result.getInt("error") == 11) {
                                emailInput.setError(getString(R.string.invalid_address));
                            } else {
                                Toast.makeText(SignupActivity.this, R.string.an_error_occurred, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        focusEmailInput();
                    }
                }
            }
        });
        signupTask.execute();
    }

    /**
     * The View argument is not read, so onOptionsItemSelected calls it with null.
     */
    public void skipProfile(View view) {
    	finish();
        Intent mainScreen =  new Intent(this, MainActivity.class);
        mainScreen.putExtra("from_signup", true);
        startActivity(mainScreen);
    }
}
