/*
 * Marks a message as read by sending a MessageRead request with the message identifier and its
 * conversation id. The reply goes unchanged to the caller's callback.
 */
package net.velvitro.instantmessage.request.message;

import java.util.HashMap;

import net.velvitro.instantmessage.enums.BMessengerEventType;
import net.velvitro.instantmessage.message.BMessengerMessage;
import net.velvitro.instantmessage.event.core.ResponseListener;
import net.velvitro.instantmessage.request.ConversationRequest;

public class MessageReadRequest extends ConversationRequest {
    public MessageReadRequest(BMessengerMessage message, ResponseListener callback) {
        super(BMessengerEventType.MessageRead, messageReadParams(message), callback);
    }

    /**
     * Builds a fresh map instead of calling conversationParams, because the conversation id comes
     * from the message rather than from a Conversation object.
     */
    private static HashMap<String, Object> messageReadParams(BMessengerMessage message) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("messageId", message.getIdentifier());
        params.put("conversationId", message.conversationId);

        return params;
    }
}
