/*
 * Exercises the messenger library as a caller uses it, against the messenger stub. Its Peer is a
 * second client built on raw WebSocket and MsgPack frames, and the screen tests reuse it. The Peer
 * keeps every frame the server pushes. request() sends an action and waits for the frame answering
 * it, while event() and has() look for pushed events; both waits take matching frames out of the
 * shared list. The tests configure the singleton client as ALICE, then check conversation
 * creation, sending, listening and listing with a Peer, the failure of queued actions when nothing
 * answers, and how messages, users and unread counts are matched.
 */
package net.velvitro.instantmessage;

import static com.raltetec.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.raltetec.TestSupport;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import net.velvitro.instantmessage.enums.BMessengerError;
import net.velvitro.instantmessage.enums.BMessengerEventType;
import net.velvitro.instantmessage.event.conversation.ConversationListListener;
import net.velvitro.instantmessage.event.conversation.ConversationListener;
import net.velvitro.instantmessage.event.conversation.MessageListener;
import net.velvitro.instantmessage.event.core.EventListener;
import net.velvitro.instantmessage.event.core.ResponseEvent;
import net.velvitro.instantmessage.event.message.MessageEvent;
import net.velvitro.instantmessage.library.MsgPack;
import net.velvitro.instantmessage.message.BMessengerMessage;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The messenger library's calls as a caller makes them, against the messenger stub. */
@RunWith(RobolectricTestRunner.class)
public class MessengerClientTest {
    public static final String ALICE = "im-alice-4f2a9c", BOB = "im-bob-8d1e07", CHLOE = "im-chloe-2b7f55";

    /** The other side of a conversation: a plain WebSocket client speaking the messenger's MsgPack frames. */
    public static class Peer extends WebSocketClient {
        /**
         * Filled from the socket's thread and read from the test's thread. Iteration therefore
         * holds the list's own lock.
         */
        private final List<Map<String, Object>> frames = Collections.synchronizedList(new ArrayList<>());
        /**
         * Each request takes the next value, so the first request sends frame 1001. The reply
         * carries that number as replyId.
         */
        private int frameId = 1000;

        public Peer(String key) throws InterruptedException {
            super(URI.create("wss://localhost:8090/" + key));
            // Connects with the key in the URL path and fails the test if the socket is not open
            // within 10 s.
            assertTrue(connectBlocking(10, TimeUnit.SECONDS));
        }

        /** Sends a request (payload as key, value, ...) and returns its answer's payload. */
        public Map<String, Object> request(String action, Object... payload) {
            HashMap<String, Object> map = new HashMap<>(), frame = new HashMap<>();
            for (int i = 0; i < payload.length; i += 2)
                map.put((String) payload[i], payload[i + 1]);
            final int id = ++frameId;
            frame.put("frameId", id);
            frame.put("action", action);
            frame.put("payload", map);
            send(MsgPack.pack(frame));
            // The reply is matched by replyId, so pushed events that arrive in the meantime stay
            // in the list.
            return next(action + " answer", f -> Integer.valueOf(id).equals(f.get("replyId")));
        }

        /** The payload of the next event of this action the server pushed. */
        public Map<String, Object> event(String action) {
            // Pushed frames have no replyId. The first pushed frame of the action is removed, so
            // each call consumes one event.
            return next(action, f -> !f.containsKey("replyId") && action.equals(f.get("action")));
        }

        /** Whether an event of this action came (it stays there for event()). */
        public boolean has(String action) {
            synchronized (frames) {
                // Only looks. The frame stays in the list for a later event() call.
                return frames.stream().anyMatch(f -> !f.containsKey("replyId") && action.equals(f.get("action")));
            }
        }

        @SuppressWarnings("unchecked")
        private Map<String, Object> next(String what, Predicate<Map<String, Object>> wanted) {
            AtomicReference<Map<String, Object>> found = new AtomicReference<>();
            waitUntil(what, () -> {
                synchronized (frames) {
                    for (Map<String, Object> f : frames)
                        if (wanted.test(f)) {
                            // Removing during the for-each is safe only because the lambda returns
                            // right after, before the iterator moves again.
                            frames.remove(f);
                            found.set((Map<String, Object>) f.get("payload"));
                            return true;
                        }
                }
                return false;
            });
            // Holds the removed frame's payload, which may itself be null if the frame had none.
            return found.get();
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onMessage(ByteBuffer bytes) {
            byte[] data = new byte[bytes.remaining()];
            bytes.get(data);
            try {
                // Every binary frame is expected to unpack to a map. Unreadable data is rethrown
                // unchecked from the socket's thread.
                frames.add((Map<String, Object>) MsgPack.unpack(data));
            } catch (MsgPack.InvalidMsgPackDataException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void onMessage(String message) {
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }

    private final AtomicReference<ResponseEvent> heard = new AtomicReference<>();
    /**
     * Keeps only the latest event heard. The test waits for it and then reads it.
     */
    private final EventListener listener = heard::set;

    @Before
    public void setUp() throws Exception {
        MessengerClient.getInstance().stop();
        TestSupport.freshServers();
        // Each test starts from a stopped singleton reconfigured as ALICE on port 8090, the port
        // the Peer also connects to.
        MessengerClient.getInstance().configure(new ClientConfig("localhost", 8090, false, ALICE, false, 1, 15, true));
    }

    @After
    public void tearDown() {
        // The listener is removed and the client stopped, so the singleton does not carry them
        // into the next test.
        MessengerClient.getInstance().removeListener(listener);
        MessengerClient.getInstance().stop();
    }

    @Test
    public void createSendListenAndList() throws Exception {
        MessengerClient client = MessengerClient.getInstance();
        Peer bob = new Peer(BOB);
        // queued before start, run once connected
        AtomicReference<Conversation> created = new AtomicReference<>();
        ArrayList<BMessengerUser> users = new ArrayList<>();
        users.add(new BMessengerUser(BOB));
        client.createConversation(users, new ConversationListener() {
            public void onConversation(Conversation conversation) {
                created.set(conversation);
            }

            public void onError(BMessengerError error) {
            }
        });
        client.start();
        waitUntil("conversation", () -> created.get() != null);
        assertTrue(client.isConnected());
        Conversation conversation = created.get();
        // The created conversation holds both the invited user and the client's own user.
        assertTrue(conversation.hasUser(new BMessengerUser(BOB)) && conversation.hasUser(new BMessengerUser(ALICE)));
        // The Peer learns of the conversation under the same id the client got.
        assertEquals(conversation.getId(), ((Map<?, ?>) bob.event("ConversationNew").get("conversation")).get("_id"));

        AtomicReference<BMessengerMessage> sent = new AtomicReference<>();
        conversation.sendMessage(new BMessengerMessage(conversation.getId(), "Salut Bob"), new MessageListener() {
            public void onMessage(BMessengerMessage message) {
                sent.set(message);
            }

            public void onError(BMessengerError error) {
            }
        });
        waitUntil("sent", () -> sent.get() != null);
        assertEquals("Salut Bob", sent.get().getText());
        assertEquals("Salut Bob", ((Map<?, ?>) bob.event("MessageNew").get("message")).get("textMessage"));

        client.addEventListener(BMessengerEventType.MessageNew, listener);
        bob.request("MessageNew", "conversationId", conversation.getId(), "textMessage", "Salut Alice");
        waitUntil("Bob's message", () -> heard.get() != null);
        assertEquals("Salut Alice", ((MessageEvent) heard.get()).getMessage().getText());
        // The Peer's message, received while nothing marked it read, counts as one unread message.
        assertEquals(1, (int) conversation.getUnreadCount());

        AtomicReference<ArrayList<Conversation>> list = new AtomicReference<>();
        client.loadConversations(new ConversationListListener() {
            public void onConversationList(ArrayList<Conversation> conversations) {
                list.set(conversations);
            }

            public void onError(BMessengerError error) {
            }
        });
        waitUntil("list", () -> list.get() != null);
        assertEquals(1, list.get().size());
        assertEquals("Salut Alice", list.get().get(0).getLastMessage().getText());
        // The listed conversation is the same object the client created, not a new copy.
        assertSame(conversation, list.get().get(0));

        client.stop();
        assertFalse(client.isConnected());
        bob.close();
    }

    @Test
    public void queuedActionsFailOnceTheServerStaysUnreachable() throws Exception {
        MessengerClient client = MessengerClient.getInstance();
        // Port 8099 is one the test expects nothing to answer on, unlike the stub's 8090.
        client.configure(new ClientConfig("localhost", 8099, false, ALICE, false, 1, 2, false));
        AtomicReference<BMessengerError> failed = new AtomicReference<>();
        client.loadConversations(new ConversationListListener() {
            public void onConversationList(ArrayList<Conversation> conversations) {
            }

            public void onError(BMessengerError error) {
                failed.set(error);
            }
        });
        client.start();
        waitUntil("connection failure", () -> failed.get() != null);
        // The loadConversations call queued before start() is failed with ConnectionFailure
        // instead of being left pending.
        assertEquals(BMessengerError.ConnectionFailure, failed.get());
    }

    @Test
    public void messagesAndUsersMatchByIdentifierAndUnreadCountsWithoutTheServersCount() {
        HashMap<String, Object> bob = new HashMap<>(), message = new HashMap<>(), payload = new HashMap<>(), conversation = new HashMap<>();
        bob.put("identifier", BOB);
        bob.put("online", true);
        message.put("identifier", "m1");
        message.put("textMessage", "Salut Alice");
        message.put("user", bob);
        BMessengerMessage received = new BMessengerMessage("c1", message);
        // a message of mine not yet sent has no identifier
        assertFalse(received.equals(new BMessengerMessage("c1", "Salut Bob")));
        // Two messages built from the same map have the same identifier and count once in the set.
        assertEquals(1, new HashSet<>(List.of(received, new BMessengerMessage("c1", message))).size());
        // A user built from a key and one built from a map with that identifier count as one.
        assertEquals(1, new HashSet<>(List.of(new BMessengerUser(BOB), new BMessengerUser(bob))).size());

        // a conversation map without "unreadMessages" starts at none and counts Bob's new message
        conversation.put("_id", "c1");
        Conversation withBob = new Conversation(conversation);
        payload.put("conversationId", "c1");
        payload.put("message", message);
        withBob.dispatchEvent(new MessageEvent(BMessengerEventType.MessageNew, payload));
        // The count goes from 0 to 1 on the dispatched MessageNew alone, with no count from the
        // server.
        assertEquals(1, (int) withBob.getUnreadCount());
    }
}
