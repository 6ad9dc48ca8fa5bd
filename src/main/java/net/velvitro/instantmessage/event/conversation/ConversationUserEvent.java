/*
 * Conversation event for user-related actions. On top of the conversationId read by the parent, it
 * adds a BMessengerUser built from the payload's user map, or null when that map is absent.
 */
package net.velvitro.instantmessage.event.conversation;

import java.util.HashMap;

import net.velvitro.instantmessage.enums.BMessengerEventType;
import net.velvitro.instantmessage.BMessengerUser;

public class ConversationUserEvent extends ConversationCloseEvent
{
    private BMessengerUser user;

    public ConversationUserEvent(BMessengerEventType type, HashMap<String, Object> payload)
    {
        super(type, payload);
        if (payload.containsKey("user"))
            user = new BMessengerUser((HashMap<String, Object>) payload.get("user"));
    }

    public BMessengerUser getUser()
    {
        return user;
    }
}
