/*
 * Event received from the server, with a success flag read from the payload. Its static parse
 * picks the concrete subclass for an action name, which is where incoming frames become typed
 * objects. Several subclasses touch the shared MessengerClient while being built, so parse has
 * side effects for those actions.
 */
package net.velvitro.instantmessage.event.core;

import java.util.Arrays;
import java.util.HashMap;

import net.velvitro.instantmessage.event.Event;
import net.velvitro.instantmessage.event.conversation.ConversationCloseEvent;
import net.velvitro.instantmessage.event.conversation.ConversationListEvent;
import net.velvitro.instantmessage.event.conversation.ConversationMessagesEvent;
import net.velvitro.instantmessage.event.conversation.ConversationNewEvent;
import net.velvitro.instantmessage.event.conversation.ConversationUserEvent;
import net.velvitro.instantmessage.event.message.MessageEvent;
import net.velvitro.instantmessage.event.message.MessageReadEvent;
import net.velvitro.instantmessage.event.user.UserListEvent;
import net.velvitro.instantmessage.event.user.UserStatusEvent;
import net.velvitro.instantmessage.enums.BMessengerError;
import net.velvitro.instantmessage.enums.BMessengerEventType;

public class ResponseEvent extends Event
{
    final Boolean success;
    BMessengerError error;

    public ResponseEvent(BMessengerEventType type, HashMap<String, Object> payload)
    {
        super(type, payload);
        // True only when the payload holds the Boolean true. A missing key, false, or a value of
        // another type, such as the string "true", gives false.
        success = Boolean.TRUE.equals(payload.get("success"));
    }

    /**
     * Compares the action with enum constant names, so matching is exact and case-sensitive; type
     * must not be null.
     */
    public static ResponseEvent parse(String type, HashMap<String, Object> payload)
    {
        if (type.equals(BMessengerEventType.MessageNew.name()))
            return new MessageEvent(BMessengerEventType.MessageNew, payload);
        else if (type.equals(BMessengerEventType.MessageRead.name()))
            return new MessageReadEvent(payload);
        else if (type.equals(BMessengerEventType.ConversationList.name()))
            return new ConversationListEvent(payload);
        else if (type.equals(BMessengerEventType.ConversationNew.name()))
            return new ConversationNewEvent(payload);
        else if (type.equals(BMessengerEventType.ConversationClose.name()))
            return new ConversationCloseEvent(BMessengerEventType.ConversationClose, payload);
        else if (type.equals(BMessengerEventType.ConversationListMessages.name()))
            return new ConversationMessagesEvent(payload);
        else
        {
            // Falls through to the user checks below when none of these six names match. For
            // example, "ConversationUserJoin" returns a ConversationUserEvent whose type is
            // ConversationUserJoin.
            for (BMessengerEventType item : Arrays.asList(BMessengerEventType.ConversationAdminAdd, BMessengerEventType.ConversationAdminDel,
                    BMessengerEventType.ConversationUserIdle, BMessengerEventType.ConversationUserIsWriting, BMessengerEventType.ConversationUserJoin, BMessengerEventType.ConversationUserLeave))
            {
                if (type.equals(item.name()))
                    return new ConversationUserEvent(item, payload);
            }
        }

        if (type.equals(BMessengerEventType.UserStatus.name()))
            return new UserStatusEvent(payload);

        if (type.equals(BMessengerEventType.UserBlockList.name()))
            return new UserListEvent(BMessengerEventType.UserBlockList, payload);
        if (type.equals(BMessengerEventType.UserListStatus.name()))
            return new UserListEvent(BMessengerEventType.UserListStatus, payload);

        // Block add and block delete carry no extra fields, so they become plain ResponseEvents
        // that keep their type.
        for (BMessengerEventType item : Arrays.asList(BMessengerEventType.UserBlockAdd, BMessengerEventType.UserBlockDel))
        {
            if (type.equals(item.name()))
                return new ResponseEvent(item, payload);
        }

        // Any other action name, including "Unknown", yields null, which SocketClient passes on to
        // its listeners.
        return null;
    }

    public BMessengerError getError()
    {
        return error;
    }
}
