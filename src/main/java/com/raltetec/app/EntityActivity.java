/*
 * Shows one entity's details, built from the base class's actor, and then refreshes them from the
 * server. bindViews fills every view from the entity field: place, contact buttons, opening hours,
 * social links, like state and linked users. It runs once with the received actor and again when
 * GetEntityRequest returns a newer Entity, which replaces both entity and actor. The click
 * listeners read the entity field at click time, so after a refresh they act on the new data. like
 * sends the opposite of the current liked state and redraws the like button from the server's
 * reply.
 */
package com.raltetec.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.raltetec.api.EntityLikeRequest;
import com.raltetec.api.GetEntityRequest;
import com.raltetec.api.WebserviceTask;
import com.raltetec.model.Entity;
import com.raltetec.model.User;
import com.raltetec.utils.AppUtils;
import com.raltetec.utils.CustomButton;
import com.raltetec.utils.ExpandableHeightGridView;
import com.raltetec.utils.Popup;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class EntityActivity extends BaseDetailActivity {

    /**
     * Always the same object as actor; both are replaced together when the refresh arrives.
     */
    private Entity entity;
    private CustomButton likeButton;

    /**
     * Safe to call more than once, because each view and listener is set again from the current
     * entity.
     */
    private void bindViews() {
        showActorDetails();

        loadAvatar(entity.getPhotoPreviewBitmap());

        TextView txtName = (TextView) findViewById(R.id.name);
        TextView place = (TextView) findViewById(R.id.place);
        txtName.setText(entity.getName());

        // Address and city are always joined; country is appended only when it is non-empty,
        // giving for example "A, B, C" or "A, B".
        String placeStr = entity.getAddress() + ", " + entity.getCity();
        if (!entity.getCountry().isEmpty()) {
            placeStr += ", " + entity.getCountry();
        }
        place.setText(placeStr);
        place.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), MainActivity.class);
                // Hands the whole entity to MainActivity under map_ett.
                intent.putExtra("map_ett", entity);
                startActivity(intent);
            }
        });

        likeButton = (CustomButton) findViewById(R.id.likeBtn);
        updateLikeButton();

        Button telBtn = (Button) findViewById(R.id.tel);
        if (entity.getTelephone().isEmpty()) {
            telBtn.setVisibility(View.GONE);
        } else {
            telBtn.setVisibility(View.VISIBLE);
            telBtn.setText(entity.getTelephone());
            telBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.dial(view.getContext(), entity.getTelephone());
                }
            });
        }

        Button horairesBtn = (Button) findViewById(R.id.horaires_btn);
        if (entity.hasHoraires()) {
            horairesBtn.setVisibility(View.VISIBLE);
            horairesBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final Popup popup = (Popup) findViewById(R.id.popup);
                    popup.setView(R.layout.horaires);

                    ArrayList<String> horaires = entity.getHoraires();
                    String pkg = getPackageName();

                    // Looks up seven views named horaires_1 to horaires_7 by resource name and
                    // fills view i from list index i - 1. The list therefore needs at least seven
                    // entries.
                    for (int i = 1; i <= 7; ++i) {
                        TextView tv = (TextView) popup.findViewById(getResources().getIdentifier("horaires_" + i, "id", pkg));
                        tv.setText(horaires.get(i - 1));
                    }

                    popup.show(EntityActivity.this);
                    popup.setOnPositive(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popup.dismiss();
                        }
                    });
                }
            });

        } else {
            horairesBtn.setVisibility(View.GONE);
        }

        AppCompatImageView facebook = (AppCompatImageView) findViewById(R.id.facebook_btn);
        if (entity.getFacebook().isEmpty()) {
            facebook.setImageResource(R.drawable.disable_fb);
        } else {
            facebook.setImageResource(R.drawable.yellow_fb);
            facebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String fb = entity.getFacebook();
                    String url;

                    // A value containing "/" is used as a full URL. Anything else is treated as a
                    // page name, so "abc" becomes the mobile Facebook base URL followed by abc.
                    if (fb.contains("/")) {
                        url = fb;
                    } else {
                        url = "https://m.facebook.com/" + fb;
                    }

                    AppUtils.openUrl(view.getContext(), url, true);
                }
            });
        }

        AppCompatImageView link = (AppCompatImageView) findViewById(R.id.link_btn);
        if (entity.getSite().isEmpty()) {
            link.setImageResource(R.drawable.disable_link);
        } else {
            link.setImageResource(R.drawable.yellow_link);
            link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.openUrl(view.getContext(), entity.getSite(), true);
                }
            });
        }

        AppCompatImageView mail_ico = (AppCompatImageView) findViewById(R.id.mail_btn);
        if (entity.getEmail().isEmpty()) {
            mail_ico.setImageResource(R.drawable.disable_mail);
        } else {
            mail_ico.setImageResource(R.drawable.yellow_mail);
            mail_ico.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.sendMail(view.getContext(), entity.getEmail());
                }
            });
        }

        // users
        ArrayList<User> users = entity.getUsers();

        // The grid stays hidden only when users is null; an empty list still shows it.
        if (users != null) {
            ExpandableHeightGridView gv = (ExpandableHeightGridView) findViewById(R.id.users);
            gv.setVisibility(View.VISIBLE);
            gv.setAdapter(new UserAdapter(users));
        }
    }

    /**
     * Picks the yellow or the gray style from the liked state and shows the like count as the
     * button text.
     */
    private void updateLikeButton() {
        if (entity.isLiked()) {
            likeButton.setTextColor(ContextCompat.getColor(this, R.color.yellow));
            likeButton.setBackgroundResource(R.drawable.white_btn_bg);
            likeButton.setDrawableLeft(R.drawable.ic_heart);
        } else {
            likeButton.setTextColor(ContextCompat.getColor(this, R.color.gray));
            likeButton.setBackgroundResource(R.drawable.white_gray_btn_bg);
            likeButton.setDrawableLeft(R.drawable.ic_heart_gray);
        }

        likeButton.setText(entity.getLikes().toString());
    }

    @Override
    protected void loadAvatar(Bitmap bitmap) {
        super.loadAvatar(bitmap);

        // Runs after the base handling and hides the avatar view when the avatar is empty.
        if (entity.getAvatar().isEmpty()) {
            findViewById(R.id.profile_avatar).setVisibility(View.GONE);
        }
    }

    /**
     * Sends the opposite of the current liked state. The button changes only from the liked and
     * likes values in the reply, and a reply without liked leaves it as it was.
     */
    public void like(View v) {
        resultReady = true;

        EntityLikeRequest r = new EntityLikeRequest(this, entity.getId(), !entity.isLiked());
        r.setResultListener(new WebserviceTask.ResultListener() {
            @Override
            public void onResult(JSONObject data) {
                if (data != null && data.has("liked")) {
                    try {
                        entity.setLiked(data.getBoolean("liked"));
                        entity.setLikes(data.getInt("likes"));
                        updateLikeButton();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        r.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView comes before super.onCreate. If no actor results, the screen is left
        // unbound.
        setContentView(R.layout.activity_entity);

        super.onCreate(savedInstanceState);
        if (actor == null) {
            return;
        }

        entity = (Entity) actor;
        bindViews();

        // rafraichir les informations
        GetEntityRequest r = new GetEntityRequest(this, entity.getId());
        r.setResultListener(new WebserviceTask.ResultListener() {
            @Override
            public void onResult(JSONObject data) {
                // Only a response carrying entite replaces entity and actor; it then rebinds every
                // view.
                if (data != null && data.has("entite")) {
                    try {
                        entity = new Entity(data.getJSONObject("entite"));
                        actor = entity;
                        bindViews();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        r.execute();
    }
}
