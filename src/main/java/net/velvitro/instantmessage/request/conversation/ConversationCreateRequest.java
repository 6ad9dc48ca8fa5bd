/*
 * Requests a new conversation with a list of users, whose identifiers become the "targetUsers"
 * parameter. The reply is routed to a ConversationListener: a ConversationNew reply delivers the
 * conversation, and a reply of any other type delivers that event's error.
 */
package net.velvitro.instantmessage.request.conversation;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import net.velvitro.instantmessage.BMessengerUser;
import net.velvitro.instantmessage.enums.BMessengerError;
import net.velvitro.instantmessage.enums.BMessengerEventType;
import net.velvitro.instantmessage.event.core.ResponseEvent;
import net.velvitro.instantmessage.event.core.ResponseListener;
import net.velvitro.instantmessage.event.conversation.ConversationListener;
import net.velvitro.instantmessage.event.conversation.ConversationNewEvent;
import net.velvitro.instantmessage.request.ConversationRequest;

public class ConversationCreateRequest extends ConversationRequest {
    public ConversationCreateRequest(ArrayList<BMessengerUser> targetUsers, final ConversationListener listener) {
        super(BMessengerEventType.ConversationNew, newConversationParams(targetUsers), new ResponseListener() {
            @Override
            public void onResponse(ResponseEvent event) {
                // Any reply type other than ConversationNew counts as failure. Its error is logged
                // and forwarded, so a reply of another type never reaches onConversation.
                if (event.getType().equals(BMessengerEventType.ConversationNew)) {
                    // The cast relies on ConversationNew replies being delivered as
                    // ConversationNewEvent instances.
                    ConversationNewEvent conversationNewEvent = (ConversationNewEvent) event;
                    listener.onConversation(conversationNewEvent.getConversation());
                } else {
                    Log.e(this.getClass().getSimpleName(), "--->ConversationNew error = " + event.getError().name());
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
     * Collects the identifiers in list order. For users A and B, targetUsers becomes a list of A's
     * id then B's id. An empty user list gives an empty targetUsers list.
     */
    private static HashMap<String, Object> newConversationParams(ArrayList<BMessengerUser> users) {
        HashMap<String, Object> params = new HashMap<>();
        ArrayList<Object> userIds = new ArrayList<>();
        for (int u = 0; u < users.size(); u++) {
            userIds.add(users.get(u).getIdentifier());
        }
        params.put("targetUsers", userIds);

        return params;
    }
}
