/*
 * Asks for the conversation list with no parameters, passing null as the data map. The outcome
 * goes to a ConversationListListener: a ConversationList reply delivers the conversations, and any
 * other reply delivers its error.
 */
package net.velvitro.instantmessage.request.conversation;

import android.util.Log;

import net.velvitro.instantmessage.enums.BMessengerError;
import net.velvitro.instantmessage.enums.BMessengerEventType;
import net.velvitro.instantmessage.event.core.ResponseEvent;
import net.velvitro.instantmessage.event.core.ResponseListener;
import net.velvitro.instantmessage.event.conversation.ConversationListEvent;
import net.velvitro.instantmessage.event.conversation.ConversationListListener;
import net.velvitro.instantmessage.request.ConversationRequest;

public class ConversationListRequest extends ConversationRequest {
    public ConversationListRequest(final ConversationListListener listener) {
        super(BMessengerEventType.ConversationList, null, new ResponseListener() {
            @Override
            public void onResponse(ResponseEvent event) {
                // Only a ConversationList reply counts as success. Any other type is logged and
                // its error forwarded.
                if (event.getType().equals(BMessengerEventType.ConversationList)) {
                    // The cast relies on that reply type being delivered as a
                    // ConversationListEvent.
                    ConversationListEvent conversationsListEvent = (ConversationListEvent) event;
                    listener.onConversationList(conversationsListEvent.getConversations());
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
}
