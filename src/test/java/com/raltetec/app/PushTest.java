/*
 * Covers both directions of push. The first test feeds RemoteMessage objects straight into
 * MyFirebaseMessagingService and reads the notifications it posts through the shadow notification
 * manager. The second installs Play services and the Play Store packages, lets the home screen
 * send the Firebase token, then forces a new token and calls the token-refresh service by hand.
 * Both tests check what reaches the server by reading token_to_save from the "RalteTec"
 * preferences.
 */
package com.raltetec.app;

import static com.raltetec.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.raltetec.TestSupport;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNotificationManager;

/** A push message becomes a notification; the push token reaches the server. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void pushMessageWithContentShowsANotificationLeadingToTheConversation() {
        // The service is created directly, and messages are passed to onMessageReceived without
        // going through Firebase.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        ShadowNotificationManager notifications = Shadows.shadowOf((NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE));
        service.onMessageReceived(new RemoteMessage.Builder("app").addData("title", "RalteTec").build());
        // A message with a title but no content posts nothing.
        assertEquals(0, notifications.size());

        service.onMessageReceived(new RemoteMessage.Builder("app").addData("content", "Bob vous a écrit").addData("title", "RalteTec")
                .addData("data", "{\"conversationId\":\"c7\"}").build());
        service.onMessageReceived(new RemoteMessage.Builder("app").addData("content", "Chloé vous a écrit").addData("title", "RalteTec")
                .addData("data", "{\"conversationId\":\"c8\"}").build());
        // each push leads to its own conversation
        assertEquals("c8", Shadows.shadowOf(RalteTecTest.notification("Chloé vous a écrit").contentIntent).getSavedIntent().getStringExtra("conv_id"));
        // Notifications are found by their text through RalteTecTest.notification, which returns
        // null when none matches.
        Notification notification = RalteTecTest.notification("Bob vous a écrit");
        assertEquals("wf_notif_channel", notification.getChannelId());
        assertEquals("RalteTec", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Bob vous a écrit", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The tap intent opens WelcomeActivity with the conversation id in conv_id and "push" in
        // from.
        Intent tap = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WelcomeActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("c7", tap.getStringExtra("conv_id"));
        assertEquals("push", tap.getStringExtra("from"));
    }

    /** Google Play services and the Play Store as a real device has them: signed with Google's key, up to date. */
    private static void installPlayServices() throws Exception {
        // Reflection reads the first certificate from the static array zzx of class zzh and its
        // bytes through zze.getBytes, so that the installed packages can be signed with it.
        Field certificates = Class.forName("com.google.android.gms.common.zzh").getDeclaredField("zzx");
        certificates.setAccessible(true);
        Method bytes = Class.forName("com.google.android.gms.common.zze").getDeclaredMethod("getBytes");
        bytes.setAccessible(true);
        Signature google = new Signature((byte[]) bytes.invoke(((Object[]) certificates.get(null))[0]));
        // Both packages are installed with that single signature.
        for (String name : new String[] {"com.google.android.gms", "com.android.vending"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            // The version code is set to GOOGLE_PLAY_SERVICES_VERSION_CODE, so the installed
            // packages count as up to date.
            info.versionCode = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
            info.signatures = new Signature[] {google};
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            Shadows.shadowOf(TestSupport.app().getPackageManager()).installPackage(info);
        }
    }

    @Test
    public void homeScreenSendsThePushTokenAndARefreshedTokenIsSentAgain() throws Exception {
        // Play services must be installed before the servers, the login and the home screen are
        // set up.
        installPlayServices();
        TestSupport.freshServers();
        TestSupport.loginAs("alice@example.com", "alice1234");
        SharedPreferences prefs = TestSupport.app().getSharedPreferences("RalteTec", Context.MODE_PRIVATE);
        TestSupport.home();
        String token = FirebaseInstanceId.getInstance().getToken();
        // Home sends the token asynchronously; token_to_save holds it once accepted, so the test
        // waits until it equals the current Firebase token.
        waitUntil("token accepted", () -> token.equals(prefs.getString("token_to_save", "")));

        // Deleting the instance id makes Firebase issue a new token; onTokenRefresh is then
        // invoked by hand rather than by the library.
        FirebaseInstanceId.getInstance().deleteInstanceId();
        Robolectric.setupService(MyFirebaseInstanceIDService.class).onTokenRefresh();
        // No wait is used here, so the refreshed token must already be stored when onTokenRefresh
        // returns.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), prefs.getString("token_to_save", ""));
    }
}
