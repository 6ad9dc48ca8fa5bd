/*
 * Shows another user's profile. It starts from the User passed in as the base class actor and then
 * replaces it with the version fetched by UserRequest. showUserDetails fills in the status, place,
 * networks, avatar, hobbies, the first entity's button and the checked icons; it runs once with
 * the passed data and again after the fetch. The options menu offers messaging only when both
 * users have a messenger key. Choosing it either asks the current user to verify a phone number or
 * creates a conversation through MessengerClient and opens it, with the base class progress dialog
 * shown in the meantime.
 */
package com.raltetec.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.raltetec.api.WebserviceTask;
import com.raltetec.api.UserRequest;
import com.raltetec.messagerie.ConversationActivity;
import com.raltetec.model.ActorActivity;
import com.raltetec.model.Entity;
import com.raltetec.model.User;
import com.raltetec.utils.AppUtils;
import com.raltetec.utils.BitmapUtils;
import com.raltetec.utils.CustomButton;
import com.raltetec.utils.HobbyTag;
import com.raltetec.utils.TagGroup;

import java.util.ArrayList;

import net.velvitro.instantmessage.BMessengerUser;
import net.velvitro.instantmessage.Conversation;
import net.velvitro.instantmessage.MessengerClient;
import net.velvitro.instantmessage.enums.BMessengerError;
import net.velvitro.instantmessage.event.conversation.ConversationListener;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends BaseDetailActivity {

    /**
     * The same object as actor, cast to User. It is set in onCreate and replaced together with
     * actor when the fetched user arrives.
     */
    private User user;


    /**
     * Launch activity with some animation
     *
     * @param context Activity
     * @param user    User
     * @param v       image view
     */
    public static void start(Activity context, User user, ImageView v) {
        // A null activity starts nothing. v is used without a check and must be non-null.
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra("mActor", user);
        // The current drawable is sent as a bitmap in "bmp" only when the image view has one. The
        // view is also the shared element named "img" for the transition.
        if (v.getDrawable() != null) {
            intent.putExtra("bmp", BitmapUtils.drawableToBitmap(v.getDrawable()));
        }
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(context, v, "img");
        ActivityCompat.startActivity(context, intent, options.toBundle());
    }


    /**
     * Show user details
     */
    private void showUserDetails() {
        // Without a current user the screen closes instead of drawing.
        if (User.getCurrentUser() == null) {
            finish();
            return;
        }

        showActorDetails();

        // my status
        TextView status = findViewById(R.id.user_status);
        // Status codes other than "WI", "WO" and "WIP" leave the status text as it was.
        if (user.getStatus().equals("WI")) {
            status.setText(R.string.legend_wi);
        } else if (user.getStatus().equals("WO")) {
            status.setText(R.string.legend_wo);
        } else if (user.getStatus().equals("WIP")) {
            status.setText(R.string.legend_wip);
        }

        // from (country and city)
        String from = user.getCity();
        // The city and the country name are joined with ", " only when both exist. City "Lyon"
        // with a country code gives "Lyon, " followed by the name AppUtils returns for that code.
        // An empty city gives the country name alone, and an empty country gives the city alone.
        if (!user.getCountry().isEmpty()) {
            if (!from.isEmpty()) {
                from += ", ";
            }
            from += AppUtils.getCountryName(user.getCountry());
        }
        ((TextView) findViewById(R.id.place)).setText(from);

        // networks
        showNetworks();

        // Passing no bitmap, the override below sets a status-based placeholder whenever the user
        // has no avatar.
        loadAvatar(null);


        TagGroup wrapper = findViewById(R.id.hobbies_wrapper);
        // This method runs twice, so the old hobby tags are removed before the current list is
        // added.
        wrapper.removeAllViews();
        ArrayList<ActorActivity> hobbies = user.getActivities();
        for (int i = 0; i < hobbies.size(); i++) {
            HobbyTag tag = new HobbyTag(this);
            tag.setText(hobbies.get(i).toString());
            tag.setClickable(false);
            wrapper.addView(tag);
        }

        // Only the first entity gets a button, and it opens EntityActivity for that entity.
        if (user.hasEntities()) {
            final Entity entity = user.getEntities().get(0);
            CustomButton btn = findViewById(R.id.entity_btn);
            btn.setVisibility(View.VISIBLE);
            btn.setText(String.format(getString(R.string.profile_visite_entity), entity.toString()));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(view.getContext(), EntityActivity.class);
                    intent.putExtra("mActor", entity);
                    startActivity(intent);
                }
            });
        }

        //show checked icons
        View tel_checked = findViewById(R.id.tel_checked);
        View email_checked = findViewById(R.id.email_checked);
        View convention_checked = findViewById(R.id.convention_checked);

        // Each icon is made visible only when its check is true; a false value leaves the view as
        // it is.
        if (user.getTelChecked()) {
            tel_checked.setVisibility(View.VISIBLE);
        }
        if (user.getEmailChecked()) {
            email_checked.setVisibility(View.VISIBLE);
        }
        if (user.getConventionChecked()) {
            convention_checked.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void loadAvatar(Bitmap bitmap) {
        super.loadAvatar(bitmap);
        // With no avatar the default circle is chosen by status: "WO" users get their own
        // placeholder, and all others get the general one.
        if (user.getAvatar().isEmpty()) {
            ImageView avatarView = findViewById(R.id.profile_avatar);
            avatarView.setImageResource(user.getStatus().equals("WO") ? R.drawable.no_avatar_wo_circle : R.drawable.no_avatar_circle);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so BaseDetailActivity's onCreate runs with this
        // content view in place and leaves actor either set or null for the check below.
        setContentView(R.layout.activity_profile);
        super.onCreate(savedInstanceState);

        // With no actor, the screen stays without details and no request is made.
        if (actor == null) {
            return;
        }
        View view = findViewById(R.id.yellow_bg);
        // Scales Y from 0 to 1 with X fixed at 1, over 300 ms, so the background grows vertically
        // into place.
        ScaleAnimation anim = new ScaleAnimation(1f, 1f, 0f, 1f);
        anim.setDuration(300);
        view.startAnimation(anim);

        this.user = (User) actor;
        showUserDetails();

        // The passed user is shown first so that the screen has content while a fresh copy of the
        // same id loads. A null result, or one without "user", keeps that first display.
        UserRequest userRequest = new UserRequest(this, this.user.getId());
        userRequest.setResultListener(new WebserviceTask.ResultListener() {
            @Override
            public void onResult(JSONObject json) {
                if (json != null) {
                    if (json.has("user")) {
                        try {
                            // Both the base class actor and the local user are replaced, so both
                            // refer to the fetched user; the menu is built again for them.
                            ProfileActivity.this.actor = user = new User(json.getJSONObject("user"));
                            ProfileActivity.this.showUserDetails();
                            invalidateOptionsMenu();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        userRequest.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // The message item is shown only when both the current user and this user have a messenger
        // key; a screen opened without a user has none.
        if (user != null && !User.getCurrentUser().getImHashkey().isEmpty() && !user.getImHashkey().isEmpty()) {
            inflater.inflate(R.menu.profile, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.menu_msg) {
            final User currentUser = User.getCurrentUser();
            // Messaging needs a telephone that is both set and checked. Otherwise a popup explains
            // this, and its positive button opens EditProfileActivity.
            if (currentUser.getTelephone().isEmpty() || !currentUser.getTelChecked()) {
                // The blocking popup is looked up once and reused on later taps.
                if (blockPopup == null) {
                    blockPopup = findViewById(R.id.profile_popup);
                }
                blockPopup.setTitle(R.string.info_required);
                blockPopup.setText(R.string.phone_required_for_messenger);
                blockPopup.setPositiveBtnText(R.string.validate_my_number);
                blockPopup.setOnPositive(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        blockPopup.dismiss();
                        startActivity(new Intent(v.getContext(), EditProfileActivity.class));
                    }
                });
                blockPopup.show(this);
            } else {
                MessengerClient messengerClient = MessengerClient.getInstance();
                // Without a connected client, only a network warning toast appears and no
                // conversation is requested.
                if (messengerClient.isConnected()) {
                    ArrayList<BMessengerUser> users = new ArrayList<>();
                    users.add(new BMessengerUser(user.getImHashkey()));
                    showProgress();
                    // The conversation is requested with this profile's messenger key as its
                    // single other member. Both callbacks hand their work to runOnUiThread, so the
                    // progress dialog and screen changes happen on the UI thread whichever thread
                    // the client calls back on.
                    messengerClient.createConversation(users, new ConversationListener() {

                        @Override
                        public void onConversation(final Conversation conversation) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgress();
                                    Intent intent = new Intent(ProfileActivity.this, ConversationActivity.class);
                                    intent.putExtra("conversation", conversation.getId());
                                    ProfileActivity.this.startActivity(intent);
                                    // After the conversation opens, this profile screen is
                                    // finished, leaving the conversation in its place.
                                    ProfileActivity.this.finish();
                                }
                            });
                        }

                        @Override
                        public void onError(final BMessengerError bMessengerError) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.e("Profile", "BMessengerError " + bMessengerError.name() + " " + bMessengerError.getCode());
                                    // On error the progress closes and the user stays on the
                                    // profile; the error name and code are only logged.
                                    hideProgress();
                                }
                            });
                        }
                    });
                } else {
                    Toast.makeText(this, R.string.net_warn, Toast.LENGTH_LONG).show();
                }

            }
            // The message item is consumed here in every branch, and all other items go to the
            // base class.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
