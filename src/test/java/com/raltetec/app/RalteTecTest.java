/*
 * Tests message notifications and the messenger lifecycle with Alice logged in and Bob, and
 * sometimes Chloé, connected as messenger peers. setUp clears the static screen state and stops
 * the shared MessengerClient singleton before logging in, so each test starts disconnected and
 * waits for a fresh connection. Peers send requests over the messenger, and the test watches the
 * shadow notification manager through the package-visible notification helper, which PushTest also
 * uses.
 */
package com.raltetec.app;

import static com.raltetec.TestSupport.waitUntil;
import static net.velvitro.instantmessage.MessengerClientTest.ALICE;
import static net.velvitro.instantmessage.MessengerClientTest.BOB;
import static net.velvitro.instantmessage.MessengerClientTest.CHLOE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.raltetec.TestSupport;
import com.raltetec.messagerie.ConversationActivity;

import java.util.List;
import java.util.Map;

import net.velvitro.instantmessage.MessengerClient;
import net.velvitro.instantmessage.MessengerClientTest.Peer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** A new message shows a notification; the messenger stops while the app is paused and restarts on resume. */
@RunWith(RobolectricTestRunner.class)
public class RalteTecTest {
    /**
     * The client is a singleton shared by every test in the process, which is why setUp stops it.
     */
    private final MessengerClient client = MessengerClient.getInstance();
    private Peer bob, chloe;
    private ActivityController<MainActivity> home;

    @Before
    public void setUp() throws Exception {
        // a fresh process: no conversation or messages list left on screen by an earlier test
        ConversationActivity.conversationId = "";
        // No messages fragment is treated as on screen, so incoming messages produce
        // notifications.
        MessagesFragment.currentFragment = null;
        // The client is stopped so that it reconnects as Alice after the login below.
        client.stop();
        TestSupport.freshServers();
        // Bob's peer connects before Alice logs in; it is closed in tearDown.
        bob = new Peer(BOB);
        TestSupport.loginAs("alice@example.com", "alice1234");
        waitUntil("messenger", client::isConnected);
    }

    @After
    public void tearDown() {
        TestSupport.closeScreens(home);
        bob.close();
        // Chloé is created only by the first test, so she may be null here.
        if (chloe != null)
            chloe.close();
    }

    /** The notification showing this text, or null. */
    static Notification notification(String text) {
        // Scans every posted notification. String.valueOf turns a missing text into a string
        // rather than null, so a notification without EXTRA_TEXT is skipped instead of matched.
        for (Notification shown : Shadows.shadowOf((NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            if (text.equals(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT))))
                return shown;
        return null;
    }

    @Test
    public void newMessageNotifiesAndTheTapOpensTheConversationWhereNoMoreNotificationsCome() throws Exception {
        // Bob opens a conversation with Alice; its id is taken from the conversation map in the
        // reply.
        String id = (String) ((Map<?, ?>) bob.request("ConversationNew", "targetUsers", List.of(ALICE)).get("conversation")).get("_id");
        bob.request("MessageNew", "conversationId", id, "textMessage", "Coucou");
        waitUntil("notification", () -> notification("Coucou") != null);
        Notification notification = notification("Coucou");
        // Message notifications use their own channel, while the push notifications in PushTest
        // use another.
        assertEquals("wf_notif_channel_msg", notification.getChannelId());
        assertEquals("Bob D.", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Chloé writes too, in her own conversation: each notification leads to its own
        chloe = new Peer(CHLOE);
        String chloeId = (String) ((Map<?, ?>) chloe.request("ConversationNew", "targetUsers", List.of(ALICE)).get("conversation")).get("_id");
        chloe.request("MessageNew", "conversationId", chloeId, "textMessage", "Salut");
        waitUntil("second notification", () -> notification("Salut") != null);
        // Chloé's notification carries her own conversation id, not Bob's.
        assertEquals(chloeId, Shadows.shadowOf(notification("Salut").contentIntent).getSavedIntent().getStringExtra("conv_id"));

        Intent tap = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
        // Home is started with the notification's saved intent, as a tap would start it.
        home = TestSupport.home(tap);
        MainActivity main = home.get();
        // Home starts the conversation asynchronously after reading conv_id from the intent.
        waitUntil("conversation opened", () -> Shadows.shadowOf(main).peekNextStartedActivity() != null);
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id, next.getStringExtra("conversation"));

        // the messages tab is on screen: a new message updates it and notifies nothing
        bob.request("MessageNew", "conversationId", id, "textMessage", "Tu es là ?");
        RecyclerView list = main.findViewById(R.id.messages_list);
        waitUntil("row updated", () -> {
            for (int i = 0; i < list.getChildCount(); i++)
                if ("Tu es là ?".equals(((TextView) list.getChildAt(i).findViewById(R.id.msg_txt)).getText().toString()))
                    return true;
            return false;
        });
        // With the messages list showing, the new message updates its row and posts no
        // notification.
        assertNull(notification("Tu es là ?"));
    }

    @Test
    public void pauseStopsTheMessengerAfterASecondAndResumeRestartsIt() throws Exception {
        home = TestSupport.home();
        // A pause followed at once by a resume must not leave the messenger stopped; the 1500 ms
        // sleep outlasts the one-second delay in the test's name.
        home.pause().resume();
        Thread.sleep(1500);
        assertTrue(client.isConnected());

        home.pause();
        // A pause that is not followed by a resume disconnects the client.
        waitUntil("messenger stopped", () -> !client.isConnected());
        home.resume();
        waitUntil("messenger restarted", client::isConnected);
    }
}
