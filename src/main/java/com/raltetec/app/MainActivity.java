/*
 * Hosts the signed-in main screen: a content area whose fragment is replaced by four bottom
 * buttons (home map, messages, profile, menu), a status popup for the WI, WIP, WO and OFF states,
 * and a popup to create or join an entity. onCreate either finishes when logged out, sends the
 * user to the tracking prompt, or builds the views and then acts on the intent extras. Each tab
 * method resets the bottom icons, replaces the fragment and moves the tab indicator. Each status
 * setter changes the stored status and the view only after a non-null server result.
 */
package com.raltetec.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.raltetec.api.SetStatusRequest;
import com.raltetec.api.WebserviceTask;
import com.raltetec.createentity.CreateEntityActivity;
import com.raltetec.model.Entity;
import com.raltetec.model.User;
import com.raltetec.signupin.SignupProfileActivity;
import com.raltetec.utils.CustomButton;
import com.raltetec.utils.LoginRequiredActivity;
import com.raltetec.utils.SharedPrefs;
import com.raltetec.utils.SlidingPopup;
import com.raltetec.utils.LocationTracker;
import com.raltetec.utils.TabIndicator;

import org.json.JSONObject;

public class MainActivity extends LoginRequiredActivity {
    private CustomButton homeButton,
            messagesButton,
            profileButton,
            helpButton;
    private TextView toolbarTitle, notifBadge;
    private android.support.v4.app.FragmentManager fragmentManager;

    /**
     * Replaced by each setHome call and read by the toggle, search, filter and map-location paths,
     * which check it for null.
     */
    private MapHomeFragment homeFragment;

    private TabIndicator tabIndicator;
    private SlidingPopup statusPopup,
            becomeWipPopup;
    private Button statusIcon;
    private AppCompatImageView searchButton,
            toggleButton,
            wiCircle,
            woCircle,
            wipCircle,
            offCircle;
    private View statusPopupView;

    private User user;
    /**
     * True when opened from signup; it skips the complete-profile prompt and opens the status
     * popup once, then is cleared.
     */
    private boolean fromSignup = false;

    /**
     * Finishes this screen and opens the profile form with a "from_main" flag.
     */
    public void completeProfile(View view) {
        finish();
        Intent i = new Intent(this, SignupProfileActivity.class);
        i.putExtra("from_main", true);

        startActivity(i);
    }

    /**
     * Shows the number of the user's pending actions, for example "3", and hides the badge when
     * there are none.
     */
    private void updateNotificationBadge() {
        int count = user.getActions().size();

        if (count == 0) notifBadge.setVisibility(View.GONE);
        else {
            notifBadge.setVisibility(View.VISIBLE);
            notifBadge.setText("" + count);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateNotificationBadge();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check if the user is still logged in and treat the intent's extras
        if (!User.isLoggedIn()) finish();
        else {
            Bundle extras = getIntent().getExtras();

            if (extras != null)
                fromSignup = extras.getBoolean("from_signup", false);

            this.user = User.getCurrentUser();

            // Prompt to activate tracking permission if not yet done
            if (!SharedPrefs.isTrackingAsked(this)) {
                // The "from_signup" flag is passed on, so the tracking prompt still knows the user
                // just registered.
                Intent i = new Intent(this, AskTrackingActivity.class);

                if (fromSignup)
                    i.putExtra("from_signup", true);

                startActivity(i);
                // This activity finishes here without building its layout.
                finish();
            } else {
                // Activate location tracking
                LocationTracker.getInstance(getApplication());

                setContentView(R.layout.activity_main);

                // Prompt to complete the profile if fields are missing, the user didn't just register
                // and this is not the first execution of the profile page
                if (!fromSignup) {
                    SharedPreferences preferences = getSharedPreferences("RalteTec", MODE_PRIVATE);
                    // The "profile_edit" flag is only set once the profile reaches 100%, so an
                    // incomplete profile is prompted on every launch that isn't from signup.
                    if (!preferences.getBoolean("profile_edit", false)) {
                        if (user.getCompletionPercent() < 100) {
                            final View popup = findViewById(R.id.complete_profile_popup);
                            popup.setVisibility(View.VISIBLE);
                            popup.setOnTouchListener(new View.OnTouchListener() {
                                // Empty listener to prevent clicks going through
                                @SuppressLint("ClickableViewAccessibility")
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    // Returning true consumes every touch, so the views under the
                                    // overlay can't be reached until skipProfile hides it.
                                    return true;
                                }
                            });
                        } else {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean("profile_edit", true);
                            editor.apply();
                        }
                    }
                }

                // Retrieve views
                toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
                fragmentManager = getSupportFragmentManager();

                tabIndicator = (TabIndicator) findViewById(R.id.tabs_indicator);

                toggleButton = (AppCompatImageView) findViewById(R.id.toogle_btn);
                toggleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (homeFragment != null)
                            homeFragment.toggleView((AppCompatImageView)v);
                    }
                });

                searchButton = (AppCompatImageView) findViewById(R.id.search_btn);
                searchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (homeFragment == null) return;

                        Intent i = new Intent(MainActivity.this, SearchActivity.class);
                        if (homeFragment.getFilterIntent() != null)
                            i.putExtras(homeFragment.getFilterIntent());
                        i.putExtra("tab", homeFragment.getCurrentTab());

                        // Request code 4 is the one onActivityResult checks to apply the returned
                        // filter.
                        startActivityForResult(i, 4);
                    }
                });

                homeButton = (CustomButton) findViewById(R.id.bot_home_btn);
                messagesButton = (CustomButton) findViewById(R.id.bot_messages_btn);
                profileButton = (CustomButton) findViewById(R.id.bot_profile_btn);
                notifBadge = (TextView)findViewById(R.id.profile_notif);

                helpButton = (CustomButton) findViewById(R.id.bot_help_btn);

                // Set button listeners
                homeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setHome(v);
                    }
                });
                messagesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setMessages(v);
                    }
                });
                profileButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setMyProfile(v);
                    }
                });
                helpButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setHelp(v);
                    }
                });

                // Set home screen
                setHome(homeButton);

                // Prepare status popup
                statusIcon = (Button)findViewById(R.id.top_status_icon);
                statusPopupView = findViewById(R.id.status_popup);
                statusPopup = new SlidingPopup(statusPopupView, findViewById(R.id.status_popup_content));

                AppCompatImageButton statusPopupCloseBtn = (AppCompatImageButton)findViewById(R.id.status_popup_close_btn);
                statusPopupCloseBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        statusPopup.close();
                    }
                });

                // Display buttons to become a WIP/join WIP or set status to WIP according to whether or not
                // the user belongs to any WIP
                View becomeAWip = findViewById(R.id.status_popup_become_wip_btn),
                        wipStatus = findViewById(R.id.status_wip_btn_wrapper);

                // Users who belong to an entity see the WIP status choice; others see a button
                // that swaps the status popup for the become-a-WIP popup.
                if (user.hasEntities()) {
                    becomeAWip.setVisibility(View.GONE);
                    wipStatus.setVisibility(View.VISIBLE);
                } else {
                    becomeAWip.setVisibility(View.VISIBLE);
                    wipStatus.setVisibility(View.GONE);

                    becomeAWip.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openBecomeWipPopup();
                            statusPopupView.setVisibility(View.GONE);
                        }
                    });
                }

                // Prepare circles
                wiCircle = (AppCompatImageView)findViewById(R.id.status_wi_circle);
                woCircle = (AppCompatImageView)findViewById(R.id.status_wo_circle);
                wipCircle = (AppCompatImageView)findViewById(R.id.status_wip_circle);
                offCircle = (AppCompatImageView)findViewById(R.id.status_off_circle);

                String status = user.getStatus();
                // Any status other than "WI", "WIP" or "WO", including "OFF", falls to the default
                // and shows as off.
                switch(status) {
                    case "WI":
                        showStatusWi();
                        break;
                    case "WIP":
                        showStatusWip();
                        break;
                    case "WO":
                        showStatusWo();
                        break;
                    default:
                        showStatusOff();
                }

                // Prepare Become a WIP popup
                View becomeWipPopupView = findViewById(R.id.become_a_wip_popup);
                becomeWipPopup = new SlidingPopup(becomeWipPopupView, findViewById(R.id.become_a_wip_popup_content));

                Button createWipBtn = (Button)becomeWipPopupView.findViewById(R.id.create_wip_btn),
                        joinWipBtn = (Button)becomeWipPopupView.findViewById(R.id.join_wip_btn);

                createWipBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(v.getContext(), CreateEntityActivity.class));
                        becomeWipPopup.close();
                    }
                });

                joinWipBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(v.getContext(), JoinEntityActivity.class));
                        becomeWipPopup.close();
                    }
                });

                if (fromSignup) {
                    // Called with null because openStatusPopup ignores its view argument.
                    openStatusPopup(null);
                    fromSignup = false;
                }

                MyFirebaseInstanceIDService.checkTokenToSend(this);

                if (extras != null) {
                    // A "map_ett" extra switches the toggle icon to the list image and centres the
                    // map on that entity's position.
                    if (extras.containsKey("map_ett")) {
                        if (homeFragment == null)
                            setHome(null);

                        // The extra must hold a Serializable Entity, since it is cast without a
                        // check.
                        Entity entity = (Entity)extras.getSerializable("map_ett");

                        toggleButton.setImageResource(R.drawable.list_btn);
                        homeFragment.showLocation(entity.getLatLng());
                    } else if (extras.containsKey("conv_id")) {
                        MessagesFragment fragment = MessagesFragment.newInstance();
                        // The whole extras bundle, including "conv_id", becomes the messages
                        // fragment's arguments.
                        fragment.setArguments(extras);
                        showMessagesFragment(fragment);
                    } else {
                        // Defaults to an empty string, so only an explicit "push" value opens the
                        // notifications center.
                        String sender = extras.getString("from", "");

                        if (sender != null && sender.equals("push"))
                            startActivity(new Intent(this, NotificationsCenterActivity.class));
                    }
                }
            }
        }
    }

    public void openStatusPopup(View v) {
        statusPopup.open();
    }

    public void openBecomeWipPopup() {
        becomeWipPopup.open();
    }

    /**
     * Used both by the messages button and by the "conv_id" launch path, so the highlight, title
     * and tab position stay the same either way.
     */
    private void showMessagesFragment(MessagesFragment fragment) {
        fragmentManager.beginTransaction()
            .replace(R.id.content, fragment)
            .commit();

        resetBottomMenuIcons();
        messagesButton.setDrawableTop(R.drawable.bot_menu_msg_selected);
        toolbarTitle.setText(R.string.messages);
        toggleButton.setVisibility(View.GONE);
        searchButton.setVisibility(View.GONE);

        // Tab indexes run 0 home, 1 messages, 2 profile, 3 menu, and onBackPressed relies on 0 for
        // home.
        tabIndicator.setTab(1);
    }

    public void setMessages(View view) {
        showMessagesFragment(MessagesFragment.newInstance());
    }

    public void setHome(View view) {
        resetBottomMenuIcons();

        // A null view, as on the map_ett path, leaves every bottom icon unselected.
        if (view != null)
            ((CustomButton)view).setDrawableTop(R.drawable.bot_menu_logo_selected);

        toolbarTitle.setText(R.string.around_you);

        // A new fragment is created on each call, so the map screen starts over instead of being
        // reused.
        homeFragment = MapHomeFragment.newInstance();
        fragmentManager.beginTransaction()
                .replace(R.id.content, homeFragment)
                .commit();

        tabIndicator.setTab(0);

        toggleButton.setVisibility(View.VISIBLE);
        searchButton.setVisibility(View.VISIBLE);
    }

    public void setMyProfile(View view) {
        resetBottomMenuIcons();
        ((CustomButton)view).setDrawableTop(R.drawable.bot_menu_profile_selected);
        toolbarTitle.setText(R.string.manage_profile);

        toggleButton.setVisibility(View.GONE);
        searchButton.setVisibility(View.GONE);

        MyProfileFragment fragment = MyProfileFragment.newInstance();
        fragmentManager.beginTransaction()
                .replace(R.id.content, fragment)
                .commit();

        tabIndicator.setTab(2);
    }

    public void setHelp(View view) {
        resetBottomMenuIcons();
        ((CustomButton)view).setDrawableTop(R.drawable.bot_menu_help_selected);
        toolbarTitle.setText(R.string.menu);

        toggleButton.setVisibility(View.GONE);
        searchButton.setVisibility(View.GONE);

        MenuFragment fragment = MenuFragment.newInstance();
        fragmentManager.beginTransaction()
                .replace(R.id.content, fragment)
                .commit();

        tabIndicator.setTab(3);
    }

    private void resetBottomMenuIcons() {
        homeButton.setDrawableTop(R.drawable.bot_menu_logo);
        messagesButton.setDrawableTop(R.drawable.bot_menu_msg);
        profileButton.setDrawableTop(R.drawable.bot_menu_profile);
        helpButton.setDrawableTop(R.drawable.bot_menu_help);
    }

    /**
     * Closes the status popup, then shows the WI label, the orange icon and only the WI circle.
     */
    private void showStatusWi() {
        statusPopup.close();

        hideStatusCircles();

        statusIcon.setText(R.string.wi);
        statusIcon.setBackgroundResource(R.drawable.orange_circle_bg);

        wiCircle.setVisibility(View.VISIBLE);
    }

    public void setStatusWi(View view) {
        SetStatusRequest request = new SetStatusRequest(this, "WI");
        request.setResultListener(new WebserviceTask.ResultListener() {
            @Override
            public void onResult(JSONObject result) {
                // A null result leaves the stored status and the view unchanged.
                if (result == null) return;

                User.setStatus(MainActivity.this, "WI");
                showStatusWi();
            }
        });
        request.execute();
    }

    private void hideStatusCircles() {
        wiCircle.setVisibility(View.GONE);
        woCircle.setVisibility(View.GONE);
        wipCircle.setVisibility(View.GONE);
        offCircle.setVisibility(View.GONE);
    }

    public void showStatusWip() {
        hideStatusCircles();

        // Without entities, only the WIP circle is shown; the top icon keeps its previous label
        // and color.
        if (user.hasEntities()) {
            statusIcon.setText(R.string.wip);
            statusIcon.setBackgroundResource(R.drawable.blue_circle_bg);
        }
        wipCircle.setVisibility(View.VISIBLE);

        statusPopup.close();
    }

    public void setStatusWip(View view) {
        // Users without entities never reach the server; the choice only updates the view locally.
        if (user.hasEntities()) {
            SetStatusRequest request = new SetStatusRequest(this, "WIP");
            request.setResultListener(new WebserviceTask.ResultListener() {
                @Override
                public void onResult(JSONObject result) {
                    if (result == null) return;

                    User.setStatus(MainActivity.this, "WIP");
                    showStatusWip();
                }
            });
            request.execute();
        } else showStatusWip();
    }

    public void showStatusWo() {
        hideStatusCircles();

        statusIcon.setText(R.string.wo);
        statusIcon.setBackgroundResource(R.drawable.red_circle_bg);
        woCircle.setVisibility(View.VISIBLE);

        statusPopup.close();
    }

    public void setStatusWo(View view) {
        SetStatusRequest request = new SetStatusRequest(this, "WO");
        request.setResultListener(new WebserviceTask.ResultListener() {
            @Override
            public void onResult(JSONObject result) {
                if (result == null) return;

                User.setStatus(MainActivity.this, "WO");
                showStatusWo();
            }
        });
        request.execute();
    }

    public void showStatusOff() {
        hideStatusCircles();

        statusIcon.setText(R.string.off);
        statusIcon.setBackgroundResource(R.drawable.gray_circle_bg);
        offCircle.setVisibility(View.VISIBLE);

        statusPopup.close();
    }

    public void setStatusOff(View view) {
        SetStatusRequest request = new SetStatusRequest(this, "OFF");
        request.setResultListener(new WebserviceTask.ResultListener() {
            @Override
            public void onResult(JSONObject result) {
                if (result == null) return;

                User.setStatus(MainActivity.this, "OFF");
                showStatusOff();
            }
        });
        request.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 50 always goes back to the home tab, whatever the result code.
        if (requestCode == 50)
            setHome(homeButton);
        else if (requestCode == 4 && resultCode == 42) {
            if (homeFragment != null)
                homeFragment.applyFilter(data);
        }
    }

    public void skipProfile(View view) {
        findViewById(R.id.complete_profile_popup).setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back closes the status popup first, then the become-a-WIP popup, then returns to home
        // from another tab, and only leaves the activity from home.
        if (statusPopup.isOpen()) statusPopup.close();
        else if (becomeWipPopup.isOpen()) becomeWipPopup.close();
        else if (tabIndicator.getTabSelected() != 0)
            setHome(homeButton);
        else super.onBackPressed();
    }

}
