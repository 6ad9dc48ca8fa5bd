/*
 * Names the kinds of events and requests the messenger exchanges. Requests pass one as their type,
 * and response handlers compare a reply's type against one to decide between success and error
 * handling.
 */
package net.velvitro.instantmessage.enums;

public enum BMessengerEventType {
    Unknown,
    Notice,
    All,
    MessageNew,
    MessageRead,
    MessageReceived,
    UserListStatus,

    UserStatus,
    UserBlockAdd,
    UserBlockDel,
    UserBlockList,

    ConversationList,
    ConversationNew,
    ConversationListMessages,
    ConversationAdminAdd,
    ConversationAdminDel,
    ConversationClose,
    ConversationUserJoin,
    ConversationUserLeave,
    ConversationUserInvite,
    ConversationUserKick,
    ConversationUserIsWriting,
    ConversationUserIdle,
    ConversationRename
}
