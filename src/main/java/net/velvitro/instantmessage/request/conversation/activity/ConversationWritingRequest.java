/*
 * Request of type ConversationUserIsWriting that carries only the conversation id. The given
 * listener receives the reply, and nothing is sent until send is called.
 */
package net.velvitro.instantmessage.request.conversation.activity;

import net.velvitro.instantmessage.Conversation;
import net.velvitro.instantmessage.enums.BMessengerEventType;
import net.velvitro.instantmessage.event.core.ResponseListener;
import net.velvitro.instantmessage.request.ConversationRequest;

public class ConversationWritingRequest extends ConversationRequest {
    public ConversationWritingRequest(Conversation conversation, ResponseListener listener) {
        super(BMessengerEventType.ConversationUserIsWriting, conversationParams(conversation), listener);
    }
}
