/*
 * Edits an entity passed in the launching intent, filling the form from it and letting the user
 * change photos, categories and opening hours in a shared popup. On validation, validate copies
 * the fields back into the entity. If the address changed, it starts a geocoder thread whose
 * result reaches LocationHandler, which may set coordinates and then calls submitEntity; otherwise
 * it calls submitEntity directly. Photo state lives in three lists: kept remote URLs, removed URLs
 * and new local files, and the last two go into the update request. A successful response replaces
 * the current user's copy of the entity and closes the screen.
 */
package com.raltetec.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltetec.api.UpdateEntityRequest;
import com.raltetec.api.WebserviceTask;
import com.raltetec.model.Category;
import com.raltetec.model.Entity;
import com.raltetec.model.User;
import com.raltetec.utils.AppUtils;
import com.raltetec.utils.BitmapUtils;
import com.raltetec.utils.CacheThumbnailView;
import com.raltetec.utils.CategoryAdapter;
import com.raltetec.utils.GeocoderThread;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class EditEntityActivity extends BaseActivity {

    /**
     * Built on the first opening of the categories popup; while it is null, submitEntity sends the
     * entity's stored category ids.
     */
    protected CategoryAdapter categoriesAdapter;
    private TextView imagesInfo;
    /**
     * Replaced by a new handler on each lookupLocation call.
     */
    private EditEntityActivity.LocationHandler locationHandler;
    protected Entity entity;
    private EditText addressInput;
    /**
     * Empty until the hours editor is first opened, then holds exactly seven inputs, index 0 for
     * input_horaires_1 through index 6 for input_horaires_7.
     */
    private ArrayList<EditText> horairesInputs = new ArrayList<>();
    private EditText siteInput;
    private EditText facebookInput;
    /**
     * URLs of the entity's photos still kept; it is filled in onCreate and shrinks when a remote
     * thumbnail is removed.
     */
    private ArrayList<String> remotePhotos = new ArrayList<>();
    /**
     * Local files picked in onActivityResult, uploaded by submitEntity.
     */
    protected ArrayList<File> newPhotos = new ArrayList<>();
    /**
     * URLs the user removed, sent with the update request.
     */
    private ArrayList<String> removedPhotos = new ArrayList<>();
    private ArrayList<Category> categories = Category.getCategoryList();
    private GridView categoriesGrid;
    private LinearLayout photosLayout;

    // Returns true when no more photos can be added
    private boolean updateImagesVisibility() {
        // Remote and new photos count together; one kept remote photo and no new ones gives 1,
        // which hides the info text and both add buttons and returns true.
        int photos = newPhotos.size() + remotePhotos.size();
        if (photos > 0) {
            imagesInfo.setVisibility(View.GONE);
            if (photos >= 1) {
                cameraButton.setVisibility(View.GONE);
                libraryButton.setVisibility(View.GONE);
                return true;
            }
        } else {
            // With no photos at all, the info text shows and control falls through to show both
            // buttons and return false.
            imagesInfo.setVisibility(View.VISIBLE);
        }
        cameraButton.setVisibility(View.VISIBLE);
        libraryButton.setVisibility(View.VISIBLE);
        return false;
    }

    private void showCategories() {
        // Nothing opens until the category list is available.
        if (Category.getCategories() == null) {
            return;
        }

        // Grid and adapter are created once and reused, so selections made earlier survive closing
        // and reopening the popup; the adapter starts from the entity's category ids.
        if (categoriesAdapter == null || categoriesGrid == null) {
            categoriesGrid = (GridView) getLayoutInflater().inflate(R.layout.entity_categories, null);
            categoriesAdapter = new CategoryAdapter(entity.getCategoryIds());
            categoriesGrid.setAdapter(categoriesAdapter);
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        categoriesGrid.setLayoutParams(params);

        popup.setTitle(R.string.categories);
        categoriesGrid.setPadding(0, AppUtils.dpToPx(this, 12), 0, 0);
        popup.setView(categoriesGrid);
        popup.show(this);
    }

    private void showOpeningHours() {
        popup.setTitle(R.string.horaires);
        popup.setBtnsVisibility(View.GONE);
        popup.setView(R.layout.edit_horaires);

        // The first opening shows the stored hours; any later opening shows the text typed before
        // instead, so unsaved edits are not lost.
        ArrayList<String> values = entity.getHoraires();

        if (!horairesInputs.isEmpty()) {
            values = collectHorairesTexts();
        }
        // Cleared so the list holds only the inputs of the view just set on the popup.
        horairesInputs.clear();

        String packageName = getPackageName();

        // Inputs are found by name; when values is not null it must hold at least seven entries,
        // since index j - 1 runs from 0 to 6.
        for (int j = 1; j <= 7; j++) {
            int resID = getResources().getIdentifier("input_horaires_" + j, "id", packageName);

            EditText input = (EditText) popup.findViewById(resID);

            if (values != null) {
                input.setText(values.get(j - 1));
            }
            horairesInputs.add(input);
        }

        // Copies the first day's text into the other six.
        popup.findViewById(R.id.horaires_copier_tous).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = horairesInputs.get(0).getText().toString();
                for (int i = 1; i < horairesInputs.size(); i++) {
                    horairesInputs.get(i).setText(text);
                }
            }
        });

        // Each copier_n button copies input n - 1 into input n, for example copier_3 copies index
        // 2 into index 3.
        popup.findViewById(R.id.horaires_copier_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                horairesInputs.get(1).setText(horairesInputs.get(0).getText());
            }
        });

        popup.findViewById(R.id.horaires_copier_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                horairesInputs.get(2).setText(horairesInputs.get(1).getText());
            }
        });
        popup.findViewById(R.id.horaires_copier_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                horairesInputs.get(3).setText(horairesInputs.get(2).getText());
            }
        });
        popup.findViewById(R.id.horaires_copier_4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                horairesInputs.get(4).setText(horairesInputs.get(3).getText());
            }
        });
        popup.findViewById(R.id.horaires_copier_5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                horairesInputs.get(5).setText(horairesInputs.get(4).getText());
            }
        });
        popup.findViewById(R.id.horaires_copier_6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                horairesInputs.get(6).setText(horairesInputs.get(5).getText());
            }
        });

        // Restores the popup buttons hidden when the hours editor opened.
        popup.findViewById(R.id.valide_horaires_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
                AppUtils.hideKeyboard(EditEntityActivity.this);
                popup.setBtnsVisibility(View.VISIBLE);
            }
        });

        popup.show(this);
    }

    private void lookupLocation() {
        // The handler is made on the calling thread, which here is the one running validate, so
        // geocoder messages are handled there.
        locationHandler = new EditEntityActivity.LocationHandler(this);
        new GeocoderThread(this, locationHandler, getFullAddress()).start();
    }

    /**
     * Receives the geocoder result and always ends either by hiding progress or by submitting the
     * entity.
     */
    static class LocationHandler extends Handler {
        private final EditEntityActivity activity;

        LocationHandler(EditEntityActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message message) {
            Bundle bundle = message.getData();

            // Without data, progress is hidden and nothing is submitted.
            if (bundle == null) {
                activity.hideProgress();
                return;
            }

            // Coordinates are taken only when the result's location name equals the current full
            // address and carries lat and lng without an error; otherwise the entity keeps its old
            // coordinates and is still submitted.
            if (bundle.containsKey("location_name") && activity.getFullAddress().equals(bundle.getString("location_name"))) {
                if (!bundle.containsKey("error") && bundle.containsKey("lat") && bundle.containsKey("lng")) {
                    activity.entity.setLatLng(bundle.getDouble("lat"), bundle.getDouble("lng"));
                }
            }
            activity.submitEntity();
        }
    }

    /**
     * Appends the country code, so address A and code C give "A, C"; the handler compares results
     * against this same string.
     */
    private String getFullAddress() {
        String address = entity.getFullAddress();
        return address + ", " + getCountryCode();
    }

    protected void submitEntity() {
        // Stored language and category ids are the defaults, replaced by the adapters' selections
        // when those adapters exist.
        ArrayList<Integer> langIds = entity.getLangIds();

        if (langsAdapter != null) {
            langIds = langsAdapter.getSelectedIds();
        }

        ArrayList<Integer> categoryIds = entity.getCategoryIds();
        if (categoriesAdapter != null) {
            categoryIds = categoriesAdapter.getSelectedIds();
        }
        ArrayList<Integer> networkIds = networksMenu.getSelectedIds();
        // The request carries both the removed URLs and the new files, so one call updates fields
        // and photos.
        UpdateEntityRequest webserviceTask = new UpdateEntityRequest(this, entity, langIds, categoryIds, networkIds, removedPhotos, newPhotos);
        webserviceTask.setResultListener(new WebserviceTask.ResultListener() {

            @Override
            public void onResult(JSONObject result) {
                hideProgress();
                // On a missing result or one without an entity, progress is hidden and the screen
                // stays open so the user can try again.
                if (result == null || !result.has("entity")) {
                    return;
                }
                try {
                    // The screen closes only after the returned entity parses; a JSONException
                    // leaves it open.
                    Entity entity = new Entity(result.getJSONObject("entity"));
                    User user = User.getCurrentUser();
                    if (user != null) {
                        user.replaceEntity(entity);
                    }
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        webserviceTask.execute();
    }

    private ArrayList<String> collectHorairesTexts() {
        ArrayList<String> textValues = new ArrayList<>();
        // Texts come out in input order, day 1 first.
        for (int i = 0; i < horairesInputs.size(); i++) {
            textValues.add(horairesInputs.get(i).getText().toString());
        }
        return textValues;
    }

    @Override
    protected void validate() {
        // Invalid fields leave the entity untouched.
        if (!validateFields()) {
            return;
        }

        String phone = getPhone();
        entity.setTelephone(phone);

        entity.setName(nameInput.getEditableText().toString());
        if (descriptionInput != null) {
            entity.setDescription(descriptionInput.getEditableText().toString());
        }
        entity.setEmail(emailInput.getEditableText().toString());
        entity.setSite(siteInput.getEditableText().toString());
        entity.setFacebook(facebookInput.getEditableText().toString());
        entity.setTelephone(phoneInput.getEditableText().toString());

        // The trimmed inputs are compared before the setters below overwrite the stored values;
        // comparing afterwards would always find them equal. A change in any one of address,
        // postal code or city triggers geocoding.
        boolean locationChanged = true;
        String address = addressInput.getEditableText().toString().trim();
        String postalCode = postalCodeInput.getEditableText().toString().trim();
        String city = cityInput.getEditableText().toString().trim();
        if (address.equals(entity.getAddress()) && postalCode.equals(entity.getPostalCode()) && city.equals(entity.getCity())) {
            locationChanged = false;
        }
        entity.setAddress(address);
        entity.setPostalCode(postalCode);
        entity.setCity(city);

        // The hours change only through their editor; unopened, the stored hours stay.
        if (!horairesInputs.isEmpty()) {
            entity.setHoraires(collectHorairesTexts());
        }

        // Progress is shown before either path starts the request.
        showProgress();
        if (locationChanged) {
            lookupLocation();
        } else {
            submitEntity();
        }
    }

    @Override
    protected boolean hasUnsavedChanges() {
        // Texts are compared untrimmed against the stored values; any single difference counts as
        // a change.
        boolean changed = !nameInput.getText().toString().equals(entity.getName())
                || (descriptionInput != null && !descriptionInput.getText().toString().equals(entity.getDescription()))
                || !emailInput.getText().toString().equals(entity.getEmail())
                || !phoneInput.getText().toString().equals(entity.getTelephone())
                || !siteInput.getText().toString().equals(entity.getSite())
                || !facebookInput.getText().toString().equals(entity.getFacebook())
                || !postalCodeInput.getText().toString().equals(entity.getPostalCode())
                || !cityInput.getText().toString().equals(entity.getCity());

        // Returning true tells the caller a confirmation dialog is handling the exit; only its yes
        // button finishes the activity, while no just closes the dialog.
        if (changed) {
            new AlertDialog.Builder(this, R.style.AppTheme_DialogTheme).setTitle(getString(R.string.confirmation)).setMessage(getString(R.string.quit_modified_profile_confirmation)).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            }).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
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

        // Photos returned by the picker or the camera
        if (resultCode != RESULT_OK || (requestCode != 4545 && requestCode != 4544)) {
            return;
        }
        // Each picked file becomes a thumbnail and an entry in newPhotos.
        ArrayList<File> thumbnails = imagePicker.getPickedFiles(data);

        for (int i = 0; i < thumbnails.size(); i++) {
            File thumbnail = thumbnails.get(i);
            BitmapUtils.compressImage(thumbnail, 2048, 1024);
            CacheThumbnailView imageView = new CacheThumbnailView(this, thumbnail);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, AppUtils.dpToPx(this, 4), 0);
            photosLayout.addView(imageView, params);

            // Removing a new thumbnail drops its file from newPhotos and recomputes button
            // visibility.
            imageView.setOnRemove(new CacheThumbnailView.RemoveListener() {
                @Override
                public void onRemoved(File f) {
                    newPhotos.remove(f);
                    updateImagesVisibility();
                }

                @Override
                public void onRemoved(String url) {
                }
            });

            newPhotos.add(thumbnail);

            // Once the photo limit is reached, the loop stops and any remaining picked files are
            // not added.
            if (updateImagesVisibility()) {
                return;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_edit_entity);

        // The entity must be set before super.onCreate runs. If actor is null afterwards,
        // setup stops here and the fields below stay null.
        if (getIntent().hasExtra("entity")) {
            actor = entity = (Entity) getIntent().getSerializableExtra("entity");
        }
        super.onCreate(savedInstanceState);

        if (actor == null) {
            return;
        }

        // Fields not held by the base activity are looked up here and filled from the entity.
        addressInput = (EditText) findViewById(R.id.input_adresse);
        addressInput.setText(entity.getAddress());

        descriptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDescriptionEditor(R.string.description);
            }
        });

        phoneInput.setText(entity.getTelephone());
        emailInput.setText(entity.getEmail());

        siteInput = (EditText) findViewById(R.id.input_site);
        siteInput.setText(entity.getSite());
        facebookInput = (EditText) findViewById(R.id.input_facebook);
        facebookInput.setText(entity.getFacebook());

        photosLayout = (LinearLayout) findViewById(R.id.photos);

        imagesInfo = (TextView) findViewById(R.id.add_entity_images_info);

        Button categoriesButton = (Button) findViewById(R.id.edit_entity_categories);
        categoriesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showCategories();
            }
        });

        // Each stored photo URL gets a thumbnail and is recorded in remotePhotos in the same
        // order.
        ArrayList<String> photos = entity.getPhotos();
        for (int i = 0; i < photos.size(); i++) {
            CacheThumbnailView imageView = new CacheThumbnailView(this, photos.get(i));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, AppUtils.dpToPx(this, 4), 0);

            imageView.setOnRemove(new CacheThumbnailView.RemoveListener() {
                @Override
                public void onRemoved(File f) {
                }

                @Override
                public void onRemoved(String url) {
                    // Moves the URL from the kept list to the removed list, so the next request
                    // deletes it.
                    remotePhotos.remove(url);
                    removedPhotos.add(url);

                    // The info text shows only when no new photos remain either, but the add
                    // buttons always return.
                    if (newPhotos.isEmpty()) {
                        imagesInfo.setVisibility(View.VISIBLE);
                    }
                    cameraButton.setVisibility(View.VISIBLE);
                    libraryButton.setVisibility(View.VISIBLE);
                }
            });

            photosLayout.addView(imageView, params);
            remotePhotos.add(photos.get(i));
        }

        View horairesButton = findViewById(R.id.edit_entity_horaires);
        horairesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showOpeningHours();
            }
        });

        // Sets the initial state of the info text and add buttons from the remote photos just
        // counted.
        updateImagesVisibility();
    }
}
