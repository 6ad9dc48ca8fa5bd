package com.raltetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.raltetec.api.GetDataRequest;
import com.raltetec.api.LoginRequest;
import com.facebook.internal.FacebookInitProvider;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.squareup.picasso.PicassoProvider;
import com.raltetec.api.WebserviceTask;
import com.raltetec.app.LoginActivity;
import com.raltetec.app.MainActivity;
import com.raltetec.app.R;
import com.raltetec.app.RalteTec;
import com.raltetec.messagerie.MessengerUtils;
import com.raltetec.model.User;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServers;

/** Test helpers: fresh stub servers, waiting on the app's background work, a seeded user's session, common screen steps. */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Restarts the stub servers, so each test starts from the seed data, after closing the previous
     * test's messenger connection. Creates the manifest's Facebook and Picasso providers, as the phone
     * does when the app starts.
     */
    public static void freshServers() {
        Robolectric.setupContentProvider(FacebookInitProvider.class, app().getPackageName() + ".FacebookInitProvider");
        Robolectric.setupContentProvider(PicassoProvider.class, app().getPackageName() + ".com.squareup.picasso");
        MessengerUtils.disconnect();
        StubServers.stop();
        StubServers.start();
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds; background threads keep running meanwhile. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs one of the app's web service requests and gives its answer. */
    public static JSONObject answer(WebserviceTask request) {
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        request.setResultListener(answer::set);
        request.execute();
        waitUntil("answer to " + request.getClass().getSimpleName(), () -> answer.get() != null);
        return answer.get();
    }

    /** The signed-in user as the server keeps them, through the app's get_data request. */
    public static JSONObject serverUser() {
        return answer(new GetDataRequest(app())).optJSONObject("user");
    }

    /** Logs in through the app's LoginRequest and stores the session as the login screen does. */
    public static User loginAs(String email, String password) {
        HashMap<String, String> values = new HashMap<>();
        values.put("email", email);
        values.put("password", password);
        JSONObject answer = answer(new LoginRequest(app(), values));
        try {
            User.saveSession(app(), answer);
            WebserviceTask.storeCollections(answer);
        } catch (Exception e) {
            throw new AssertionError("login answer " + answer, e);
        }
        assertNotNull(User.getCurrentUser());
        return User.getCurrentUser();
    }

    /** Types the email and password on the login screen and taps its sign-in button. */
    public static void signIn(LoginActivity login, String email, String password) {
        type(login, R.id.input_login, email);
        type(login, R.id.input_password, password);
        button(login, R.string.sign_in).performClick();
    }

    /** Signs in on a new login screen as the user does; gives the screen once it has handed on to home. */
    public static LoginActivity signIn(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        signIn(login, email, password);
        waitUntil("login", login::isFinishing);
        return login;
    }

    /** The home screen (started by the intent, if any), with the tracking prompt already answered. */
    public static ActivityController<MainActivity> home(Intent intent) {
        app().getSharedPreferences("RalteTec", Context.MODE_PRIVATE).edit().putBoolean("geotracking_ask", false).commit();
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    public static ActivityController<MainActivity> home() {
        return home(null);
    }

    /** Home on its profile tab. */
    public static MainActivity profileTab() {
        MainActivity main = home().get();
        main.findViewById(R.id.bot_profile_btn).performClick();
        waitUntil("profile tab", () -> main.findViewById(R.id.show_my_profile_btn) != null);
        return main;
    }

    /** Taps the profile tab's first entity button; gives the intent it started, for the expected screen. */
    public static Intent tapFirstEntity(MainActivity main, Class<? extends Activity> expected) {
        ((ViewGroup) main.findViewById(R.id.entities_btns)).getChildAt(0).performClick();
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    public static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** The button showing this text. */
    public static View button(Activity screen, int text) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(text), View.FIND_VIEWS_WITH_TEXT);
        for (View v : found)
            if (v instanceof Button && ((Button) v).getText().toString().equals(screen.getString(text)))
                return v;
        throw new AssertionError("no button " + screen.getString(text));
    }

    /** Lets a popup's grid lay out its cells, then taps the first view under root with this content description. */
    public static void tapDescribed(View root, String description) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
    }

    /**
     * Taps the screen's Google sign-in button and hands back Google's answer for this account (its
     * token and details; id, expiry and scopes are added).
     */
    public static void googleSignIn(Activity screen, JSONObject account) throws Exception {
        ((ViewGroup) screen.findViewById(R.id.google_sign_in_btn)).getChildAt(0).performClick();
        ShadowActivity.IntentForResult started = Shadows.shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(60, started.requestCode);
        GoogleSignInAccount signedIn = GoogleSignInAccount.zaa(account.put("id", "g").put("obfuscatedIdentifier", "g")
                .put("expirationTime", "9999999999").put("grantedScopes", new JSONArray()).toString());
        Shadows.shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", signedIn).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
    }

    /**
     * Closes the screens a messenger test left open; then, as when another screen of the app comes
     * up, the stop their pause scheduled is called off.
     */
    public static void closeScreens(ActivityController<?>... screens) {
        for (ActivityController<?> screen : screens)
            if (screen != null)
                screen.pause().stop().destroy();
        ((RalteTec) app()).onActivityResumed();
    }

    /** The activity Robolectric started most recently from the given one. */
    public static Class<?> nextStarted(Activity from) {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        return next == null || next.getComponent() == null ? null : classOf(next.getComponent().getClassName());
    }

    private static Class<?> classOf(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
