/*
 * Fetches messages of one conversation and hands them to a ConversationMessagesListener. The
 * request is narrowed by a start date, an end date, a last message and a result count.
 * conversationMessagesParams builds the parameter map on top of conversationParams, and the
 * response callback splits replies by type into messages or an error.
 */
package net.velvitro.instantmessage.request.conversation;

import android.util.Log;

import java.util.HashMap;

import net.velvitro.instantmessage.Conversation;
import net.velvitro.instantmessage.enums.BMessengerError;
import net.velvitro.instantmessage.enums.BMessengerEventType;
import net.velvitro.instantmessage.message.BMessengerMessage;
import net.velvitro.instantmessage.event.core.ResponseEvent;
import net.velvitro.instantmessage.event.core.ResponseListener;
import net.velvitro.instantmessage.event.conversation.ConversationMessagesEvent;
import net.velvitro.instantmessage.event.conversation.ConversationMessagesListener;
import net.velvitro.instantmessage.request.ConversationRequest;

public class ConversationMessagesRequest extends ConversationRequest {
    public ConversationMessagesRequest(Conversation conversation, Integer startDate, Integer endDate, BMessengerMessage lastMessage, Integer numberOfResults, final ConversationMessagesListener listener) {
        super(BMessengerEventType.ConversationListMessages, conversationMessagesParams(conversation, startDate, endDate, lastMessage, numberOfResults), new ResponseListener() {
            @Override
            public void onResponse(ResponseEvent event) {
                // A ConversationListMessages reply carries the messages. Any other reply type is
                // logged as an error and its error is forwarded to the listener.
                if (event.getType().equals(BMessengerEventType.ConversationListMessages)) {
                    // The cast relies on ConversationListMessages replies being delivered as
                    // ConversationMessagesEvent instances.
                    ConversationMessagesEvent conversationMessagesEvent = (ConversationMessagesEvent) event;
                    listener.onMessages(conversationMessagesEvent.getMessages());
                } else {
                    Log.e(this.getClass().getSimpleName(), "--->getConversationsList error = " + event.getError().name());
                    listener.onError(event.getError());
                }
            }

            @Override
            public void onError(BMessengerError error) {
                listener.onError(error);
            }
        });
    }

    /**
     * Always puts all four filters in the map, so a null date or count still appears as a key with
     * a null value. Only lastMessage is replaced, by an empty string, when it is null. For
     * example, a null lastMessage with numberOfResults 20 yields lastMessage mapped to "" and
     * numberOfResults mapped to 20, beside conversationId.
     */
    protected static HashMap<String, Object> conversationMessagesParams(Conversation conversation, Integer startDate, Integer endDate, BMessengerMessage lastMessage, Integer numberOfResults) {
        // Starting from conversationParams keeps the conversationId key in the same map as the
        // filters.
        HashMap<String, Object> params = conversationParams(conversation);

        params.put("startDate", startDate);
        params.put("endDate", endDate);
        params.put("lastMessage", lastMessage != null ? lastMessage.getIdentifier() : "");
        params.put("numberOfResults", numberOfResults);

        return params;
    }
}
