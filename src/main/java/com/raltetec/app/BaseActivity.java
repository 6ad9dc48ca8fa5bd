/*
 * Base for the profile edit screens. It fills form fields from the actor and wires one popup that
 * is reused in turn for the networks menu, the spoken-language grid and the description editor. It
 * also hooks the camera and library buttons to a media picker. actor must be non-null when this
 * onCreate runs, or the screen finishes at once, and subclasses supply validate and
 * hasUnsavedChanges. Leaving by back, by the home button or after a network change is blocked
 * whenever hasUnsavedChanges returns true, while validateFields, getPhone and getCountryCode read
 * the form for the subclass's save.
 */
package com.raltetec.app;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageButton;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.Spinner;

import com.raltetec.model.Actor;
import com.raltetec.model.Entity;
import com.raltetec.model.Lang;
import com.raltetec.model.Network;
import com.raltetec.utils.CountryAdapter;
import com.raltetec.utils.LangAdapter;
import com.raltetec.utils.MediaPicker;
import com.raltetec.utils.NetworksPopup;
import com.raltetec.utils.Popup;

import java.util.ArrayList;
import java.util.Locale;

public abstract class BaseActivity extends com.raltetec.utils.BaseActivity {
    Actor actor;

    // Popup
    Popup popup;
    /**
     * Inflated on the first openLangs and reused on every later call.
     */
    private GridView langsGrid;
    NetworksPopup networksMenu;

    EditText nameInput;
    EditText emailInput;
    EditText phoneInput;
    Button descriptionButton;
    EditText descriptionInput;
    EditText cityInput;
    EditText postalCodeInput;
    protected Spinner countrySpinner;
    private View descriptionView;

    // For langs
    protected LangAdapter langsAdapter;

    // For media
    MediaPicker imagePicker;
    AppCompatImageButton libraryButton;
    AppCompatImageButton cameraButton;

    ProgressDialog progressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish() alone does not stop onCreate, so the return keeps the view setup below from
        // reading a null actor.
        if (actor == null) {
            finish();
            return;
        }
        imagePicker = new MediaPicker(this);
        popup = (Popup) findViewById(R.id.edit_profile_popup);
        // The positive button is re-armed on every dismiss, and the buttons an editor hid are shown
        // again, so neither carries over to the next popup.
        setupPositiveButton();
        popup.setOnDismiss(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset popup
                setupPositiveButton();
                popup.setBtnsVisibility(View.VISIBLE);
            }
        });

        nameInput = (EditText) findViewById(R.id.input_name);
        nameInput.setText(actor.getName());
        emailInput = (EditText) findViewById(R.id.input_email);
        phoneInput = (EditText) findViewById(R.id.input_telephone);
        descriptionButton = (Button) findViewById(R.id.edit_description_btn);
        postalCodeInput = (EditText) findViewById(R.id.input_cp);
        cityInput = (EditText) findViewById(R.id.input_ville);
        countrySpinner = (Spinner) findViewById(R.id.country);
        // The country picker may be absent from the layout; getCountryCode then falls back to a
        // fixed code.
        if (countrySpinner != null) {
            CountryAdapter countryAdapter = new CountryAdapter(actor.getCountry());
            countrySpinner.setAdapter(countryAdapter);
            // A negative default position leaves the spinner on its own initial selection.
            if (countryAdapter.getDefaultPosition() >= 0) {
                countrySpinner.setSelection(countryAdapter.getDefaultPosition());
            }
        }

        Button networksBtn = (Button) findViewById(R.id.edit_profile_my_networks);
        Button langsBtn = (Button) findViewById(R.id.edit_profile_langs);

        // The callback sets result code 12 before anything else, and closes the screen only when
        // hasUnsavedChanges is false; otherwise the screen stays open with that result already
        // set.
        networksMenu = new NetworksPopup(this, popup, actor.getNetworkIds(), actor instanceof Entity,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setResult(12);
                        if (!hasUnsavedChanges()) {
                            finish();
                        }
                    }
                });

        networksBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNetworks();
            }
        });
        langsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLangs();
            }
        });
        // Load
        postalCodeInput.setText(actor.getPostalCode());
        cityInput.setText(actor.getCity());

        libraryButton = (AppCompatImageButton) findViewById(R.id.library_btn);
        cameraButton = (AppCompatImageButton) findViewById(R.id.camera_btn);

        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imagePicker.takePhotoWithPermission();
            }
        });
        libraryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imagePicker.pickImage();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_profile, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_validate) {
            validate();
            return true;
        }

        if (item.getItemId() == android.R.id.home) {
            if (hasUnsavedChanges()) {
                return true;
            }

            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (hasUnsavedChanges()) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every permission result is passed on to the picker together with its request code.
        imagePicker.onCameraPermissionResult(requestCode, grantResults);
    }

    protected abstract void validate();

    protected abstract boolean hasUnsavedChanges();

    private void openNetworks() {
        // Until the network list is loaded, the networks button does nothing.
        if (Network.getNetworks() == null) {
            return;
        }
        networksMenu.showNetworks();
        networksMenu.showNetworksFrom(this);
    }

    private void openLangs() {
        // The first call clears the popup's wrapper and inflates the grid into it; later calls
        // reuse that grid as it is.
        if (langsGrid == null) {
            popup.getViewWrapper().removeAllViews();
            FrameLayout gridWrapper = (FrameLayout) getLayoutInflater().inflate(R.layout.edit_langs,
                    popup.getViewWrapper());
            langsGrid = (GridView) gridWrapper.getChildAt(0);
        }
        // Built once from new lists copied from the actor's languages and names, so a later
        // opening shows the last selection and the actor's own lists are left alone; subclasses
        // read the choices from this protected field.
        if (langsAdapter == null) {
            langsAdapter = new LangAdapter(Lang.getAll(),
                    new ArrayList<>(actor.getLangs()), new ArrayList<>(actor.getLangNames()));
        }
        langsGrid.setAdapter(langsAdapter);
        popup.setTitle(R.string.spoken_languages);
        popup.setView(langsGrid);
        popup.show(this);
    }

    String getPhone() {
        return phoneInput.getEditableText()
                .toString()
                .trim();
    }

    /**
     * Checks every field instead of stopping at the first error, so all errors show at once. An
     * empty phone passes, while a non-empty one shorter than 10 characters after trimming fails;
     * for example " 06123 " trims to 5 characters and fails. The name is not trimmed, so a name of
     * spaces passes.
     */
    boolean validateFields() {
        boolean isValid = true;

        String phone = getPhone();
        if (!phone.isEmpty() && phone.length() < 10) {
            phoneInput.setError(getString(R.string.please_enter_a_phone_number));
            isValid = false;
        }

        if (nameInput.getText().toString().isEmpty()) {
            nameInput.setError(getString(R.string.please_enter_a_name));
            isValid = false;
        }
        return isValid;
    }

    void setupPositiveButton() {
        // This default positive action only dismisses and restores the buttons. An editor may
        // replace it, and the dismiss handler in onCreate puts this one back.
        popup.setOnPositive(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                popup.setBtnsVisibility(View.VISIBLE);
                popup.setEnabledPositiveBtn(true);
            }
        });
    }

    void showDescriptionEditor(int title) {

        // The description view is inflated and seeded from the actor only on the first call, so
        // reopening keeps whatever text was typed since.
        if (descriptionView == null) {
            descriptionView = getLayoutInflater().inflate(R.layout.edit_profile_description,
                    null);
            descriptionInput = (EditText) descriptionView.findViewById(R.id.description);
            descriptionInput.setText(actor.getDescription());
        }

        popup.setTitle(title);
        popup.setView(descriptionView);
        popup.show(this);
        descriptionInput.requestFocus();
    }

    String getCountryCode() {
        // Without a country spinner the code is fixed to "FR"; otherwise the selected item is cast
        // to a Locale, so the spinner's adapter must hold Locales.
        if (countrySpinner == null) {
            return "FR";
        } else {
            return ((Locale) countrySpinner.getSelectedItem()).getCountry();
        }
    }

    void showProgress() {
        // Any dialog still showing is dismissed before a new one is made, so repeated calls leave
        // only one on screen.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
    }

    public void hideProgress() {
        // Does nothing if showProgress was never called.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
