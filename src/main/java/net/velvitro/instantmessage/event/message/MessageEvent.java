/*
 * Extends its parent event: when the data map holds a nested "message" map, it also builds a
 * BMessengerMessage from it.
 */
package net.velvitro.instantmessage.event.message;

import java.util.HashMap;

import net.velvitro.instantmessage.enums.BMessengerEventType;
import net.velvitro.instantmessage.message.BMessengerMessage;
import net.velvitro.instantmessage.event.conversation.ConversationCloseEvent;

public class MessageEvent extends ConversationCloseEvent {
    private BMessengerMessage message;

    public MessageEvent(BMessengerEventType type, HashMap<String, Object> data) {
        super(type, data);

        // The message takes the conversationId field as it stands after the parent constructor has
        // run. Without a "message" key, the message field stays null.
        if(data.containsKey("message"))
            message = new BMessengerMessage(conversationId, (HashMap<String, Object>) data.get("message"));
    }

    public BMessengerMessage getMessage() { return message; }
}
