package com.raltetec;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.raltetec.api.LoginRequest;
import com.facebook.internal.FacebookInitProvider;
import com.raltetec.api.WebserviceTask;
import com.raltetec.messagerie.MessengerUtils;
import com.raltetec.model.User;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stubserver.StubServers;

/** Test helpers: fresh stub servers, waiting on the app's background work, a seeded user's session. */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Restarts the stub servers, so each test starts from the seed data, after closing the previous
     * test's messenger connection. Creates the manifest's Facebook init provider, as the phone does
     * when the app starts.
     */
    public static void freshServers() {
        Robolectric.setupContentProvider(FacebookInitProvider.class, app().getPackageName() + ".FacebookInitProvider");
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

    /** Logs in through the app's LoginRequest and stores the session as the login screen does. */
    public static User loginAs(String email, String password) {
        HashMap<String, String> values = new HashMap<>();
        values.put("email", email);
        values.put("password", password);
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        LoginRequest request = new LoginRequest(app(), values);
        request.setResultListener(answer::set);
        request.execute();
        waitUntil("login", () -> answer.get() != null);
        try {
            User.saveSession(app(), answer.get());
            WebserviceTask.storeCollections(answer.get());
        } catch (Exception e) {
            throw new AssertionError("login answer " + answer.get(), e);
        }
        assertNotNull(User.getCurrentUser());
        return User.getCurrentUser();
    }

    /** The activity Robolectric started most recently from the given one. */
    public static Class<?> nextStarted(Activity from) {
        android.content.Intent next = Shadows.shadowOf(from).getNextStartedActivity();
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
