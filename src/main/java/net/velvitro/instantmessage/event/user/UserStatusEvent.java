/*
 * UserStatus response event that reads a single user from the nested "user" map of the data.
 */
package net.velvitro.instantmessage.event.user;

import java.util.HashMap;

import net.velvitro.instantmessage.BMessengerUser;
import net.velvitro.instantmessage.enums.BMessengerEventType;
import net.velvitro.instantmessage.event.core.ResponseEvent;

public class UserStatusEvent extends ResponseEvent {
    BMessengerUser user;

    public UserStatusEvent(HashMap<String, Object> data) {
        super(BMessengerEventType.UserStatus, data);

        // Without a "user" key, the user field stays null.
        if(data.containsKey("user"))
            user = new BMessengerUser((HashMap<String, Object>) data.get("user"));
    }
}
