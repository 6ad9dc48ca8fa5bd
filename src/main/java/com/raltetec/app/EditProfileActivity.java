/*
 * Lets the logged-in user edit their profile, save it to the server, and then confirm a changed
 * phone number by SMS. onCreate fills the form from the session user, which is also the base
 * class's actor. Avatar and birthdate edits take effect at once and set dirty, while text fields,
 * gender, languages, hobbies and networks are read only in validate. validate writes the form into
 * user and sends an UpdateProfileRequest. If the saved user has a phone that is not checked, the
 * flow goes on through showPhoneVerification, Firebase sign-in and onPhoneVerified, which confirms
 * the number with the server and closes the screen.
 */
package com.raltetec.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.squareup.picasso.Picasso;
import com.raltetec.api.ConfirmTelRequest;
import com.raltetec.api.UpdateProfileRequest;
import com.raltetec.api.WebserviceTask;
import com.raltetec.model.ActorActivity;
import com.raltetec.model.User;
import com.raltetec.utils.AppUtils;
import com.raltetec.utils.BirthDateView;
import com.raltetec.utils.BitmapUtils;
import com.raltetec.utils.HobbyTag;
import com.raltetec.utils.NotificationHelper;
import com.raltetec.utils.TagGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the logged-in user's profile. Field edits are copied into the user only in validate;
 * birthdate and avatar changes take effect earlier and are tracked through dirty.
 */
public class EditProfileActivity extends BaseActivity {

    /**
     * Set from the session in onCreate and assigned to actor as well, so both names refer to the
     * same object and edits written into user also change actor.
     */
    private User user;
    /**
     * Index i of this list must match child i of hobbiesGroup, because validate maps selected
     * tags back to activity IDs by position.
     */
    private ArrayList<ActorActivity> hobbies = ActorActivity.getActivityList();
    /**
     * Snapshot of the network IDs taken in onCreate, compared in hasUnsavedChanges to detect
     * unsaved network changes.
     */
    private ArrayList<Integer> originalNetworkIds;

    private View avatarWrapper;
    private View addAvatarWrapper;
    private ImageView avatarView;
    private TextInputLayout nameLayout;
    private EditText firstNameInput;
    private RadioButton maleRadio;
    private RadioButton femaleRadio;
    private TagGroup hobbiesGroup;
    private TextInputLayout telephoneLayout;

    /**
     * Kept exclusive with newAvatarFile: picking an image clears this flag, and removing the
     * avatar nulls the file. Both are sent with the update request.
     */
    private boolean avatarRemoved = false;
    private File newAvatarFile = null;

    /**
     * Covers changes the field comparison in hasUnsavedChanges cannot see: a picked or removed
     * avatar, and a birthdate that is written straight into user.
     */
    private boolean dirty = false;

    /**
     * The hint shows verified only when the typed number equals the stored one exactly and the
     * stored number is already checked. Any edit, even one added space, switches to the
     * not-verified hint.
     */
    private void updatePhoneHint() {
        boolean phoneVerified = phoneInput.getEditableText().toString().equals(user.getTelephone()) && user.getTelChecked();
        telephoneLayout.setHint(getString(phoneVerified ? R.string.phone_hint_verified : R.string.phone_hint_not_verified));
    }

    /**
     * Does nothing while the activity list is not loaded, so validate then keeps the user's
     * existing activity IDs.
     */
    private void showHobbiesPopup() {
        if (ActorActivity.getActivities() == null) {
            return;
        }

        // The tag group is built once and kept, so selections survive closing and reopening the
        // popup. While it stays null, validate keeps the user's existing activity IDs.
        if (hobbiesGroup == null) {
            hobbiesGroup = (TagGroup) getLayoutInflater().inflate(R.layout.edit_profile_activities, null);
            ArrayList<Integer> selectedHobbies = user.getActivityIds();

            // Tags are added in the same order as hobbies, which keeps the position mapping used
            // in validate.
            for (int i = 0; i < hobbies.size(); ++i) {
                HobbyTag tag = new HobbyTag(this);
                tag.setText(hobbies.get(i).toString());
                // A tag starts selected when the user's activity IDs contain that hobby's ID.
                tag.setSelected(selectedHobbies.contains(hobbies.get(i).getId()));
                hobbiesGroup.addView(tag);
            }
        }

        popup.setTitle(R.string.hobbies);
        popup.setView(hobbiesGroup);
        popup.show(this);
    }

    /**
     * Views inside the verification popup, looked up after it is shown. They stay null until then,
     * and verificationCallback relies on them.
     */
    private EditText smsCodeInput;
    private TextView codeInfoText;
    private ProgressBar loadingBar;

    /**
     * Two flows run in parallel here. verifyPhoneNumber sends the SMS and onCodeSent stores its
     * ID. The positive button then turns the ID and the typed code into a credential and signs in
     * with Firebase. Success goes to onPhoneVerified, and failure goes to verificationCallback,
     * which restores the code input. An empty stored phone shows nothing.
     */
    private void showPhoneVerification() {
        if (user.getTelephone().isEmpty()) {
            return;
        }

        popup.setTitle(R.string.phone_check);
        popup.setView(R.layout.confirm_phone_popup);

        popup.setOnPositive(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = smsCodeInput.getEditableText().toString();
                // Guards against an empty code; the button is also disabled while the field is
                // empty.
                if (code.isEmpty()) {
                    return;
                }

                // Hides the input and the positive button while sign-in runs, so the same code
                // cannot be submitted twice until a result comes back.
                smsCodeInput.setVisibility(View.GONE);
                codeInfoText.setText(R.string.sms_validating);
                loadingBar.setVisibility(View.VISIBLE);
                popup.setPositiveBtnVisibility(View.GONE);

                // Uses the ID stored by onCodeSent.
                PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);

                Task<AuthResult> task = FirebaseAuth.getInstance().signInWithCredential(credential);
                task.addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                    @Override
                    public void onSuccess(AuthResult authResult) {
                        onPhoneVerified();
                    }
                });

                // A wrong code restores the entry state with an error instead of closing the
                // popup.
                task.addOnFailureListener(verificationCallback);
            }
        });

        // Starts disabled; the watcher below enables it once the field has any text.
        popup.setEnabledPositiveBtn(false);
        popup.show(this);

        // Looked up only after setView and show, from the popup's own view.
        loadingBar = (ProgressBar) popup.getView().findViewById(R.id.loadingBar);
        codeInfoText = (TextView) popup.getView().findViewById(R.id.code_info);
        smsCodeInput = (EditText) popup.getView().findViewById(R.id.sms_code);
        smsCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                popup.setEnabledPositiveBtn(!s.toString().isEmpty());
            }
        });

        PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                // Automatic verification skips code entry and goes straight to the server
                // confirmation.
                onPhoneVerified();
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                int errorId;
                // A malformed number maps to the phone-number message and any other failure maps
                // to the generic one. Either way the popup closes.
                if (e instanceof FirebaseAuthInvalidCredentialsException) {
                    errorId = R.string.please_enter_a_phone_number;
                } else {
                    errorId = R.string.an_error_occurred;
                }

                Toast.makeText(EditProfileActivity.this, errorId, Toast.LENGTH_LONG).show();
                popup.dismiss();

                e.printStackTrace();
                Log.e("EditProfile", "--->onVerificationFailed=" + e.getMessage());
            }

            @Override
            public void onCodeAutoRetrievalTimeOut(String id) {
                // Only logged; the popup stays open, so a code can still be typed.
                Log.w("EditProfile", "SMS onCodeAutoRetrievalTimeOut = " + id);
            }

            @Override
            public void onCodeSent(String id, PhoneAuthProvider.ForceResendingToken token) {
                Log.i("EditProfile", "SMS onCodeSent = " + id);

                // Switches from the loading state to code entry and keeps the ID for building the
                // credential.
                loadingBar.setVisibility(View.GONE);
                smsCodeInput.setVisibility(View.VISIBLE);
                codeInfoText.setText(R.string.please_enter_sms_code);
                verificationId = id;
            }
        };

        // Converts the number using the user's country, and falls back to the raw number when
        // conversion gives null or empty.
        String internationalPhone = AppUtils.toInternationalNumber(user.getTelephone(), user.getCountry());
        if (internationalPhone == null || internationalPhone.isEmpty()) {
            internationalPhone = user.getTelephone();
        }

        // Makes Firebase use the app's language for the SMS it sends.
        FirebaseAuth.getInstance().useAppLanguage();

        // Times out after 60 seconds, with the callbacks bound to this activity's lifecycle.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                internationalPhone,        // Phone number to verify
                60,                 // Timeout duration
                TimeUnit.SECONDS,   // Unit of timeout
                this,               // Activity (for callback binding)
                callbacks);
    }

    /**
     * Empty until onCodeSent stores the ID for the current attempt.
     */
    private String verificationId = "";

    /**
     * Puts the popup back into code-entry state with an invalid-code error. It ignores its
     * argument, which is why onPhoneVerified can call it with null.
     */
    private OnFailureListener verificationCallback = new OnFailureListener() {
        @Override
        public void onFailure(Exception e) {
            smsCodeInput.setVisibility(View.VISIBLE);
            smsCodeInput.setError(getString(R.string.invalid_code));
            codeInfoText.setText(R.string.please_enter_sms_code);
            loadingBar.setVisibility(View.GONE);
            popup.setPositiveBtnVisibility(View.VISIBLE);
        }
    };

    /**
     * Runs once Firebase has accepted the number and asks the server to mark it checked. Only a
     * response with tel_checked true updates the session, posts a notification and closes the
     * screen; any other response falls back to the code-entry state.
     */
    private void onPhoneVerified() {
        codeInfoText.setText(R.string.phone_checked_confirmation);

        ConfirmTelRequest tel = new ConfirmTelRequest(this, user.getTelephone());
        tel.setResultListener(new WebserviceTask.ResultListener() {
            @Override
            public void onResult(JSONObject data) {
                try {
                    if (data != null && data.has("tel_checked") && data.getBoolean("tel_checked")) {
                        // save in session
                        User u = User.getCurrentUser();
                        if (u != null) {
                            u.setTelChecked(true);
                        }

                        NotificationHelper.showNotification(EditProfileActivity.this, getString(R.string.notif_phone_checked));
                        finish();
                    } else {
                        verificationCallback.onFailure(null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        tel.execute();
    }

    /**
     * Copies every form field into user before sending, so the in-memory user already holds the
     * edits whatever the response is. Languages, hobbies and networks are passed to the request
     * separately rather than set on user.
     */
    @Override
    protected void validate() {
        // A failed field check leaves user unchanged.
        if (!validateFields()) {
            return;
        }

        String phone = getPhone();
        // A changed number resets the checked flag; for example, stored 0601 and typed 0602 leaves
        // telChecked false, which later triggers verification after a successful save.
        if (!user.getTelephone().equals(phone)) {
            user.setTelephone(phone);
            user.setTelChecked(false);
        }

        user.setFirstName(firstNameInput.getEditableText().toString());
        user.setName(nameInput.getEditableText().toString());
        if (descriptionInput != null) {
            user.setDescription(descriptionInput.getEditableText().toString());
        }

        // If neither radio is checked, the stored gender is kept.
        if (maleRadio.isChecked()) {
            user.setGender("M");
        } else if (femaleRadio.isChecked()) {
            user.setGender("F");
        }

        user.setEmail(emailInput.getEditableText().toString());
        user.setPostalCode(postalCodeInput.getEditableText().toString());
        user.setCity(cityInput.getEditableText().toString());
        user.setCountry(getCountryCode());

        // Keeps the stored language IDs unless the languages adapter exists to supply a new
        // selection.
        ArrayList<Integer> ids = user.getLangIds();

        if (langsAdapter != null) {
            ids = langsAdapter.getSelectedIds();
        }

        ArrayList<Integer> actIds = user.getActivityIds();
        if (hobbiesGroup != null) {
            actIds = new ArrayList<>();

            // Maps positions back to IDs; for example, with children 0 and 2 selected, actIds
            // holds the IDs of hobbies 0 and 2.
            for (int i = 0; i < hobbiesGroup.getChildCount(); ++i) {
                if (hobbiesGroup.getChildAt(i).isSelected()) {
                    actIds.add(hobbies.get(i).getId());
                }
            }
        }

        // Compared against originalNetworkIds in hasUnsavedChanges.
        ArrayList<Integer> networkIds = networksMenu.getSelectedIds();

        UpdateProfileRequest request = new UpdateProfileRequest(this, user, ids, actIds, networkIds, avatarRemoved, newAvatarFile);
        request.setResultListener(new WebserviceTask.ResultListener() {
            @Override
            public void onResult(JSONObject data) {
                // A save counts as successful only when both user and token are present. Other
                // responses do nothing, and the screen stays open.
                if (data != null && data.has("user") && data.has("token")) {
                    try {
                        User.saveSession(EditProfileActivity.this, data);

                        // Reads the in-memory flag, which is false here after a phone change made
                        // in this save.
                        if (!user.getTelephone().isEmpty() && !user.getTelChecked()) {
                            showPhoneVerification();
                        } else {
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        request.execute();

        // The flag is written whether or not the request later succeeds, because it does not
        // depend on the listener.
        SharedPreferences pref = getSharedPreferences("RalteTec", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("profile_edit", true);
        editor.apply();
    }

    /**
     * Returns true after showing the confirmation dialog when anything differs from the stored
     * user, and false when nothing does. Text is compared exactly, so added whitespace counts as a
     * change.
     */
    @Override
    protected boolean hasUnsavedChanges() {
        // Languages are compared with actor's IDs, which are user's here. The gender tests fire
        // only when a radio is checked. dirty covers the avatar and birthdate, which the field
        // tests cannot see.
        if (dirty
                || !firstNameInput.getText().toString().equals(user.getFirstName())
                || !nameInput.getText().toString().equals(user.getName())
                || (descriptionInput != null && !descriptionInput.getText().toString().equals(user.getDescription()))
                || !networksMenu.getSelectedIds().equals(originalNetworkIds)
                || (langsAdapter != null && langsAdapter.getSelectedIds() != null && !langsAdapter.getSelectedIds().equals(actor.getLangIds()))
                || (maleRadio.isChecked() && !user.getGender().equals("M"))
                || (femaleRadio.isChecked() && !user.getGender().equals("F"))
                || !emailInput.getText().toString().equals(user.getEmail())
                || !phoneInput.getText().toString().equals(user.getTelephone())
                || !postalCodeInput.getText().toString().equals(user.getPostalCode())
                || !cityInput.getText().toString().equals(user.getCity())) {

            // Yes discards the edits and finishes. No and cancel set RESULT_OK and keep the screen
            // open.
            new AlertDialog.Builder(this, R.style.AppTheme_DialogTheme)
                    .setTitle(getString(R.string.confirmation))
                    .setMessage(getString(R.string.quit_modified_profile_confirmation))
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            setResult(RESULT_OK);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(RESULT_OK);
                            dialog.cancel();
                        }
                    })
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }

                    }).create().show();
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only these two request codes carry picked images.
        if (resultCode == RESULT_OK && (requestCode == 4545 || requestCode == 4544)) {
            ArrayList<File> files = imagePicker.getPickedFiles(data);

            // Uses the first picked file only; an empty list changes nothing.
            if (!files.isEmpty()) {
                newAvatarFile = files.get(0);

                // limit the picked picture to 1024x1024
                BitmapUtils.compressImage(newAvatarFile, 1024, 1024);

                // The preview is decoded at a sampled 150dp square rather than full size.
                int size = AppUtils.dpToPx(this, 150);
                Bitmap bitmap = BitmapUtils.decodeSampledBitmap(newAvatarFile, size, size);
                avatarView.setImageBitmap(bitmap);
                addAvatarWrapper.setVisibility(View.GONE);
                avatarWrapper.setVisibility(View.VISIBLE);
                // Picking an image cancels any earlier removal and marks the form changed.
                avatarRemoved = false;
                dirty = true;
            }
        }
    }

    /**
     * user and actor are set before super.onCreate runs, and setContentView comes first as well.
     * If no actor results, the method stops before any view is wired.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_edit_profile);

        // user data
        if (User.isLoggedIn()) {
            user = User.getCurrentUser();
            actor = user;
        }

        // base
        super.onCreate(savedInstanceState);

        if (actor == null) {
            return;
        }

        // Takes a copy, so later changes to actor's list do not alter the snapshot.
        originalNetworkIds = new ArrayList<>(actor.getNetworkIds());

        avatarWrapper = findViewById(R.id.avatar_wrapper);
        addAvatarWrapper = findViewById(R.id.add_avatar_wrapper);
        avatarView = (ImageView) findViewById(R.id.profile_avatar);
        firstNameInput = (EditText) findViewById(R.id.input_firstname);
        nameLayout = (TextInputLayout) findViewById(R.id.input_layout_name);
        nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Switches between the two fixed hint texts as the name field gains or loses
                // focus.
                nameLayout.setHint(hasFocus ? "Nom" : "Nom, seule l'initiale sera visible.");
            }
        });
        final BirthDateView birthDate = (BirthDateView) findViewById(R.id.birthdate);
        maleRadio = (RadioButton) findViewById(R.id.gender_male);
        femaleRadio = (RadioButton) findViewById(R.id.gender_female);
        Button edit_profile_activities = (Button) findViewById(R.id.edit_profile_activities);

        // show image
        if (!user.getAvatar().isEmpty()) {
            addAvatarWrapper.setVisibility(View.GONE);
            avatarWrapper.setVisibility(View.VISIBLE);
            Picasso.get().load(user.getAvatar() + "?size=" + AppUtils.dpToPx(avatarView.getContext(), 150)).into(avatarView);
        }

        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(EditProfileActivity.this);
                builder.setTitle(getString(R.string.profile_pic));
                // The item order must match the switch cases below: camera, gallery, remove,
                // cancel.
                String[] items = new String[4];
                items[0] = getString(R.string.take_a_pic);
                items[1] = getString(R.string.choose_a_pic);
                items[2] = getString(R.string.no_pic);
                items[3] = getString(android.R.string.cancel);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // Requests garbage collection before starting the camera or
                                // picker.
                                System.gc();
                                imagePicker.takePhotoWithPermission();
                                break;
                            case 1:
                                System.gc();
                                imagePicker.pickImage();
                                break;
                            case 2:
                                addAvatarWrapper.setVisibility(View.VISIBLE);
                                avatarWrapper.setVisibility(View.GONE);
                                // Marks the form changed only on the first removal. Clearing
                                // newAvatarFile makes the request send a removal rather than an
                                // upload.
                                if (!avatarRemoved) dirty = true;
                                avatarRemoved = true;
                                newAvatarFile = null;
                                break;
                            default:
                                break;
                        }
                    }
                });
                builder.create().show();
            }
        });

        firstNameInput.setText(user.getFirstName());
        emailInput.setText(user.getEmail());
        telephoneLayout = (TextInputLayout) findViewById(R.id.input_layout_telephone);
        phoneInput.setText(user.getTelephone());
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                updatePhoneHint();
            }
        });
        // Sets the initial hint, since the watcher only fires on later edits.
        updatePhoneHint();
        birthDate.setDate(user.getBirthdate());
        birthDate.setOnDateSelectedListener(new BirthDateView.OnDateSelectedListener() {
            @Override
            public void onDateSelected(Date date) {
                // Writes directly into user, so dirty is the only way hasUnsavedChanges notices
                // this change.
                user.setBirthdate(date);
                dirty = true;
            }
        });

        // A gender other than M or F leaves both radios unchecked.
        maleRadio.setChecked(user.getGender().equals("M"));
        femaleRadio.setChecked(user.getGender().equals("F"));

        edit_profile_activities.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHobbiesPopup();
            }
        });

        descriptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDescriptionEditor(R.string.about_me);
            }
        });
    }
}
