/*
 * Base for outgoing requests. The Event parent stores the event type and the parameter map, and
 * this class keeps the response callback. When send is called, the request hands itself and that
 * callback to the MessengerClient singleton.
 */
package net.velvitro.instantmessage.request;

import java.util.HashMap;

import net.velvitro.instantmessage.Conversation;
import net.velvitro.instantmessage.MessengerClient;
import net.velvitro.instantmessage.enums.BMessengerEventType;
import net.velvitro.instantmessage.event.Event;
import net.velvitro.instantmessage.event.core.ResponseListener;

public class ConversationRequest extends Event {
    private final ResponseListener _callback;

    public ConversationRequest(BMessengerEventType type, HashMap<String, Object> data, ResponseListener callback) {
        super(type, data);

        _callback = callback;
    }

    /**
     * Starts a parameter map that holds only the conversation id. Subclasses add their own keys to
     * the returned map.
     */
    protected static HashMap<String, Object> conversationParams(Conversation conversation) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("conversationId", conversation.getId());

        return params;
    }

    public void send() {
        // Nothing goes out until send is called; constructing a request sends nothing on its own.
        MessengerClient.getInstance().sendMessage(this, _callback);
    }
}
