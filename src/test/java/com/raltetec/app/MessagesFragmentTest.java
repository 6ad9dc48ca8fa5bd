/*
 * Checks the messages tab against a live messenger connection. Bob and Chloé are separate Peer
 * clients that create conversations and send messages while Alice watches the tab. openTab logs
 * Alice in, opens home and waits for the messages list. text reads a field of a laid-out row, and
 * the waits poll it until the pushed change appears. setUp and tearDown bracket each test: the
 * shared client is stopped before the servers are reset, and the screens and peers are closed
 * afterwards.
 */
package com.raltetec.app;

import static com.raltetec.TestSupport.waitUntil;
import static net.velvitro.instantmessage.MessengerClientTest.ALICE;
import static net.velvitro.instantmessage.MessengerClientTest.BOB;
import static net.velvitro.instantmessage.MessengerClientTest.CHLOE;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.raltetec.TestSupport;
import com.raltetec.model.User;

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
import org.robolectric.shadows.ShadowDialog;

/** The messages tab lists my conversations and follows new messages and conversations live. */
@RunWith(RobolectricTestRunner.class)
public class MessagesFragmentTest {
    private Peer bob, chloe;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // MessengerClient is reached through a single shared instance, so it is stopped before the
        // servers are replaced.
        MessengerClient.getInstance().stop();
        TestSupport.freshServers();
        bob = new Peer(BOB);
        chloe = new Peer(CHLOE);
    }

    @After
    public void tearDown() {
        // The home screen is closed first, then each peer's connection.
        TestSupport.closeScreens(controller);
        bob.close();
        chloe.close();
    }

    private static String text(RecyclerView list, int row, int id) {
        View item = list.getChildAt(row);
        // Returns null for a row not laid out yet, so waits can poll it without failing.
        return item == null ? null : ((TextView) item.findViewById(id)).getText().toString();
    }

    private RecyclerView openTab() {
        TestSupport.loginAs("alice@example.com", "alice1234");
        controller = TestSupport.home();
        controller.get().findViewById(R.id.bot_messages_btn).performClick();
        waitUntil("the list", () -> controller.get().findViewById(R.id.messages_list) != null);
        return controller.get().findViewById(R.id.messages_list);
    }

    @Test
    public void listsConversationsAndFollowsThemLive() {
        // The ConversationNew answer carries the new conversation, and its _id addresses the
        // messages sent next.
        String id = (String) ((Map<?, ?>) bob.request("ConversationNew", "targetUsers", List.of(ALICE)).get("conversation")).get("_id");
        bob.request("MessageNew", "conversationId", id, "textMessage", "Bonjour Alice");
        RecyclerView list = openTab();
        waitUntil("Bob's conversation", () -> "Bonjour Alice".equals(text(list, 0, R.id.msg_txt)));
        assertEquals("Bob D.", text(list, 0, R.id.msg_author));
        // The counter shows one unread message from Bob and rises to 2 after his next one.
        assertEquals("1", text(list, 0, R.id.conv_notif));

        bob.request("MessageNew", "conversationId", id, "textMessage", "Tu es là ?");
        waitUntil("Bob's new message", () -> "Tu es là ?".equals(text(list, 0, R.id.msg_txt)));
        assertEquals("2", text(list, 0, R.id.conv_notif));

        chloe.request("ConversationNew", "targetUsers", List.of(ALICE));
        // A conversation created after the tab opened shows up as a second row without reopening
        // the tab.
        waitUntil("Chloé's conversation", () -> list.getChildCount() == 2);
        assertEquals("Chloé P.", text(list, 1, R.id.msg_author));
        // A conversation with no message shows the placeholder text in place of a last message.
        assertEquals(list.getContext().getString(R.string.no_message_in_this_conversation), text(list, 1, R.id.msg_txt));
    }

    @Test
    public void anEmptyTabShowsTheFirstConversationWhenItComes() {
        RecyclerView list = openTab();
        // With no conversation the list is hidden, and the first one pushed makes it show its row.
        waitUntil("no conversation", () -> list.getVisibility() == View.GONE);
        bob.request("ConversationNew", "targetUsers", List.of(ALICE));
        waitUntil("Bob's conversation", () -> "Bob D.".equals(text(list, 0, R.id.msg_author)));
    }

    @Test
    public void rowMenuShowsTheProfileAndLeavesTheConversation() {
        bob.request("ConversationNew", "targetUsers", List.of(ALICE));
        RecyclerView list = openTab();
        waitUntil("Bob's conversation", () -> list.getChildCount() == 1);
        list.getChildAt(0).performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The long-press menu has three entries: index 1 opens the person's profile and index 2
        // leaves the conversation.
        assertEquals(3, menu.getCount());
        menu.performItemClick(null, 1, 1);
        Intent profile = Shadows.shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(2, ((User) profile.getSerializableExtra("mActor")).getId().intValue());

        list.getChildAt(0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        waitUntil("row removed", () -> list.getAdapter().getItemCount() == 0);
        // Bob, still a member, receives the leave event naming Alice.
        assertEquals(ALICE, ((Map<?, ?>) bob.event("ConversationUserLeave").get("user")).get("identifier"));
    }
}
