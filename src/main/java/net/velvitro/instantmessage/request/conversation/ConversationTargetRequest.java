/*
 * Request aimed at one user within a conversation, with the event type chosen by the caller. Its
 * parameters are the conversation id plus the target user's identifier under "targetId".
 */
package net.velvitro.instantmessage.request.conversation;

import java.util.HashMap;

import net.velvitro.instantmessage.BMessengerUser;
import net.velvitro.instantmessage.Conversation;
import net.velvitro.instantmessage.enums.BMessengerEventType;
import net.velvitro.instantmessage.event.core.ResponseListener;
import net.velvitro.instantmessage.request.ConversationRequest;

public class ConversationTargetRequest extends ConversationRequest {
    public ConversationTargetRequest(BMessengerEventType type, Conversation conversation, BMessengerUser user, ResponseListener callback) {
        super(type, targetParams(conversation, user), callback);
    }

    /**
     * Extends conversationParams. The user must not be null, since its identifier is read
     * directly.
     */
    private static HashMap<String, Object> targetParams(Conversation conversation, BMessengerUser user) {
        HashMap<String, Object> params = conversationParams(conversation);
        params.put("targetId", user.getIdentifier());

        return params;
    }
}
