/*
 * Runs a live search for entities and lets the user ask to join one. Each edit of the search field
 * sends a search request, and only the response for the text still in the field rebuilds the
 * shared entities list and its adapter. Tapping an entity opens a yes/no dialog, and "yes" hands
 * that entity to joinEntity. The join response either shows a popup that closes the activity or
 * shows a toast chosen from the error code.
 */
package com.raltetec.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.raltetec.api.JoinEntityRequest;
import com.raltetec.api.SearchEntityRequest;
import com.raltetec.api.WebserviceTask;
import com.raltetec.model.Entity;
import com.raltetec.utils.BaseActivity;
import com.raltetec.utils.Popup;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JoinEntityActivity extends BaseActivity {
    private Popup popup;
    private EditText field;
    private RecyclerView list;

    /**
     * Rebuilt in place on each accepted search response and handed to each new adapter, so it only
     * ever holds the latest results.
     */
    private ArrayList<Entity> entities = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_join_entity);

        super.onCreate(savedInstanceState);

        list = (RecyclerView)findViewById(R.id.list);
        popup = (Popup)findViewById(R.id.popup);

        field = (EditText)findViewById(R.id.search_field);
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Kept final so the response callback can compare it with the field's text when
                // the reply arrives.
                final String query = field.getText().toString();

                // A blank or whitespace-only query such as "   " sends no request and empties the
                // list by removing its adapter.
                if (query.trim().isEmpty()) {
                    entities.clear();
                    list.setAdapter(null);
                    return;
                }

                // One request goes out per text change, so replies can arrive out of order; the
                // query check in onResult drops the ones for older text.
                SearchEntityRequest req = new SearchEntityRequest(JoinEntityActivity.this, query);
                req.setResultListener(new WebserviceTask.ResultListener() {
                    @Override
                    public void onResult(JSONObject result) {
                        // A null result, or one for a query the field no longer holds, leaves
                        // whatever list is already shown untouched.
                        if (result == null || !query.equals(field.getText().toString())) return;

                        // A non-null response without this key leaves the current list and adapter
                        // as they are.
                        if (result.has("entites")) {
                            entities.clear();

                            // If an element fails to parse, the entities added before it are kept
                            // and the adapter is still built from them.
                            try {
                                JSONArray array = result.getJSONArray("entites");

                                for(int i=0; i<array.length(); i++)
                                    entities.add(new Entity(array.getJSONObject(i)));

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // A new adapter is built for each accepted response rather than
                            // updating the old one.
                            EntityAdapter adapter = new EntityAdapter(entities, new EntityAdapter.EntityClickListener() {
                                @Override
                                public void onEntityClicked(final Entity entity) {
                                    // The dialog message is the join_confirmation string formatted
                                    // with the entity's name.
                                    AlertDialog dialog = new AlertDialog.Builder(JoinEntityActivity.this, R.style.AppTheme_DialogTheme)
                                            .setTitle(getString(R.string.confirmation))
                                            .setMessage(String.format(getString(R.string.join_confirmation), entity.getName()))
                                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.cancel();
                                                }
                                            }).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The negative button only cancels the dialog, and
                                                    // nothing is sent until this positive button is
                                                    // pressed.
                                                    joinEntity(entity);
                                                }
                                            }).create();


                                    dialog.show();
                                }
                            });

                            list.setAdapter(adapter);
                        }
                    }
                });
                req.execute();
            }
        });
    }

    /**
     * Sends a join request for the entity's id and reports the outcome; a null result, or one with
     * neither "success" nor "error", shows nothing.
     */
    private void joinEntity(final Entity entity) {
        JoinEntityRequest request = new JoinEntityRequest(this, entity.getId());
        request.setResultListener(new WebserviceTask.ResultListener() {
            @Override
            public void onResult(JSONObject result) {
                if (result == null) return;

                if (result.has("success")) {
                    String text = String.format(getResources().getString(R.string.join_entity_confirm), entity.toString());
                    popup.setText(text);

                    popup.setTextImage(R.drawable.wo_run);
                    popup.setPositiveBtnBackground(R.drawable.blue_btn_bg);
                    // Confirming the success popup closes this activity.
                    popup.setOnPositive(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                    popup.show(JoinEntityActivity.this);
                } else if (result.has("error")) {
                    // The popup is dismissed before the error toast is shown.
                    popup.dismiss();
                    // Stays as the generic message for any code other than 31 or 32, and also when
                    // "error" can't be read as an int.
                    int textRes = R.string.an_error_occurred;

                    try {
                        int error = result.getInt("error");

                        if (error == 31) // already in
                            textRes = R.string.ett_join_already_in;
                        else if (error == 32) // already requested
                            textRes = R.string.error_entity_join_already_requested;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Toast toast = Toast.makeText(JoinEntityActivity.this, textRes, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });
        request.execute();
    }
}
