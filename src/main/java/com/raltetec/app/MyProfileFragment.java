/*
 * Shows the current user's profile tab: name, avatar, completion percentage, one action button per
 * entity, and a prompt to accept the convention. It also wires the fixed buttons for
 * notifications, sharing an invitation and logging out. Logout asks for confirmation, sends a
 * LogoutRequest and finishes the host activity once a non-null result comes back. Edit Profile is
 * started for a result. A return with request 2 and result 12 opens the first entity's screen, or
 * the become-WIP popup when the user has no entity. When there is no current user, onResume
 * finishes the host instead of filling the views.
 */
package com.raltetec.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.raltetec.api.LogoutRequest;
import com.raltetec.api.WebserviceTask;
import com.raltetec.createentity.PaymentActivity;
import com.raltetec.model.Entity;
import com.raltetec.model.User;
import com.raltetec.utils.AppUtils;
import com.raltetec.utils.ConventionPopup;
import com.raltetec.utils.CustomButton;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Profile tab. onCreateView binds views and the buttons that do not depend on the user. onResume rebuilds
 * everything that depends on the current user.
 */
public class MyProfileFragment extends Fragment {
    private TextView nameView;
    private ImageView avatarView;
    private Button showProfileButton;
    private Button modifyProfileButton;
    private TextView completionView;
    private ProgressBar completionBar;
    private View becomeWipButton;
    private LinearLayout entitiesButtons;
    private ViewGroup profileContent;
    /**
     * Stays null until onResume sees a user who has not checked the convention. It is then kept
     * for the life of the fragment instance.
     */
    private ConventionPopup conventionPopup;
    private View conventionBtnWrapper;

    public static MyProfileFragment newInstance() {
        return new MyProfileFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_my_profile, container, false);

        nameView = view.findViewById(R.id.name);
        avatarView = view.findViewById(R.id.profile_avatar);
        showProfileButton = view.findViewById(R.id.show_my_profile_btn);
        modifyProfileButton = view.findViewById(R.id.modify_profile_btn);
        completionView = view.findViewById(R.id.profile_completion);
        completionBar = view.findViewById(R.id.profile_completion_bar);
        becomeWipButton = view.findViewById(R.id.status_popup_become_wip_btn);
        entitiesButtons = view.findViewById(R.id.entities_btns);
        profileContent = view.findViewById(R.id.my_profile_content);
        conventionBtnWrapper = view.findViewById(R.id.convention_btn_wrapper);

        Button conventionBtn = view.findViewById(R.id.convention_btn);
        conventionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until onResume has created the popup, a tap on this button does nothing.
                if (conventionPopup != null) {
                    conventionPopup.show(getActivity());
                }
            }
        });

        Button notifCenterBtn = view.findViewById(R.id.notifications_center_btn);
        notifCenterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(v.getContext(), NotificationsCenterActivity.class));
            }
        });

        Button inviteBtn = view.findViewById(R.id.invite_btn);
        inviteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // startActivity throws when no app can handle ACTION_SEND. Any exception here is
                // only printed, so the tap has no visible effect.
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invite_mail_title));
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_mail_text));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        Button deconnectBtn = view.findViewById(R.id.disconnect_btn);
        deconnectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext(), R.style.AppTheme_DialogTheme);
                AlertDialog alertDialog = builder.setTitle(getString(R.string.confirmation))
                        .setMessage(getString(R.string.disconnection_confirmation))
                        .setNegativeButton(android.R.string.no,  new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining only closes the dialog, and no request is made.
                                dialog.cancel();
                            }
                        })
                        .setPositiveButton(android.R.string.yes,  new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // If getActivity() returns null, the dialog stays open and no logout
                                        // request is sent.
                                        final FragmentActivity activity = MyProfileFragment.this.getActivity();
                                        if (activity == null) {
                                            return;
                                        }
                                        // The dialog is closed before the request is built, so it
                                        // is already gone when the result comes back.
                                        dialog.dismiss();
                                        // Built from the application context, so the request does
                                        // not hold the activity.
                                        LogoutRequest logoutRequest = new LogoutRequest(activity.getApplicationContext());
                                        logoutRequest.setResultListener(new WebserviceTask.ResultListener() {
                                            @Override
                                            public void onResult(JSONObject result) {
                                                final FragmentActivity activity = MyProfileFragment.this.getActivity();
                                                // The user leaves the screen only when the result is
                                                // non-null and the fragment is still attached. A
                                                // null result leaves everything as it is.
                                                if (result != null && activity != null) {
                                                    activity.finish();
                                                }
                                            }
                                        });
                                        logoutRequest.execute();
                                    }
                                }
                        )
                        .create();
                alertDialog.show();
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // EditProfileActivity
        if (requestCode == 2 && resultCode == 12) {
            // Only the first entity is used. Administrators go to EditEntityActivity with extra
            // "entity", and others go to EntityActivity with extra "mActor", the same keys the
            // entity buttons in onResume use.
            User user = User.getCurrentUser();
            if (user.hasEntities()) {
                ArrayList<Entity> entities = user.getEntities();
                Intent intent;
                if (user.isAdministeredEntity(entities.get(0).getId())) {
                    intent = new Intent(getActivity(), EditEntityActivity.class);
                    intent.putExtra("entity", entities.get(0));
                } else {
                    intent = new Intent(getActivity(), EntityActivity.class);
                    intent.putExtra("mActor", entities.get(0));
                }

                startActivity(intent);
            } else {
                // Without entities, the become-WIP popup is opened on the host, which is cast to
                // MainActivity.
                MainActivity activity = (MainActivity) getActivity();
                activity.openBecomeWipPopup();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        User user = User.getCurrentUser();
        // With no current user, the host is finished and the method returns before any view is
        // filled.
        if (user == null) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
            return;
        }

        nameView.setText(user.toString());
        // The avatar URL gets the display size in pixels as a query parameter. For example, where
        // 150 dp is 300 px, the URL ends in "?size=300". An empty avatar string shows the bundled
        // placeholder instead.
        if (!user.getAvatar().isEmpty()) {
            Picasso.get()
                    .load(user.getAvatar() + "?size=" + AppUtils.dpToPx(avatarView.getContext(), 150))
                    .into(avatarView);
        } else {
            avatarView.setImageResource(R.drawable.no_avatar_wi);
        }
        // setOnClickListener replaces the previous listener, so reattaching on every resume does
        // not stack handlers. The click reads User.getCurrentUser() when it happens, not the user
        // captured here.
        showProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), ProfileActivity.class);
                intent.putExtra("mActor", User.getCurrentUser());
                startActivity(intent);
            }
        });
        modifyProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 2 must match the check in onActivityResult.
                startActivityForResult(new Intent(v.getContext(), EditProfileActivity.class), 2);
            }
        });
        // One value feeds both the formatted text and the bar's progress. The bar's maximum is not
        // set here.
        int completion = user.getCompletionPercent();
        completionView.setText(String.format(getString(R.string.your_profile_complete_pc), completion));
        completionBar.setProgress(completion);


        becomeWipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener may fire after the fragment has detached, so getActivity() is
                // checked before the host is cast to MainActivity.
                final FragmentActivity activity = MyProfileFragment.this.getActivity();
                if (activity != null) {
                    MainActivity mainActivity = (MainActivity) activity;
                    mainActivity.openBecomeWipPopup();
                }
            }
        });

        // This block runs on every onResume() call, so old buttons are removed before new ones are added.
        // Otherwise they would pile up. Without entities, neither visibility is changed here.
        if (user.hasEntities()) {
            becomeWipButton.setVisibility(View.GONE);
            entitiesButtons.setVisibility(View.VISIBLE);
            entitiesButtons.removeAllViews();
            ArrayList<Entity> entities = user.getEntities();
            Context context = entitiesButtons.getContext();
            // One button per entity, in list order. Each button has 12 dp padding on every side
            // and a trailing arrow.
            for (int i = 0; i < entities.size(); i++) {
                final Entity entity = entities.get(i);

                CustomButton btn = new CustomButton(context);
                int pad = AppUtils.dpToPx(context, 12);
                btn.setBackgroundResource(R.color.blue);
                btn.setPadding(pad,pad,pad,pad);
                btn.setDrawableRight(R.drawable.circle_arrow);

                View.OnClickListener listener;
                // Three cases: an administered entity that can be renewed gets a payment button,
                // any other administered entity gets an edit button, and an entity the user does
                // not administer gets a view button. Each listener captures its own final entity.
                if (user.isAdministeredEntity(entity.getId())) {
                    if (entity.getRenewAvailable()) {
                        btn.setText(String.format(getString(R.string.payment_entity), entity.getName()));
                        listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(v.getContext(), PaymentActivity.class);
                                intent.putExtra("entity", entity);
                                startActivity(intent);
                            }
                        };
                    } else {
                        btn.setText(String.format(getString(R.string.complete_entity), entity.getName()));
                        listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(v.getContext(), EditEntityActivity.class);
                                intent.putExtra("entity", entity);
                                startActivity(intent);
                            }
                        };
                    }
                } else {
                    btn.setText(String.format(getString(R.string.show_entity), entity.getName()));
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(v.getContext(), EntityActivity.class);
                            intent.putExtra("mActor", entity);
                            startActivity(intent);
                        }
                    };
                }
                btn.setOnClickListener(listener);
                entitiesButtons.addView(btn);
            }
        }

        // convention popup
        if (user.getConventionChecked()) {
            // hide button
            conventionBtnWrapper.setVisibility(View.GONE);
        } else {
            // The wrapper is shown on every resume until the convention is accepted.
            conventionBtnWrapper.setVisibility(View.VISIBLE);
            // The popup is created at most once per fragment instance and added hidden over
            // profileContent. Later onResume() calls reuse it.
            if (!user.getConventionChecked() && conventionPopup == null) {
                conventionPopup = new ConventionPopup(profileContent.getContext());
                conventionPopup.setVisibility(View.GONE);
                profileContent.addView(conventionPopup, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                // A non-null result marks the convention accepted on the current user and hides
                // the button wrapper. The popup is dismissed whatever the result, and stays
                // attached to profileContent for reuse.
                conventionPopup.setOnConventionChecked(new WebserviceTask.ResultListener() {
                    @Override
                    public void onResult(JSONObject result) {
                        // Reads the current user when the result arrives, not the user from the
                        // enclosing onResume.
                        User user = User.getCurrentUser();
                        if (result != null && user != null) {
                            user.acceptConvention();
                            conventionBtnWrapper.setVisibility(View.GONE);
                        }
                        conventionPopup.dismiss();
                    }
                });
            }

        }
    }

}
