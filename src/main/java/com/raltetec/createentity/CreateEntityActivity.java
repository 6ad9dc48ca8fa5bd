package com.raltetec.createentity;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.raltetec.api.CreateEntityRequest;
import com.raltetec.api.GetCategoriesRequest;
import com.raltetec.api.WebserviceTask;
import com.raltetec.app.EditEntityActivity;
import com.raltetec.app.R;
import com.raltetec.model.Category;
import com.raltetec.model.Entity;
import com.raltetec.model.User;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a WIP with the entity editor's form, started from a new, empty entity. The create
 * request sends neither networks nor opening hours, so their buttons are hidden. The reply holds
 * the user and token, saved as the session so the new entity and its administration reach the
 * current user.
 */
public class CreateEntityActivity extends EditEntityActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("entity", new Entity());
        super.onCreate(savedInstanceState);
        setTitle(R.string.create_a_wip);

        findViewById(R.id.edit_profile_my_networks).setVisibility(View.GONE);
        findViewById(R.id.edit_entity_horaires).setVisibility(View.GONE);

        // Categories come with the session data; they are fetched here only when none are loaded.
        if (Category.getCategories() == null) {
            new GetCategoriesRequest(this).execute();
        }
    }

    @Override
    protected void submitEntity() {
        ArrayList<Integer> categoryIds = categoriesAdapter == null ? entity.getCategoryIds() : categoriesAdapter.getSelectedIds();
        ArrayList<Integer> langIds = langsAdapter == null ? entity.getLangIds() : langsAdapter.getSelectedIds();

        CreateEntityRequest request = new CreateEntityRequest(this, entity, categoryIds, langIds, newPhotos);
        request.setResultListener(new WebserviceTask.ResultListener() {
            @Override
            public void onResult(JSONObject result) {
                hideProgress();
                // A null result is reported by the request itself; the form stays open either way.
                if (result == null) {
                    return;
                }
                if (!result.has("entity")) {
                    Toast.makeText(CreateEntityActivity.this, R.string.an_error_occurred, Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    User.saveSession(CreateEntityActivity.this, result);
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        request.execute();
    }
}
