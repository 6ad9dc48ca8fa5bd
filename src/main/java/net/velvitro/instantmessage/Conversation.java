/*
 * Keeps a local copy of one conversation's members, admins, name, dates, last message and unread
 * count, decoded from a server payload. Each instance has its own per-event-type listener lists.
 * The constructor registers internal listeners that keep name, admins, users, lastMessage and
 * unreadCount current as events reach dispatchEvent. User actions such as sending, leaving, typing
 * and paging messages are built into request objects and sent at once. copyFrom lets the client
 * refresh an existing instance in place, so the listeners registered on it survive a reload.
 */
package net.velvitro.instantmessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.velvitro.instantmessage.enums.BMessengerEventType;
import net.velvitro.instantmessage.event.conversation.ConversationEvent;
import net.velvitro.instantmessage.event.conversation.ConversationMessagesListener;
import net.velvitro.instantmessage.event.conversation.ConversationUserEvent;
import net.velvitro.instantmessage.event.conversation.MessageListener;
import net.velvitro.instantmessage.event.core.EventListener;
import net.velvitro.instantmessage.event.core.ResponseEvent;
import net.velvitro.instantmessage.event.core.ResponseListener;
import net.velvitro.instantmessage.event.message.MessageEvent;
import net.velvitro.instantmessage.library.MsgPack;
import net.velvitro.instantmessage.message.BMessengerMessage;
import net.velvitro.instantmessage.request.conversation.ConversationMessagesRequest;
import net.velvitro.instantmessage.request.conversation.ConversationTargetRequest;
import net.velvitro.instantmessage.request.conversation.activity.ConversationIdleRequest;
import net.velvitro.instantmessage.request.conversation.activity.ConversationWritingRequest;
import net.velvitro.instantmessage.request.message.MessageNewRequest;

public class Conversation {
    private ArrayList<BMessengerUser> users = new ArrayList<>();
    private ArrayList<BMessengerUser> admins = new ArrayList<>();
    public String name;
    private Long startDate;
    private Long lastUpdate;
    private BMessengerUser startedBy;
    private BMessengerMessage lastMessage;
    private Integer unreadCount = 0;
    /**
     * Listeners keyed by event type; each list keeps registration order, and dispatchEvent calls
     * them in that order.
     */
    private HashMap<BMessengerEventType, ArrayList<EventListener>> eventListeners = new HashMap<>();
    private String id;

    public ArrayList<BMessengerUser> getUsers() {
        return users;
    }

    /**
     * Creates the list for a type on first use. The listener is returned so the caller can keep it
     * and later pass it to removeEventListener.
     */
    public EventListener addEventListener(BMessengerEventType type, EventListener listener) {
        if (!eventListeners.containsKey(type)) {
            eventListeners.put(type, new ArrayList<>());
        }
        eventListeners.get(type).add(listener);

        return listener;
    }

    public void sendMessage(BMessengerMessage message, MessageListener listener) {
        new MessageNewRequest(message, listener).send();
    }

    /**
     * Matches on identifier only, the same rule BMessengerUser.equals applies.
     */
    public boolean hasUser(BMessengerUser user) {
        for (int i = 0; i < users.size(); i++) {
            if (users.get(i).getIdentifier().equals(user.getIdentifier())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removal is requested by sending a ConversationUserLeave request for this conversation; the
     * local users list changes only when the matching event is dispatched back.
     */
    public void removeUser(BMessengerUser user, ResponseListener listener) {
        new ConversationTargetRequest(BMessengerEventType.ConversationUserLeave, this, user, listener).send();
    }

    public void getMessages(Integer startDate, Integer endDate, BMessengerMessage lastMessage, Integer numberOfResults, ConversationMessagesListener listener) {
        new ConversationMessagesRequest(this, startDate, endDate, lastMessage, numberOfResults, listener).send();
    }

    /**
     * Calls every listener registered for the event's type, including the internal ones added by
     * the constructor. It does nothing when no listener exists for that type.
     */
    public void dispatchEvent(ResponseEvent event) {
        ArrayList<EventListener> listeners = eventListeners.get(event.getType());
        if (listeners != null) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onEvent(event);
            }
        }
    }

    public void notifyUserIsWriting(ResponseListener listener) {
        new ConversationWritingRequest(this, listener).send();
    }

    /**
     * Searches every type's list and removes only the first occurrence found, then stops; returns
     * false if the listener is registered under no type.
     */
    public boolean removeEventListener(EventListener listener) {
        for (Map.Entry<BMessengerEventType, ArrayList<EventListener>> entry : eventListeners.entrySet()) {
            if (entry.getValue().remove(listener)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the decoded state but leaves id and eventListeners untouched, so this instance keeps
     * its identity and subscribers. The users and admins lists are taken by reference, so they are
     * shared with item afterwards.
     */
    void copyFrom(Conversation item) {
        this.users = item.users;
        this.admins = item.admins;
        this.name = item.name;
        this.startDate = item.startDate;
        this.lastUpdate = item.lastUpdate;
        this.startedBy = item.startedBy;
        this.lastMessage = item.lastMessage;
        this.unreadCount = item.unreadCount;
    }

    public void notifyUserIdle(ResponseListener listener) {
        new ConversationIdleRequest(this, listener).send();
    }

    public boolean isAdmin(BMessengerUser user) {
        for (int i = 0; i < admins.size(); i ++) {
            if (admins.get(i).getIdentifier().equals(user.getIdentifier())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decodes a server map. Optional keys such as "unreadMessages", "startBy", "lastMessage",
     * "userList" and "adminList" are read only when present, so missing ones leave the field
     * defaults: unreadCount 0, empty lists and null references.
     */
    public Conversation(HashMap<String, Object> contents) {
      this.id = (String) contents.get("_id");
      this.name = (String) contents.get("name");
      this.startDate = MsgPack.toLong(contents.get("startDate"));
      this.lastUpdate = MsgPack.toLong(contents.get("lastUpdate"));
      if (contents.get("unreadMessages") != null)
          this.unreadCount = (Integer) contents.get("unreadMessages");
      Object userObject = contents.get("startBy");
      if (userObject != null)
          this.startedBy = new BMessengerUser((HashMap<String, Object>) userObject);

      Object messageObject = contents.get("lastMessage");
      if (messageObject != null)
          this.lastMessage = new BMessengerMessage(this.id, (HashMap<String, Object>) messageObject);

      ArrayList<HashMap<String, Object>> ulist = (ArrayList<HashMap<String, Object>>) contents.get("userList");
      if (ulist != null) {
          for (int i = 0; i < ulist.size(); i ++) {
              this.users.add(new BMessengerUser(ulist.get(i)));
          }
      }

      ArrayList<HashMap<String, Object>> alist = (ArrayList<HashMap<String, Object>>) contents.get("adminList");
      if (alist != null) {
          for (int i = 0; i < alist.size(); i ++) {
              this.admins.add(new BMessengerUser(alist.get(i)));
          }
      }

      // Keeps the local name in step with rename events; the new name is taken from the event's
      // key.
      addEventListener(BMessengerEventType.ConversationRename, new EventListener() {
          @Override
          public void onEvent(ResponseEvent response) {
              if (response instanceof ConversationEvent) {
                  ConversationEvent event = (ConversationEvent) response;
                  name = event.getKey();
              }
          }
      });

      // Records each new message as lastMessage. It increments unreadCount only when the current
      // user neither sent it nor appears in its readBy list. For example, a message from another
      // user that the current user has not read raises the count from 2 to 3.
      addEventListener(BMessengerEventType.MessageNew, new EventListener() {
          @Override
          public void onEvent(ResponseEvent response) {
              if (response instanceof MessageEvent) {
                  MessageEvent event = (MessageEvent) response;
                  lastMessage = event.getMessage();
                  BMessengerUser currentUser = MessengerClient.getInstance().getCurrentUser();
                  if (!currentUser.equals(lastMessage.getUser()) && !lastMessage.getReadBy().contains(currentUser)) {
                      unreadCount ++;
                  }
              }

          }
      });
      // isAdmin checks first, so a repeated add event for the same identifier does not create a
      // duplicate entry.
      addEventListener(BMessengerEventType.ConversationAdminAdd, new EventListener() {
          @Override
          public void onEvent(ResponseEvent response) {
              if (response instanceof ConversationUserEvent) {
                  ConversationUserEvent event = (ConversationUserEvent) response;
                  if (!isAdmin(event.getUser())) {
                      admins.add(event.getUser());
                  }
              }
          }
      });
      addEventListener(BMessengerEventType.ConversationAdminDel, new EventListener() {
          @Override
          public void onEvent(ResponseEvent response) {
              if (response instanceof ConversationUserEvent) {
                  ConversationUserEvent event = (ConversationUserEvent) response;
                  // List.remove uses BMessengerUser.equals, so the entry with the same identifier
                  // is removed even when the event carries a different instance.
                  admins.remove(event.getUser());
              }
          }
      });
      // hasUser checks first, so a repeated join event for the same identifier leaves a single
      // entry.
      addEventListener(BMessengerEventType.ConversationUserJoin, new EventListener() {
          @Override
          public void onEvent(ResponseEvent response) {
              if (response instanceof ConversationUserEvent) {
                  ConversationUserEvent event = (ConversationUserEvent) response;
                  if (!hasUser(event.getUser())) {
                      users.add(event.getUser());
                  }
              }
          }
      });
      // As with admin removal, the member is matched by identifier through equals.
      addEventListener(BMessengerEventType.ConversationUserLeave, new EventListener() {
          @Override
          public void onEvent(ResponseEvent response) {
              if (response instanceof ConversationUserEvent) {
                  ConversationUserEvent event = (ConversationUserEvent) response;
                  users.remove(event.getUser());
              }
          }
      });
    }

    public BMessengerMessage getLastMessage() {
        return lastMessage;
    }

    public Long getLastUpdate() {
        return lastUpdate;
    }

    public Integer getUnreadCount() {
        return unreadCount;
    }
    /**
     * Two conversations are equal when they are the same instance or share an id; MessengerClient
     * relies on this in indexOf and contains to find the local copy of a conversation reloaded
     * from the server.
     */
    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) || (obj instanceof Conversation && ((Conversation) obj).id.equals(id));
    }

    public String getId() {
        return id;
    }
}
