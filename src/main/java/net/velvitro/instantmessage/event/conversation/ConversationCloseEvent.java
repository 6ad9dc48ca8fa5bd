/*
 * Response event that also reads an optional conversationId string from the payload, leaving it
 * empty when the key is absent; subclasses reuse it for conversation-bound events. The payload
 * must not be null.
 */
package net.velvitro.instantmessage.event.conversation;

import java.util.HashMap;

import net.velvitro.instantmessage.event.core.ResponseEvent;
import net.velvitro.instantmessage.enums.BMessengerEventType;

public class ConversationCloseEvent extends ResponseEvent
{
    protected String conversationId = "";

    public ConversationCloseEvent(BMessengerEventType type, HashMap<String, Object> payload)
    {
        super(type, payload);
        if (payload.containsKey("conversationId"))
            conversationId = (String) payload.get("conversationId");
    }

    public String getConversationId()
    {
        return conversationId;
    }
}
