/*
 * Request of type ConversationUserIdle that carries only the conversation id. The caller's
 * callback receives the reply, and nothing is sent until send is called.
 */
package net.velvitro.instantmessage.request.conversation.activity;

import net.velvitro.instantmessage.Conversation;
import net.velvitro.instantmessage.enums.BMessengerEventType;
import net.velvitro.instantmessage.event.core.ResponseListener;
import net.velvitro.instantmessage.request.ConversationRequest;

public class ConversationIdleRequest extends ConversationRequest {
    public ConversationIdleRequest(Conversation conversation, ResponseListener callback) {
        super(BMessengerEventType.ConversationUserIdle, conversationParams(conversation), callback);
    }
}
