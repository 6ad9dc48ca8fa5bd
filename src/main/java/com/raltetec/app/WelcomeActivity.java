/*
 * Entry screen showing a tutorial pager with sign-up and sign-in buttons, each of which opens its
 * screen and finishes this one. When User.restoreSession reports a stored session, the screen is
 * hidden while GetDataRequest checks that session. A response that holds "user" opens MainActivity
 * with this activity's extras and finishes this one. Any other response, or a network or parse
 * error, shows the screen again so the user can sign up or sign in.
 */
package com.raltetec.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.raltetec.api.GetDataRequest;
import com.raltetec.api.WebserviceTask;
import com.raltetec.model.User;
import com.raltetec.signupin.SignupActivity;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONObject;

/**
 * Splash/Welcome activity
 */
public class WelcomeActivity extends AppCompatActivity {

    /**
     * Assigned only when a session was restored, and the request listeners, which use it, exist
     * only in that case.
     */
    private View welcomeRoot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean restored = User.restoreSession(this);

        setContentView(R.layout.activity_welcome);
        findViewById(R.id.sign_up_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(WelcomeActivity.this, SignupActivity.class);
                startActivity(intent);
                finish();
            }
        });
        findViewById(R.id.sign_in_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WelcomeActivity.this.startActivity(new Intent(WelcomeActivity.this, LoginActivity.class));
                WelcomeActivity.this.finish();
            }
        });
        ViewPager tuto = findViewById(R.id.tuto);
        tuto.setAdapter(new TutorialPagerAdapter(this));
        CircleIndicator indicator = findViewById(R.id.indicator);
        indicator.setViewPager(tuto);

        if (restored == true) {
            // Checking stored token is valid
            welcomeRoot = findViewById(R.id.welcome_root);
            // An invisible root takes no touches, so the already wired buttons cannot be tapped
            // while the session is being checked.
            welcomeRoot.setVisibility(View.INVISIBLE);

            GetDataRequest wws = new GetDataRequest(this);
            wws.setResultListener(new WebserviceTask.ResultListener() {
                @Override
                public void onResult(JSONObject res) {
                    if (res != null && res.has("user")) {
                        Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                        Bundle bundle = WelcomeActivity.this.getIntent().getExtras();
                        if (bundle != null) {
                            // Launch extras are passed on unchanged to MainActivity.
                            intent.putExtras(bundle);
                        }
                        WelcomeActivity.this.startActivity(intent);
                        WelcomeActivity.this.finish();
                    } else {
                        // A response without "user" means the stored session was not accepted, so
                        // the sign-up and sign-in choices are shown.
                        welcomeRoot.setVisibility(View.VISIBLE);
                    }
                }
            });
            wws.setErrorListener(new WebserviceTask.ErrorListener() {
                @Override
                public void onNetworkError() {
                    // A network failure is handled like a rejected session, so the user is not
                    // left on a blank screen.
                    welcomeRoot.setVisibility(View.VISIBLE);
                }

                @Override
                public void onParseError() {
                    welcomeRoot.setVisibility(View.VISIBLE);
                }
            });
            wws.execute();
        }
    }
}
