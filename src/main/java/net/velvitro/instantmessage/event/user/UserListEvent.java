/*
 * Response event holding a list of users, each built from one map inside the "users" entry of the
 * data.
 */
package net.velvitro.instantmessage.event.user;

import java.util.ArrayList;
import java.util.HashMap;

import net.velvitro.instantmessage.BMessengerUser;
import net.velvitro.instantmessage.enums.BMessengerEventType;
import net.velvitro.instantmessage.event.core.ResponseEvent;

public class UserListEvent extends ResponseEvent {
    private ArrayList<BMessengerUser> users;

    public UserListEvent(BMessengerEventType type, HashMap<String, Object> data) {
        super(type, data);
        // The list is created before the key check, so a missing "users" key leaves an empty list
        // rather than null.
        users = new ArrayList<>();

        if(data.containsKey("users")) {
            // Each element is cast to a map and converted in list order.
            ArrayList<Object> usersObj = (ArrayList<Object>) data.get("users");
            for(int u = 0; u < usersObj.size(); u++)
                users.add(new BMessengerUser((HashMap<String, Object>) usersObj.get(u)));
        }
    }
}
