/*
 * Represents a MessageRead event. It also reads a user from the nested "user" map, on top of the
 * message and conversation data its parents handle.
 */
package net.velvitro.instantmessage.event.message;

import java.util.HashMap;

import net.velvitro.instantmessage.BMessengerUser;
import net.velvitro.instantmessage.enums.BMessengerEventType;

public class MessageReadEvent extends MessageEvent {
    private BMessengerUser user;

    public MessageReadEvent(HashMap<String, Object> data) {
        super(BMessengerEventType.MessageRead, data);

        // Without a "user" key, the user field stays null.
        if(data.containsKey("user"))
            user = new BMessengerUser((HashMap<String, Object>) data.get("user"));
    }
}
