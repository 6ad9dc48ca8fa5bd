/*
 * Wraps one WebSocket connection that exchanges MessagePack-encoded maps with a server and turns
 * incoming maps into ResponseEvent objects. The constructor only builds the socket and attaches an
 * adapter. connect() opens it in the background, and the adapter's onConnected and onDisconnected
 * callbacks flip the connected flag that sendMessage checks. Each sent frame gets a number from a
 * counter, and its listener is stored under that number. When a binary message comes back with a
 * matching non-zero replyId, handleMessage removes and calls that listener; every other parsed
 * message goes to the general response listener.
 */
package net.velvitro.instantmessage;

import android.util.Log;
import android.util.SparseArray;

import com.neovisionaries.ws.client.ThreadType;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketState;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketCloseCode;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.velvitro.instantmessage.event.Event;
import net.velvitro.instantmessage.event.core.ResponseEvent;
import net.velvitro.instantmessage.event.core.ResponseListener;
import net.velvitro.instantmessage.library.MsgPack;

public class SocketClient {
    private WebSocket webSocket;
    /**
     * Static, so every SocketClient in the process shares one sequence of frame numbers, and it
     * keeps rising across close and reconnect. Starting at 1 means no sent frame uses 0, which
     * handleMessage treats as having no reply id.
     */
    private static Integer messageCounter = 1;
    private ResponseListener responseListener;
    private ErrorListener errorListener;
    private ConnectListener connectListener;
    /**
     * Set only by the socket callbacks and by close(). sendMessage refuses to send while it is
     * false, so calls made between connect() and onConnected return false.
     */
    private Boolean connected = false;
    private ConnectListener disconnectListener;
    private ArrayList<ProgressListener> messageListeners = null;
    /**
     * Maps frame numbers to the listener waiting for that reply. sendMessage fills it,
     * handleMessage empties it one entry at a time and clearPending empties it wholesale, all
     * under this object's lock.
     */
    private SparseArray<ResponseListener> pendingResponses = new SparseArray<>();

    /**
     * The address is uri + "/" + identifier, so uri "x" and identifier "7" give "x/7".
     */
    SocketClient(String uri, String identifier) throws IOException {
        Log.d("socket", uri + "/" + identifier);
        // Creating the socket does not open it; nothing is sent or received until connect() is
        // called.
        webSocket = new WebSocketFactory().createSocket(uri + "/" + identifier);

        // Registered in the constructor, before connect() can be called, so no connection callback
        // is missed. The callbacks run on the library's own threads, not the caller's.
        webSocket.addListener(new WebSocketAdapter() {
            @Override
            public void onThreadCreated(WebSocket websocket, ThreadType threadType, Thread thread) {

            }

            @Override
            public void onConnectError(WebSocket websocket, WebSocketException exception) {
                Log.d("BMessengerSocket", "onConnected error " + exception.getMessage());
                // A failed connection attempt leaves the client disconnected and is reported
                // through the same error listener as later socket errors.
                connected = false;
                if (errorListener != null)
                    errorListener.onError(exception);
            }

            @Override
            public void onFrameError(WebSocket websocket, WebSocketException exception, WebSocketFrame frame) {

            }

            @Override
            public void onMessageError(WebSocket websocket, WebSocketException exception, List<WebSocketFrame> frames) {

            }

            @Override
            public void onMessageDecompressionError(WebSocket websocket, WebSocketException exception, byte[] data) {

            }

            @Override
            public void onStateChanged(WebSocket websocket, WebSocketState newState) {

            }

            @Override
            public void onFrame(WebSocket websocket, WebSocketFrame frame) {

            }

            @Override
            public void onDisconnected(WebSocket websocket, WebSocketFrame serverFrame, WebSocketFrame clientFrame, boolean closedByServer) {
                // Whether the server or this side closed the connection, the client is marked
                // disconnected and the disconnect listener is told through onConnect, the only
                // method ConnectListener has.
                connected = false;
                if (disconnectListener != null)
                    disconnectListener.onConnect();
            }

            @Override
            public void onTextMessage(WebSocket websocket, String text) {

            }

            @Override
            public void onSendingHandshake(WebSocket websocket, String requestLine, List<String[]> headers) {

            }

            @Override
            public void handleCallbackError(WebSocket websocket, Throwable throwable) {

            }

            @Override
            public void onConnected(WebSocket websocket, Map<String, List<String>> headers) {
                Log.d("BMessengerSocket", "onConnected");
                connected = true;
                if (connectListener != null)
                    connectListener.onConnect();
            }

            @Override
            public void onBinaryMessage(WebSocket websocket, byte[] message) {
                Log.d("BMessengerSocket", "onMessage size=" + message.length);
                // Only binary messages reach handleMessage; onTextMessage above does nothing with
                // text messages.
                handleMessage(message);
            }

            @Override
            public void onThreadStarted(WebSocket websocket, ThreadType threadType, Thread thread) {

            }

            @Override
            public void onError(WebSocket websocket, WebSocketException exception) {
                if (errorListener != null)
                    errorListener.onError(exception);
            }

            @Override
            public void onSendError(WebSocket websocket, WebSocketException exception, WebSocketFrame frame) {

            }

            @Override
            public void onTextMessageError(WebSocket websocket, WebSocketException exception, byte[] data) {

            }

            @Override
            public void onContinuationFrame(WebSocket websocket, WebSocketFrame frame) {

            }

            @Override
            public void onThreadStopping(WebSocket websocket, ThreadType threadType, Thread thread) {

            }

            @Override
            public void onUnexpectedError(WebSocket websocket, WebSocketException exception) {

            }

            @Override
            public void onTextFrame(WebSocket websocket, WebSocketFrame frame) {

            }

            @Override
            public void onBinaryFrame(WebSocket websocket, WebSocketFrame frame) {

            }

            @Override
            public void onCloseFrame(WebSocket websocket, WebSocketFrame frame) {

            }

            @Override
            public void onPingFrame(WebSocket websocket, WebSocketFrame frame) {

            }

            @Override
            public void onPongFrame(WebSocket websocket, WebSocketFrame frame) {

            }

            @Override
            public void onSendingFrame(WebSocket websocket, WebSocketFrame frame) {

            }

            @Override
            public void onFrameSent(WebSocket websocket, WebSocketFrame frame) {

            }

            @Override
            public void onFrameUnsent(WebSocket websocket, WebSocketFrame frame) {

            }
        });
    }

    /**
     * Decodes one incoming frame and routes it. Frames that are empty, not a MessagePack map, or
     * missing action or payload are dropped. For example, a map with action "ConversationNew", a
     * payload map and replyId 5 goes to the listener stored for frame 5, which is then forgotten,
     * while the same map without replyId goes to responseListener.
     */
    private void handleMessage(byte[] message) {
        if (message.length == 0)
            return;

        HashMap<String, Object> messageData;
        try {
            Object messageUnpacked = MsgPack.unpack(message);
            if (!(messageUnpacked instanceof HashMap)) {
                return;
            }
            // Unchecked cast; the map's keys are taken to be strings.
            messageData = (HashMap<String, Object>) messageUnpacked;
        } catch (MsgPack.InvalidMsgPackDataException e) {
            e.printStackTrace();
            Log.e("BMessengerSocket", "Unknown structure");
            return;
        }

        for (Map.Entry<String, Object> entry : messageData.entrySet()) {
            Log.v("BMessengerSocket", "Incoming message => " + entry.getKey() + " = " + entry.getValue());
        }

        //We should always have a action
        if (!messageData.containsKey("action")) {
            Log.e("BMessengerSocket", "Action is missing in incoming message");
            return;
        }

        if (!messageData.containsKey("payload")) {
            Log.i("BMessengerSocket", "Payload is missing in incoming message");
            return;
        }

        // The action string picks the event subclass. For an action that parse does not recognise,
        // the event is null and is passed on as null.
        ResponseEvent event = ResponseEvent.parse((String) messageData.get("action"), (HashMap<String, Object>) messageData.get("payload"));
        if (messageData.containsKey("replyId")) {
            Integer replyId = (Integer) messageData.get("replyId");
            // A replyId of 0 counts as absent, so such messages fall through to the general
            // listener.
            if (replyId != 0) {
                ResponseListener listener;
                // The caller's thread registers replies while this reader thread takes them.
                synchronized (this) {
                    listener = pendingResponses.get(replyId);
                    // Removing the entry means a second reply with the same id finds no listener.
                    pendingResponses.remove(replyId);
                }
                if (listener != null)
                    listener.onResponse(event);
                // Returns even when no listener was found, so a reply for an unknown or already
                // cleared id never reaches responseListener.
                return;
            }
        }

        if (responseListener != null) {
            responseListener.onResponse(event);
        }
    }

    private synchronized void clearPending() {
        pendingResponses.clear();
    }

    /**
     * Returns at once; the outcome arrives later through onConnected or onConnectError.
     */
    void connect() {
        webSocket.connectAsynchronously();
    }

    /**
     * The list is kept by reference, so later changes the caller makes to it are seen here.
     */
    public void setMessageListeners(ArrayList<ProgressListener> messageListeners) {
        this.messageListeners = messageListeners;
    }

    public void setResponseListener(ResponseListener responseListener) {
        this.responseListener = responseListener;
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setConnectListener(ConnectListener connectListener) {
        this.connectListener = connectListener;
    }

    /**
     * Returns false without sending or registering anything when not connected. Otherwise the
     * frame carries frameId, the event type's enum name as action, and the event's payload map.
     * The method holds the same lock that handleMessage takes around pendingResponses.
     */
    public synchronized boolean sendMessage(Event event, ResponseListener listener) {
        if (!connected) {
            Log.w("BMessengerSocket", "Socket not connected, abort");
            return false;
        }

        HashMap<String, Object> data = new HashMap<>();
        data.put("frameId", messageCounter);
        data.put("action", event.getType().name());
        data.put("payload", event.getPayload());
        byte[] packet = MsgPack.pack(data);
        // The listener is stored before the frame is sent, so a reply that arrives at once can
        // already find it. A null listener is stored too, and its reply is then dropped.
        pendingResponses.put(messageCounter, listener);

        Log.d("BMessengerSocket", "messageNumber: " + messageCounter + " action: " + event.getType().name());
        webSocket.sendBinary(packet);
        // After frames 1 and 2 are sent the counter holds 3, so the next frame gets id 3.
        messageCounter++;
        return true;
    }

    public void setDisconnectListener(ConnectListener disconnectListener) {
        this.disconnectListener = disconnectListener;
    }

    /**
     * Returns false only when there is no socket. Pending listeners are cleared first, so replies
     * that arrive during shutdown are dropped. connected is set false right away rather than
     * waiting for onDisconnected.
     */
    boolean close() {
        if (webSocket != null) {
            clearPending();
            webSocket.disconnect(WebSocketCloseCode.NORMAL, "Normal closure");
            connected = false;
            return true;
        }
        return false;
    }

    public ArrayList<ProgressListener> getMessageListeners() {
        return messageListeners;
    }

    public interface ProgressListener {
        void onProgress(long complete, long total);
    }

    /**
     * Used both for connection and for disconnection notices, through setConnectListener and
     * setDisconnectListener.
     */
    public interface ConnectListener {
        void onConnect();
    }

    /**
     * Receives the library's WebSocketException from connect failures and from the adapter's
     * onError.
     */
    public interface ErrorListener {
        void onError(WebSocketException exception);
    }


}
