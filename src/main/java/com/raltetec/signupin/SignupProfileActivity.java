/*
 * Runs profile completion after signup as a pager fed by SignupProfilePagerAdapter. Moving off
 * page 0 requires the adapter's validate(), and a failure snaps back to page 0. The validate menu
 * item is shown only on page 2. It calls onFinished, which saves the pages and sends languages and
 * hobbies with UpdateProfileRequest. A reply with user and token sets profile_edit to true, saves
 * the session and shows the convention popup, and checking or dismissing that popup opens
 * MainActivity. A user who is not logged in sees the activity finish at once.
 */
package com.raltetec.signupin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;

import com.raltetec.api.UpdateProfileRequest;
import com.raltetec.api.WebserviceTask;
import com.raltetec.app.MainActivity;
import com.raltetec.app.R;
import com.raltetec.model.User;
import com.raltetec.utils.ConventionPopup;
import com.raltetec.utils.PagerActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupProfileActivity extends PagerActivity {
    /**
     * Read from the "from_main" extra. When true, openMainActivity leaves out the from_signup
     * flag.
     */
    private boolean fromMainFlow = false;

    private MenuItem validateMenuItem;
    private SignupProfilePagerAdapter pagerAdapter;
    private ConventionPopup conventionPopup;

    private ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Without a session the activity finishes right away, and no adapter or listeners are set
        // up.
        if (!User.isLoggedIn()) {
            // The platform requires super.onCreate, which looks up this layout's views.
            setContentView(R.layout.activity_signup_profile);
            super.onCreate(savedInstanceState);
            finish();
            return ;
        }
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            fromMainFlow = extras.getBoolean("from_main");
        }
        User currentUser = User.getCurrentUser();

        setContentView(R.layout.activity_signup_profile);
        super.onCreate(savedInstanceState);

        conventionPopup = (ConventionPopup) findViewById(R.id.popup);

        // The adapter receives whether the current user's email is empty.
        pagerAdapter = new SignupProfilePagerAdapter(currentUser.getEmail().isEmpty());
        // pager is inherited from PagerActivity and is used only after super.onCreate has run.
        pager.setAdapter(pagerAdapter);

        setupIndicator();
        
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // Null until onCreateOptionsMenu has run.
                if (validateMenuItem != null) {
                    validateMenuItem.setVisible(position == 2);
                }
                // Change title :
                if (position == 0)
                    setTitle(getString(R.string.title_activity_signup_profile));
                else {
                    // Any page other than 0 needs validate(). A failure animates back to page 0,
                    // which calls this listener again and resets the title.
                    if (pagerAdapter.validate()) {
                        setTitle(getString(R.string.title_activity_signup_profile_bis));
                    } else {
                        pager.setCurrentItem(0, true);
                    }
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_profile, menu);
        validateMenuItem = menu.findItem(R.id.menu_validate);
        // Hidden until onPageSelected reports page 2.
        validateMenuItem.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_validate:
            onFinished();
            return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onFinished() {
        // When saveAll returns false, nothing is sent and the user stays on the pager.
        if (pagerAdapter.saveAll()) {
            ArrayList<Integer> langsList = pagerAdapter.getLangIds();
            ArrayList<Integer> hobbiesList = pagerAdapter.getHobbyIds();
            UpdateProfileRequest updateProfileRequest = new UpdateProfileRequest(this, pagerAdapter.getUser(), langsList, hobbiesList,
                    null, false, null);
            updateProfileRequest.setResultListener(new WebserviceTask.ResultListener() {
                @Override
                public void onResult(JSONObject result) {
                    // A null reply, or one missing user or token, is ignored and the screen stays
                    // as it is.
                    if (result != null && result.has("user") && result.has("token")) {
                        try {
                            SharedPreferences sharedPref = getSharedPreferences("RalteTec", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putBoolean("profile_edit", true);
                            editor.apply();
                            User.saveSession(SignupProfileActivity.this, result);

                            // The popup is shown before its callbacks are attached. Both callbacks
                            // lead to openMainActivity.
                            conventionPopup.show(SignupProfileActivity.this);

                            conventionPopup.setOnConventionChecked(new WebserviceTask.ResultListener() {
                                @Override
                                public void onResult(JSONObject result) {
                                    openMainActivity();
                                }
                            });

                            conventionPopup.setOnDismiss(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    openMainActivity();
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            updateProfileRequest.execute();
        }
    }

	@Override
    public void onBackAtStart() {
	    new AlertDialog.Builder(this, R.style.AppTheme_DialogTheme)
        .setTitle(getString(R.string.confirmation))
        .setMessage(getString(R.string.signup_profile_cancel_confirmation))
        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        })
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(SignupProfileActivity.this, MainActivity.class);
                intent.putExtra("from_signup", true);
            	startActivity(intent);
            	finish();
            }
        })
        .create().show();
    }

	/**
	 * Adds from_signup only when the screen was not opened with from_main, then finishes so Back
	 * does not return here.
	 */
	private void openMainActivity() {
        Intent intent = new Intent(SignupProfileActivity.this, MainActivity.class);
        if (!fromMainFlow) {
            intent.putExtra("from_signup", true);
        }
        startActivity(intent);
        finish();
    }
}
