/*
 * Asks a signed-in user to allow location tracking. Declining logs the user out and closes the
 * screen once the logout succeeds. Accepting requests location permission; once fine or coarse
 * access is held, it starts the location tracker, enables tracking and moves on to MainActivity,
 * passing along any from_signup flag it received.
 */
package com.raltetec.app;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;

import com.raltetec.api.LogoutRequest;
import com.raltetec.api.WebserviceTask;
import com.raltetec.utils.LocationTracker;
import com.raltetec.utils.LoginRequiredActivity;
import com.raltetec.utils.SharedPrefs;

import org.json.JSONObject;

public class AskTrackingActivity extends LoginRequiredActivity {
    private boolean fromSignup = false;

    private void requestLocationPermission() {
        // If permission is already held, the flow moves on at once and no dialog is shown.
        if (proceedIfGranted())
            return;

        // The request code 8 is not checked when the answer arrives; onRequestPermissionsResult
        // simply checks the permissions again.
        ActivityCompat.requestPermissions(this, new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        }, 8);
    }

    private boolean proceedIfGranted() {
        // Either fine or coarse location is enough; false is returned only when both are missing.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return false;

        LocationTracker.getInstance(this.getApplication());
        SharedPrefs.setLocationTracking(this, true);
        SharedPrefs.setTrackingInterval(getApplicationContext(), 30);
        Intent intent = new Intent(this, MainActivity.class);
        if(fromSignup)
            intent.putExtra("from_signup", true);

        startActivity(intent);
        // finish() takes this screen off the back stack, so going back from MainActivity does not
        // return here.
        finish();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ask_tracking);

        SharedPreferences settings = getSharedPreferences("RalteTec", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Sets geotracking_ask to false each time the screen opens, before the user has chosen
        // anything.
        editor.putBoolean("geotracking_ask", false);
        editor.apply();

        final Button cancelButton = (Button) findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The logout uses the application context, so it and its welcome-screen launch do
                // not depend on this activity; a failed logout leaves the screen open.
                LogoutRequest request = new LogoutRequest(view.getContext().getApplicationContext());
                request.setResultListener(new WebserviceTask.ResultListener() {
                    @Override
                    public void onResult(JSONObject result) {
                        if(result != null)
                            AskTrackingActivity.this.finish();
                    }
                });
                request.execute();
            }
        });
        final Button okButton = (Button) findViewById(R.id.ok_btn);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestLocationPermission();
            }
        });

        Bundle extras = getIntent().getExtras();
        if(extras != null)
            fromSignup = extras.getBoolean("from_signup", false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If permission is denied, the user stays on this screen, where the ok button can ask
        // again.
        proceedIfGranted();
    }
}
