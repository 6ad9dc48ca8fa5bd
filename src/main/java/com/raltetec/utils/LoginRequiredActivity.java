package com.raltetec.utils;

import android.annotation.SuppressLint;
import android.content.Intent;

import com.raltetec.app.LoginActivity;
import com.raltetec.app.RalteTec;
import com.raltetec.model.User;

/**
 * Base for screens that need a logged-in user. Each resume checks login, and pause and resume are
 * reported to the application.
 */
public abstract class LoginRequiredActivity extends android.support.v7.app.AppCompatActivity {

    @Override
    protected void onPause() {
        super.onPause();
        ((RalteTec) getApplication()).onActivityPaused();
    }

    @Override
    @SuppressLint("NewApi")
    protected void onResume() {
        super.onResume();

        RalteTec app = (RalteTec) getApplication();

        // A logged-out user gets this screen closed and the login screen opened, unless visitors
        // may see it. The application is still told about the resume.
        if (!User.isLoggedIn() && !isOpenToVisitors()) {
            finish();
            startActivity(new Intent(this, LoginActivity.class));
        }

        app.onActivityResumed();
    }

    /** Whether a visitor, with nobody logged in, may see this screen. */
    protected boolean isOpenToVisitors() {
        return false;
    }
}
