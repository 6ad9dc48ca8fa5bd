/*
 * Runs a single process-wide chat client over a WebSocket. It holds the configuration, the current
 * user, the sorted list of known conversations and the listener maps for events. Outgoing actions
 * go through enqueueAction. They run at once while connected and are otherwise queued. After
 * start, a timer calls flushPendingActions every poll interval; that call runs the queue when
 * connected or else tries to connect. A connection error fails the queued actions once the time
 * since disconnection reaches the configured timeout. Socket responses come back through
 * dispatchEvent, which routes them to general, broadcast, conversation and per-message listeners.
 * configure must be called before start.
 */
package net.velvitro.instantmessage;

import android.util.Log;

import com.neovisionaries.ws.client.WebSocketException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.velvitro.instantmessage.enums.BMessengerError;
import net.velvitro.instantmessage.enums.BMessengerEventType;
import net.velvitro.instantmessage.event.Event;
import net.velvitro.instantmessage.event.conversation.ConversationCloseEvent;
import net.velvitro.instantmessage.event.conversation.ConversationListListener;
import net.velvitro.instantmessage.event.conversation.ConversationListener;
import net.velvitro.instantmessage.event.core.EventListener;
import net.velvitro.instantmessage.event.core.ResponseEvent;
import net.velvitro.instantmessage.event.core.ResponseListener;
import net.velvitro.instantmessage.event.message.MessageEvent;
import net.velvitro.instantmessage.message.BMessengerMessage;
import net.velvitro.instantmessage.request.conversation.ConversationCreateRequest;
import net.velvitro.instantmessage.request.conversation.ConversationListRequest;

public final class MessengerClient {
    private ClientConfig config;
    private static MessengerClient instance;
    private BMessengerUser currentUser;
    private Timer timer;
    private Boolean connected = false;
    private Boolean connecting = false;
    private HashMap<BMessengerEventType, ArrayList<EventListener>> eventListeners = new HashMap<>();
    /**
     * Per-message listeners: message identifier, then event type, then the listeners in
     * registration order.
     */
    private HashMap<String, HashMap<BMessengerEventType, ArrayList<EventListener>>> messageListeners = new HashMap<>();
    /**
     * disconnectedAt marks the start of the timeout window used by failPendingOnTimeout; null
     * means no window is open.
     */
    private Date connectedAt = null, disconnectedAt = null;

    /**
     * Merges a freshly loaded list into the local one. Each incoming conversation is upserted,
     * every local conversation whose id is absent from the incoming list is dropped, and the
     * result is sorted newest first. The returned list is the client's own list.
     */
    public ArrayList<Conversation> syncConversations(ArrayList<Conversation> conversations) {
        for (int i = 0; i < conversations.size(); i++) {
            upsertConversation(conversations.get(i));
        }
        for (int i = 0; i < this.conversations.size(); i++) {
            if (!conversations.contains(this.conversations.get(i))) {
                // After a removal the next element moves into index i, so i is decremented to
                // check that element too. For example, removing index 1 of [a,b,c] leaves c at
                // index 1, and the loop then looks at it.
                this.conversations.remove(i);
                i--;
            }
        }
        sortConversations();
        return this.conversations;
    }

    private ArrayList<Conversation> conversations = new ArrayList<>();
    private SocketClient socket;
    private ArrayList<MessengerCallback> pendingActions = new ArrayList<>();

    public Conversation getConversation(String conversationId) {
        for (int i = 0; i < conversations.size(); i++) {
            if (conversations.get(i).getId().equals(conversationId)) {
                return conversations.get(i);
            }
        }
        return null;
    }

    /**
     * indexOf uses Conversation.equals, so a match is any conversation with the same id. The
     * existing instance is updated through copyFrom and returned, which keeps the listeners
     * already registered on it.
     */
    public Conversation upsertConversation(Conversation conversation) {
        int idx = conversations.indexOf(conversation);
        if (idx >= 0) {
            Conversation current = conversations.get(idx);
            current.copyFrom(conversation);
            sortConversations();
            return current;
        }
        conversations.add(conversation);
        sortConversations();
        return conversation;
    }

    public void createConversation(ArrayList<BMessengerUser> users, ConversationListener listener) {
        new ConversationCreateRequest(users, listener).send();
    }

    public void loadConversations(ConversationListListener listener) {
        new ConversationListRequest(listener).send();
    }

    /**
     * Stops at the first conversation whose id matches; if none matches, the event is dropped.
     */
    private void dispatchToConversation(ResponseEvent event, String conversationId) {
        for (int i = 0; i < conversations.size(); i++) {
            if (conversations.get(i).getId().equals(conversationId)) {
                conversations.get(i).dispatchEvent(event);
                return;
            }
        }
    }

    /**
     * Builds a new socket and wires its callbacks. It returns at once if a connection is open or
     * in progress. With no current user, that is when configure was not called, it reports failure
     * without connecting.
     */
    private void connect(final ConnectionListener listener) {
        if (connected || connecting) {
            return;
        }
        if (currentUser == null) {
            listener.onStatusChanged(false);
            return;
        }
        connecting = true;
        // Uses the "wss" scheme when secure is set and "ws" otherwise, followed by the configured
        // host and port.
        String url = "ws" + (config.isSecure() ? "s" : "") + "://" + config.getHost() + ":" + config.getPort();
        Log.v("BMessenger", "--->" + url);

        // Message listeners are carried over from the previous socket to the new one, so
        // subscribers survive a reconnect.
        ArrayList<SocketClient.ProgressListener> msgListeners = null;
        try {
            if (this.socket != null) {
                msgListeners = this.socket.getMessageListeners();
            }
            this.socket = new SocketClient(url, currentUser.getIdentifier());
            if (msgListeners != null) {
                this.socket.setMessageListeners(msgListeners);
            }
        } catch (IOException error) {
            error.printStackTrace();
            listener.onStatusChanged(false);
            connecting = false;
            return;
        }
        // On open the flags and timestamps are reset, which closes any timeout window.
        socket.setConnectListener(new SocketClient.ConnectListener() {
            @Override
            public void onConnect() {
                connected = true;
                connecting = false;
                connectedAt = new Date();
                disconnectedAt = null;
                if (listener != null) {
                    listener.onStatusChanged(true);
                }
            }
        });
        socket.setDisconnectListener(new SocketClient.ConnectListener() {
            @Override
            public void onConnect() {
                // Failure is reported only when the socket was not already connected, that is when
                // the attempt closed before it opened.
                if (!connected && listener != null) {
                    listener.onStatusChanged(false);
                }
                connected = false;
                connecting = false;
                connectedAt = null;
                if (disconnectedAt == null) {
                    disconnectedAt = new Date();
                }
            }
        });
        // Unlike the other callbacks, this one calls the listener without a null check.
        socket.setErrorListener(new SocketClient.ErrorListener() {
            @Override
            public void onError(WebSocketException error) {
                if (!connected) {
                    listener.onStatusChanged(false);
                }
                listener.onError(error, error != null ? error.getMessage() : "");
                connected = false;
                connecting = false;
                connectedAt = null;
                // Keeps the first failure time, as a disconnect does, so repeated errors do not
                // push the timeout window back.
                if (disconnectedAt == null) {
                    disconnectedAt = new Date();
                }
            }
        });
        // Every non-null server response goes through dispatchEvent; response errors are ignored
        // here.
        socket.setResponseListener(new ResponseListener() {
            @Override
            public void onResponse(ResponseEvent response) {
                if (response != null) {
                    dispatchEvent(response);
                }
            }

            @Override
            public void onError(BMessengerError error) {

            }
        });

        socket.connect();
    }

    private MessengerClient() {

    }

    /**
     * Creates the client on the first call and returns the same instance on every later call.
     */
    public static MessengerClient getInstance() {
        if (instance == null) {
            instance = new MessengerClient();
        }
        return instance;
    }

    /**
     * Synchronized with flushPendingActions and failPendingOnTimeout, so the queue is read and
     * changed by one of them at a time.
     */
    private synchronized void enqueueAction(MessengerCallback callback) {
        if (!connected) {
            pendingActions.add(callback);
        } else {
            callback.onSuccess();
        }
    }

    private void dispatchToEventListeners(ResponseEvent event) {
        if (eventListeners.containsKey(event.getType())) {
            ArrayList<EventListener> listeners = eventListeners.get(event.getType());
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onEvent(event);
            }
        }
    }

    private void dispatchToMessageListeners(ResponseEvent response, String messageId) {
        if (messageListeners.containsKey(messageId)) {
            HashMap<BMessengerEventType, ArrayList<EventListener>> current = this.messageListeners.get(messageId);
            if (current.containsKey(response.getType())) {
                ArrayList<EventListener> listeners = current.get(response.getType());
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onEvent(response);
                }
            }
        }
    }

    private void dispatchToAllListeners(ResponseEvent event) {
        if (eventListeners.containsKey(BMessengerEventType.All)) {
            ArrayList<EventListener> listener = eventListeners.get(BMessengerEventType.All);
            for (int i = 0; i < listener.size(); i++) {
                listener.get(i).onEvent(event);
            }
        }
    }

    /**
     * Sorts newest first by lastUpdate. For example, a conversation with lastUpdate 200 comes
     * before one with 100.
     */
    private void sortConversations() {
        Collections.sort(conversations, new Comparator<Conversation>() {
            @Override
            public int compare(Conversation conversation1, Conversation conversation2) {
                return conversation2.getLastUpdate().compareTo(conversation1.getLastUpdate());
            }
        });
    }

    /**
     * Called by the timer each poll interval. When connected, it runs every queued action in order
     * and then empties the queue. Otherwise it starts a connection whose listener either flushes
     * again once connected or checks the timeout on error.
     */
    private synchronized void flushPendingActions() {
        if (connected) {
            for (int i = 0; i < pendingActions.size(); i++) {
                pendingActions.get(i).onSuccess();
            }
            pendingActions.clear();
        } else {
            connect(new ConnectionListener() {
                @Override
                public void onError(Throwable error, String message) {
                    failPendingOnTimeout();
                }

                @Override
                public void onStatusChanged(boolean connected) {
                    if (connected) {
                        flushPendingActions();
                    }
                }
            });
        }
    }

    /**
     * Does nothing while connected or when no disconnection time is set. Otherwise it fails and
     * clears the queue once the whole seconds since disconnection reach the timeout. With a
     * timeout of 15, an elapsed 16,200 ms gives 16 and fails the queue; 14,900 ms gives 14 and
     * keeps it.
     */
    private synchronized void failPendingOnTimeout() {
        if (connected || disconnectedAt == null) {
            return;
        }
        long now = new Date().getTime();
        long diff = now - disconnectedAt.getTime();
        if (diff / 1000 >= config.getTimeout()) {
            for (int i = 0; i < pendingActions.size(); i++) {
                pendingActions.get(i).onError(BMessengerError.ConnectionFailure);
            }
            pendingActions.clear();
            // Clearing the time closes the window, so the next disconnect or error starts a new
            // one.
            disconnectedAt = null;
        }
    }

    /**
     * Every event reaches the listeners for its type and then the All listeners. A conversation is
     * reached only for ConversationCloseEvent, and per-message listeners only for MessageEvent.
     */
    protected void dispatchEvent(ResponseEvent event) {
        dispatchToEventListeners(event); //to registered event listeners

        /** BC => BroadCast **/
        dispatchToAllListeners(event); //BC to all listeners

        /** Conversation **/
        if (event instanceof ConversationCloseEvent) {
            dispatchToConversation(event, ((ConversationCloseEvent) event).getConversationId()); //to the target Conversation
        }

        /** Message **/
        if (event instanceof MessageEvent) {
            // The message's identifier is the key into messageListeners.
            dispatchToMessageListeners(event, ((MessageEvent) event).getMessage().getIdentifier()); // to message specific listeners
        }
    }

    /**
     * Searches general listeners, then each conversation, then per-message listeners. It removes
     * the first match only and returns at once.
     */
    public void removeListener(EventListener listener) {
        /** General Listeners **/
        for (Map.Entry<BMessengerEventType, ArrayList<EventListener>> entry : eventListeners.entrySet()) {
            if (entry.getValue().remove(listener)) {
                return;
            }
        }

        /** Conversation **/
        for (Conversation conversation : conversations) {
            if (conversation.removeEventListener(listener))
                return;
        }

        /** Message **/
        for (Map.Entry<String, HashMap<BMessengerEventType, ArrayList<EventListener>>> entry : messageListeners.entrySet()) {
            HashMap<BMessengerEventType, ArrayList<EventListener>> current = entry.getValue();
            for (Map.Entry<BMessengerEventType, ArrayList<EventListener>> entry1 : current.entrySet()) {
                if (entry1.getValue().remove(listener)) {
                    return;
                }
            }
        }
    }

    /**
     * The action runs when connected, either now or on a later flush. If the queue times out, the
     * responseListener receives ConnectionFailure instead.
     */
    public void sendMessage(final Event event, final ResponseListener responseListener) {
        enqueueAction(new MessengerCallback() {
            @Override
            public void onSuccess() {
                socket.sendMessage(event, responseListener);
            }

            @Override
            public void onError(BMessengerError error) {
                responseListener.onError(error);
            }
        });
    }

    /**
     * The user token doubles as the current user's identifier, which becomes the socket identity
     * and the sender check for unread counts.
     */
    public void configure(ClientConfig config) {
        this.config = config;
        this.currentUser = new BMessengerUser(config.getUserToken());
    }

    public void addEventListener(BMessengerEventType type, EventListener listener) {
        ArrayList<EventListener> listeners;
        if (eventListeners.containsKey(type)) {
            listeners = eventListeners.get(type);
        } else {
            listeners = new ArrayList<>();
        }
        listeners.add(listener);
        eventListeners.put(type, listeners);
    }

    /**
     * Creates the nested map and the type list on first use, then appends the listener and stores
     * the map under the message identifier.
     */
    public void addMessageListener(BMessengerEventType type, BMessengerMessage message, EventListener listener) {
        HashMap<BMessengerEventType, ArrayList<EventListener>> current;
        ArrayList<EventListener> listeners;
        if (messageListeners.containsKey(message.getIdentifier())) {
            current = messageListeners.get(message.getIdentifier());
            if (!current.containsKey(type)) {
                listeners = new ArrayList<>();
                current.put(type, listeners);
            }
        } else {
            current = new HashMap<>();
            listeners = new ArrayList<>();
            current.put(type, listeners);
        }
        current.get(type).add(listener);
        messageListeners.put(message.getIdentifier(), current);
    }

    public BMessengerUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Removes only the first occurrence under the given message and type; empty lists and maps are
     * kept.
     */
    public void removeMessageListener(BMessengerEventType type, BMessengerMessage message, EventListener listener) {
        if (messageListeners.containsKey(message.getIdentifier())) {
            HashMap<BMessengerEventType, ArrayList<EventListener>> current = messageListeners.get(message.getIdentifier());
            if (current != null && current.containsKey(type)) {
                current.get(type).remove(listener);
            }
        }
    }

    public Boolean isConnected() {
        return connected;
    }

    /**
     * Returns without change while connected or connecting. It replaces any earlier timer and
     * throws when configure was not called.
     */
    public void start() throws BadConfigurationException {
        if (connected || connecting) return;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (config == null) {
            throw new BadConfigurationException(BMessengerError.ConfigurationError);
        }
        timer = new Timer();
        // The first run is immediate, then it repeats every pollInterval seconds. pollInterval is
        // multiplied by 1000L, so the period is a long in milliseconds; 3 gives 3000 ms.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                flushPendingActions();
            }
        }, 0, config.getPollInterval() * 1000L);
    }

    /**
     * Stops the polling timer and closes the socket. Queued actions stay in the queue until a
     * later start.
     */
    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        connected = false;
        if (socket != null) {
            socket.close();
        }
    }
}
