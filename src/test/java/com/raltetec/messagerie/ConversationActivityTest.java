/*
 * Tests the conversation screen against the messenger stub, with a plain WebSocket Peer logged in
 * as the other user. Setup stops the shared messenger client and resets the stub servers, so no
 * connection or state carries over between tests. Teardown closes whichever screens were opened,
 * then the Peer. The screen tests reach a conversation either from a profile or from the messages
 * tab. They check what the Peer receives (a new conversation, messages, read marks, writing and
 * idle) and what the screen shows in answer. The last test calls the message adapter's day
 * grouping directly.
 */
package com.raltetec.messagerie;

import static com.raltetec.TestSupport.waitUntil;
import static net.velvitro.instantmessage.MessengerClientTest.ALICE;
import static net.velvitro.instantmessage.MessengerClientTest.BOB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.raltetec.TestSupport;
import com.raltetec.app.MainActivity;
import com.raltetec.app.ProfileActivity;
import com.raltetec.app.R;
import com.raltetec.model.User;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.velvitro.instantmessage.MessengerClient;
import net.velvitro.instantmessage.MessengerClientTest.Peer;
import net.velvitro.instantmessage.enums.BMessengerEventType;
import net.velvitro.instantmessage.event.message.MessageEvent;
import net.velvitro.instantmessage.message.BMessengerMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServers;

/** A conversation: history, sending, read marks, writing/idle, a new conversation from a profile. */
@RunWith(RobolectricTestRunner.class)
public class ConversationActivityTest {
    private Peer bob;
    private ActivityController<ConversationActivity> controller;
    private ActivityController<MainActivity> home;

    @Before
    public void setUp() throws Exception {
        // MessengerClient is a process-wide singleton, so a connection left by an earlier test is
        // closed before the servers restart.
        MessengerClient.getInstance().stop();
        TestSupport.freshServers();
        // The Peer connects as BOB in its constructor and blocks until the socket is open, so its
        // events are captured from the start.
        bob = new Peer(BOB);
    }

    @After
    public void tearDown() {
        TestSupport.closeScreens(controller, home);
        bob.close();
    }

    private ConversationActivity open(Intent intent) {
        // Fails at once if the intent opens some other screen, before trying to build a
        // conversation from it.
        assertEquals(ConversationActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(ConversationActivity.class, intent).setup();
        return controller.get();
    }

    /** The row of the message with this text, or null. */
    private static View row(ConversationActivity screen, String text) {
        // Only rows the RecyclerView currently has as children are searched, so a message that is
        // not laid out counts as absent.
        RecyclerView list = screen.findViewById(R.id.messages_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(R.id.msg_txt);
            if (view != null && view.getText().toString().equals(text))
                return list.getChildAt(i);
        }
        return null;
    }

    /**
     * True as soon as any child that holds a writing_icon is visible, which assumes the writing
     * indicator is a row of the message list.
     */
    private static boolean writingShown(ConversationActivity screen) {
        RecyclerView list = screen.findViewById(R.id.messages_list);
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).findViewById(R.id.writing_icon) != null && list.getChildAt(i).getVisibility() == View.VISIBLE)
                return true;
        return false;
    }

    private static void send(ConversationActivity screen, String text) {
        ((EditText) screen.findViewById(R.id.new_msg_field)).setText(text);
        // The text must be set before the click, because the click posts whatever the field holds
        // at that moment.
        screen.findViewById(R.id.post_msg_btn).performClick();
    }

    @Test
    public void newConversationFromAProfileCarriesMyMessageAndItsReadMark() {
        TestSupport.loginAs("alice@example.com", "alice1234");
        waitUntil("messenger", () -> MessengerClient.getInstance().isConnected());
        Intent intent = new Intent(TestSupport.app(), ProfileActivity.class);
        // Only the id is given. The empty names are filled from the server, which the title wait
        // confirms.
        intent.putExtra("mActor", new User(2, "", ""));
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        waitUntil("profile", () -> profile.getTitle().toString().equals("Bob D."));
        Toolbar toolbar = profile.findViewById(R.id.my_toolbar);
        // The message item is added only after the profile loads, so the test polls for it before
        // triggering it.
        waitUntil("menu", () -> toolbar.getMenu().findItem(R.id.menu_msg) != null);
        toolbar.getMenu().performIdentifierAction(R.id.menu_msg, 0);
        waitUntil("conversation", profile::isFinishing);

        ConversationActivity screen = open(Shadows.shadowOf(profile).getNextStartedActivity());
        assertEquals("Bob D.", screen.getTitle().toString());
        assertEquals("Write to Bob…", ((EditText) screen.findViewById(R.id.new_msg_field)).getHint().toString());
        // The conversation id comes from the Peer's ConversationNew event, which the screen does
        // not show.
        String id = (String) ((Map<?, ?>) bob.event("ConversationNew").get("conversation")).get("_id");

        send(screen, "Salut Bob");
        Map<?, ?> message = (Map<?, ?>) bob.event("MessageNew").get("message");
        assertEquals("Salut Bob", message.get("textMessage"));
        waitUntil("my message", () -> row(screen, "Salut Bob") != null);
        // Until the Peer reports the message read, its status mark stays invisible.
        assertEquals(View.INVISIBLE, row(screen, "Salut Bob").findViewById(R.id.msg_status).getVisibility());
        bob.request("MessageRead", "conversationId", id, "messageId", message.get("identifier"));
        waitUntil("read mark", () -> row(screen, "Salut Bob").findViewById(R.id.msg_status).getVisibility() == View.VISIBLE);
    }

    @Test
    public void historyFromTheMessagesTabThenReadMarkAndWritingBothWays() throws Exception {
        // The Peer creates the conversation and posts in it before login, so the messages tab
        // finds one row and the screen has history to load.
        String id = (String) ((Map<?, ?>) bob.request("ConversationNew", "targetUsers", List.of(ALICE)).get("conversation")).get("_id");
        bob.request("MessageNew", "conversationId", id, "textMessage", "Bonjour Alice");
        TestSupport.loginAs("alice@example.com", "alice1234");
        home = TestSupport.home();
        MainActivity main = home.get();
        main.findViewById(R.id.bot_messages_btn).performClick();
        waitUntil("conversation row", () -> main.findViewById(R.id.messages_list) != null
                && ((RecyclerView) main.findViewById(R.id.messages_list)).getChildCount() == 1);
        ((RecyclerView) main.findViewById(R.id.messages_list)).getChildAt(0).performClick();

        // Bob's message comes as an event before the first page, which then brings it
        MessengerClient.getInstance().stop();
        // With the client stopped, the first page cannot load yet. The MessageNew dispatched by
        // hand below therefore reaches the screen first, and start() then brings the page that
        // carries the same text.
        ConversationActivity screen = open(Shadows.shadowOf(main).getNextStartedActivity());
        HashMap<String, Object> early = new HashMap<>();
        early.put("conversationId", id);
        early.put("message", new HashMap<>(Map.of("identifier", "early", "textMessage", "Bonjour Alice")));
        MessengerClient.getInstance().getConversation(id).dispatchEvent(new MessageEvent(BMessengerEventType.MessageNew, early));
        MessengerClient.getInstance().start();
        waitUntil("history", () -> row(screen, "Bonjour Alice") != null);
        // shown, so read: Bob is told
        assertEquals(id, bob.event("MessageRead").get("conversationId"));

        ((EditText) screen.findViewById(R.id.new_msg_field)).setText("J");
        assertEquals(ALICE, ((Map<?, ?>) bob.event("ConversationUserIsWriting").get("user")).get("identifier"));
        // idle goes out 1.2 s after the last key, counted from the server's answer to "writing"
        waitUntil("idle", () -> {
            // Each poll advances the main looper by 200 ms so the idle timer can run. After the
            // server answers the writing notice, about six polls cover the 1.2 s.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return bob.has("ConversationUserIdle");
        });
        assertEquals(ALICE, ((Map<?, ?>) bob.event("ConversationUserIdle").get("user")).get("identifier"));

        bob.request("ConversationUserIsWriting", "conversationId", id);
        waitUntil("Bob writing", () -> writingShown(screen));
        bob.request("MessageNew", "conversationId", id, "textMessage", "Ça va ?");
        waitUntil("Bob's new message", () -> row(screen, "Ça va ?") != null);
        // The Peer's new message also clears its writing indicator.
        assertFalse(writingShown(screen));

        // with the server gone, a message that could not be sent goes back in the field
        StubServers.stop();
        send(screen, "Tu es là ?");
        EditText field = screen.findViewById(R.id.new_msg_field);
        // The field was cleared by the send, so finding the text in it again shows the failed
        // message was restored.
        waitUntil("unsent message back", () -> field.getText().toString().equals("Tu es là ?"));
    }

    private static BMessengerMessage sentOnDay(int day, String identifier) {
        HashMap<String, Object> message = new HashMap<>();
        message.put("identifier", identifier);
        // (day * 24 + 12) hours in milliseconds. For example, day 3 gives 84 h, which is
        // 302,400,000 ms, midday of day 3 counted in UTC from the epoch.
        message.put("sendTime", (day * 24L + 12) * 3600000);
        return new BMessengerMessage("c1", message);
    }

    @Test
    public void olderMessagesOfAnotherDayGoAboveTheDateRowAlreadyThere() {
        MessageAdapter adapter = new MessageAdapter(new ArrayList<>(List.of(sentOnDay(3, "m3"))));
        // The prepended messages belong to day 2, so they need a date row of their own above the
        // existing day 3 date row.
        adapter.prependMessages(new ArrayList<>(List.of(sentOnDay(2, "m1"), sentOnDay(2, "m2"))));
        // day 2, m1, m2, day 3, m3
        assertEquals(5, adapter.getItemCount());
    }
}
