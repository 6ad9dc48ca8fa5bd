/*
 * Response event that turns the payload's conversations list of maps into Conversation objects and
 * hands them to the shared MessengerClient. Building this event therefore also touches client-wide
 * state.
 */
package net.velvitro.instantmessage.event.conversation;

import java.util.ArrayList;
import java.util.HashMap;

import net.velvitro.instantmessage.Conversation;
import net.velvitro.instantmessage.MessengerClient;
import net.velvitro.instantmessage.enums.BMessengerEventType;
import net.velvitro.instantmessage.event.core.ResponseEvent;

public class ConversationListEvent extends ResponseEvent
{
    private ArrayList<Conversation> conversations = new ArrayList<>();

    public ConversationListEvent(HashMap<String, Object> payload)
    {
        super(BMessengerEventType.ConversationList, payload);

        if (payload.containsKey("conversations"))
        {
            ArrayList<HashMap<String, Object>> conversations = (ArrayList<HashMap<String, Object>>) payload.get("conversations");
            for (int i = 0; i < conversations.size(); i++)
            {
                this.conversations.add(new Conversation(conversations.get(i)));
            }
            // The list kept is whatever syncConversations returns, not the freshly built one.
            // Without a conversations key no sync happens and the list stays empty.
            this.conversations = MessengerClient.getInstance().syncConversations(this.conversations);
        }
    }

    public ArrayList<Conversation> getConversations()
    {
        return conversations;
    }
}
