/*
 * Response event carrying one new conversation. The conversation is built from the payload and
 * passed through the shared MessengerClient's upsertConversation, whose result is what
 * getConversation returns. It stays null when the payload has no conversation key.
 */
package net.velvitro.instantmessage.event.conversation;

import java.util.HashMap;

import net.velvitro.instantmessage.Conversation;
import net.velvitro.instantmessage.MessengerClient;
import net.velvitro.instantmessage.enums.BMessengerEventType;
import net.velvitro.instantmessage.event.core.ResponseEvent;

public class ConversationNewEvent extends ResponseEvent
{
    private Conversation conversation;

    public ConversationNewEvent(HashMap<String, Object> payload)
    {
        super(BMessengerEventType.ConversationNew, payload);
        if (payload.containsKey("conversation"))
            this.conversation = MessengerClient.getInstance().upsertConversation(new Conversation((HashMap<String, Object>) payload.get("conversation")));
    }

    public Conversation getConversation()
    {
        return conversation;
    }
}
