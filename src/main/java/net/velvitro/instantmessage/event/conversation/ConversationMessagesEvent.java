/*
 * Response event that reads the total message count and builds one BMessengerMessage per entry of
 * the payload's messages list.
 */
package net.velvitro.instantmessage.event.conversation;

import java.util.ArrayList;
import java.util.HashMap;

import net.velvitro.instantmessage.enums.BMessengerEventType;
import net.velvitro.instantmessage.event.core.ResponseEvent;
import net.velvitro.instantmessage.message.BMessengerMessage;

public class ConversationMessagesEvent extends ResponseEvent
{
    private ArrayList<BMessengerMessage> messages = new ArrayList<>();
    private Integer totalMessages = 0;

    public ConversationMessagesEvent(HashMap<String, Object> payload)
    {
        super(BMessengerEventType.ConversationListMessages, payload);

        // Stays 0 when the payload has no totalMessages key; the value is cast directly to
        // Integer.
        if (payload.containsKey("totalMessages"))
            totalMessages = (Integer) payload.get("totalMessages");

        if (payload.containsKey("messages"))
        {
            ArrayList<HashMap<String, Object>> messages = (ArrayList<HashMap<String, Object>>) payload.get("messages");
            for (int i = 0; i < messages.size(); i++)
            {
                // Every message gets the payload's top-level conversationId, which is null if that
                // key is missing.
                this.messages.add(new BMessengerMessage((String) payload.get("conversationId"), messages.get(i)));
            }
        }
    }

    public ArrayList<BMessengerMessage> getMessages()
    {
        return messages;
    }
}
