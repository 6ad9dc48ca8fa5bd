/*
 * Base for screens that show one Actor, read from the "mActor" Serializable extra. onCreate closes
 * the screen at once if that extra is missing. Otherwise it fills the title, description, language
 * labels and networks. It also wires an optional block button, which confirms in a popup, sends a
 * block request and closes the screen on any response, and a report button that opens the contact
 * form. loadAvatar is not called here. returnActorResult runs on Back and on the Up item, but only
 * once resultReady is true, which nothing in this class sets.
 */
package com.raltetec.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.raltetec.api.BlockUserRequest;
import com.raltetec.api.WebserviceTask;
import com.raltetec.model.Actor;
import com.raltetec.model.Lang;
import com.raltetec.model.Network;
import com.raltetec.utils.AppUtils;
import com.raltetec.utils.BaseActivity;
import com.raltetec.utils.ExpandableHeightGridView;
import com.raltetec.utils.NetworkAdapter;
import com.raltetec.utils.Popup;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class BaseDetailActivity extends BaseActivity {

    /**
     * Created lazily by showProgress and set back to null by hideProgress, so each show that
     * follows a hide builds a new dialog.
     */
    ProgressDialog progressDialog;

    /**
     * Looked up from the layout on the first block tap and reused for later taps.
     */
    Popup blockPopup;

    Actor actor;
    boolean resultReady = false;

    /**
     * The result code is RESULT_CANCELED, so callers must read the "mActor" extra rather than
     * rely on the code.
     */
    private void returnActorResult() {
        if (!resultReady) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("mActor", actor);
        setResult(RESULT_CANCELED, intent);
    }

    void showActorDetails() {
        setTitle(actor.toString());

        // An empty description leaves the text already in the layout in place.
        if (!actor.getDescription().isEmpty()) {
            ((TextView) findViewById(R.id.description)).setText(actor.getDescription());
        }

        LinearLayout langsWrapper = findViewById(R.id.langs_wrapper);
        // Cleared first so that calling showActorDetails again does not add a second set of
        // labels.
        langsWrapper.removeAllViews();
        // Each language label is a 24 dp square with a left margin of a quarter of that; for
        // example, if dpToPx returns 72 px, each label is 72 by 72 px with an 18 px margin.
        int iconWidth = AppUtils.dpToPx(this, 24);
        ArrayList<Lang> langs = actor.getLangs();
        for (int i = 0; i < langs.size(); i++) {
            TextView langIcon = langs.get(i).createLabelView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(iconWidth, iconWidth);
            params.setMargins(iconWidth / 4, 0, 0, 0);
            langsWrapper.addView(langIcon, params);
        }
    }

    /**
     * A "bmp" extra replaces the given bitmap. A non-empty getAvatar() is used as the image URL with
     * the pixel size appended, and the bitmap serves as the placeholder.
     */
    protected void loadAvatar(Bitmap avatarBmp) {
        final ImageView avatarImg = findViewById(R.id.profile_avatar);
        // The view gets the transition name "img" so a shared-element transition that uses that
        // name can target it.
        ViewCompat.setTransitionName(avatarImg, "img");
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("bmp")) {
                avatarBmp = extras.getParcelable("bmp");
            }
        }

        if (!actor.getAvatar().isEmpty()) {
            BitmapDrawable placeholder = new BitmapDrawable(avatarBmp);
            // The size parameter is the 150 dp width in pixels; for example, if dpToPx returns
            // 450, the URL ends in "?size=450".
            int avatarWidth = AppUtils.dpToPx(this, 150);
            Picasso.get()
                    .load(actor.getAvatar() + "?size=" + avatarWidth)
                    .placeholder(placeholder)
                    .into(avatarImg);
        } else {
            avatarImg.setImageBitmap(avatarBmp);
        }
    }

    protected void showNetworks() {
        LinearLayout networksWrapper = findViewById(R.id.networks_wrapper);
        ArrayList<Network> networks = actor.getNetworks();
        ExpandableHeightGridView networksView = findViewById(R.id.networks);
        // Both the wrapper and the grid are set in each branch, so the visibility always matches
        // the current list.
        if (networks.isEmpty()) {
            networksWrapper.setVisibility(View.GONE);
            networksView.setVisibility(View.GONE);
        } else {
            networksWrapper.setVisibility(View.VISIBLE);
            networksView.setVisibility(View.VISIBLE);
            NetworkAdapter adapter = new NetworkAdapter(networks);
            // Networks on this screen are only displayed, so they cannot be selected.
            adapter.disableSelection();
            networksView.setAdapter(adapter);
            networksView.setExpanded(true);
        }
    }

    void showProgress() {
        // A dialog kept from an earlier call is reused rather than built again.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.loading));
        }
        progressDialog.show();
    }

    void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before the default Back handling finishes the activity, so the caller
        // still receives it.
        returnActorResult();

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // Without an actor there is nothing to show, so the screen closes before any view is
        // touched.
        if (extras == null || !extras.containsKey("mActor")) {
            finish();
            return;
        }

        actor = (Actor) extras.getSerializable("mActor");

        showActorDetails();
        showNetworks();

        View blockBtn = findViewById(R.id.block_btn);
        // Layouts without a block button skip the whole block flow.
        if (blockBtn != null) {
            blockBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (blockPopup == null) {
                        blockPopup = findViewById(R.id.profile_popup);
                    }
                    blockPopup.setTitle(R.string.block_this_user);
                    blockPopup.setText(R.string.block_user_info);
                    blockPopup.setPositiveBtnText(R.string.block);
                    blockPopup.setOnPositive(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showProgress();
                            BlockUserRequest blockUserRequest = new BlockUserRequest(view.getContext(), actor.getId());
                            blockUserRequest.setResultListener(new WebserviceTask.ResultListener() {
                                @Override
                                public void onResult(JSONObject res) {
                                    // The result callback may arrive off the main thread, so
                                    // dismissing the dialog and finishing are posted to the UI
                                    // thread. The response is not inspected, so any result closes
                                    // the screen.
                                    BaseDetailActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideProgress();
                                            BaseDetailActivity.this.finish();
                                        }
                                    });
                                }
                            });
                            blockUserRequest.execute();
                        }
                    });
                    blockPopup.show(BaseDetailActivity.this);
                }
            });
        }

        findViewById(R.id.repport_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), ContactUsActivity.class);
                // The report subject is the formatted string resource filled with the actor's
                // display text.
                intent.putExtra("subject", String.format(getString(R.string.report_a_problem_subject), actor.toString()));
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Up also hands back the actor, then falls through to the default handling.
            returnActorResult();
        }
        return super.onOptionsItemSelected(item);
    }
}
