/*
 * Models one chat message, built either locally from a conversation id and text, starting in state
 * Wait, or from a decoded map, starting in state Sent. The map constructor hands location, each
 * attachment, reader, target and the sender to their own classes, each parsing its own sub-map.
 * toMap goes the other way, asking the location and each attachment for their maps. markRead moves
 * the state to Read once and sends a read request for this message.
 */
package net.velvitro.instantmessage.message;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.velvitro.instantmessage.BMessengerUser;
import net.velvitro.instantmessage.event.core.ResponseListener;
import net.velvitro.instantmessage.request.message.MessageReadRequest;
import net.velvitro.instantmessage.enums.BMessengerMessageType;
import net.velvitro.instantmessage.library.MsgPack;

public class BMessengerMessage implements Serializable {
    public String conversationId;
    private String identifier;
    private String text = "";
    private BMessengerMessageState state = BMessengerMessageState.Wait;
    private BMessengerMessageType type = BMessengerMessageType.Default;
    private BMessengerMessageLocation location;
    private ArrayList<BMessengerUser> targets = new ArrayList<>();
    private ArrayList<BMessengerUser> readBy = new ArrayList<>();
    private HashMap<String, Object> metaData;
    private ArrayList<BMessengerAttachment> attachments = new ArrayList<>();
    private BMessengerUser user;
    private Long sendTime = 0L;

    public BMessengerMessage(String conversationId, String text) {
        this.conversationId = conversationId;
        this.text = text;
    }

    public BMessengerMessage(String conversationId, HashMap<String, Object> dict) {
        this.conversationId = conversationId;
        state = BMessengerMessageState.Sent;

        if (dict.containsKey("type")) {
            Object code = dict.get("type");
            // A type value that is not an Integer falls back to code 0.
            type = BMessengerMessageType.fromCode((code instanceof Integer ? (Integer) code : 0));
        }

        identifier = (String) dict.get("identifier");
        text = (String) dict.get("textMessage");
        sendTime = MsgPack.toLong(dict.get("sendTime"));

        // A location is built only when the key holds a non-empty map; a null or empty map leaves
        // location null, and toMap then leaves the key out.
        if (dict.containsKey("location") && dict.get("location") != null) {
            HashMap<String, Object> locationData = (HashMap<String, Object>) dict.get("location");
            if (locationData.size() > 0) {
                location = new BMessengerMessageLocation(locationData);
            }
        }

        metaData = (HashMap<String, Object>) dict.get("metaData");

        if (dict.containsKey("attachments")) {
            ArrayList<Object> attachments = (ArrayList<Object>) dict.get("attachments");
            for (int i = 0; i < attachments.size(); i++) {
                // Each attachment keeps a reference back to this message.
                this.attachments.add(new BMessengerAttachment(this, (HashMap<String, Object>) attachments.get(i)));
            }
        }

        // readBy and targets add to the lists created at field initialisation, so a missing key
        // leaves them empty rather than null.
        if (dict.containsKey("readBy")) {
            ArrayList<Object> readBy = ((ArrayList<Object>) dict.get("readBy"));
            for (int i = 0; i < readBy.size(); i++) {
                this.readBy.add(new BMessengerUser((HashMap<String, Object>) readBy.get(i)));
            }
        }

        if (dict.containsKey("targets")) {
            ArrayList<Object> targets = ((ArrayList<Object>) dict.get("targets"));
            for (int i = 0; i < targets.size(); i++) {
                this.targets.add(new BMessengerUser((HashMap<String, Object>) targets.get(i)));
            }
        }

        // Without a user key, user stays null.
        if (dict.containsKey("user")) this.user = new BMessengerUser((HashMap<String, Object>) dict.get("user"));
    }

    public HashMap<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>();

        // identifier, state, readBy, targets, user and sendTime are not written.
        map.put("conversationId", conversationId);
        map.put("textMessage", text);
        map.put("type", this.type.getCode());

        if (location != null) map.put("location", location.toMap());

        map.put("metaData", metaData);

        // The attachments key is always put, as an empty list when there are none.
        ArrayList<Object> attachments = new ArrayList<>();

        if (this.attachments != null) {
            for (int i = 0; i < this.attachments.size(); i++) {
                attachments.add(this.attachments.get(i).toMap());
            }
        }

        map.put("attachments", attachments);

        return map;
    }

    public void markRead(ResponseListener listener) {
        // Returning early when already Read stops a second read request for the same message; the
        // state is set before sending, and this method does not reset it if the request fails.
        if (state.equals(BMessengerMessageState.Read)) return;

        this.state = BMessengerMessageState.Read;
        new MessageReadRequest(this, listener).send();
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getText() {
        return text;
    }

    public BMessengerUser getUser() {
        return user;
    }

    /**
     * sendTime is taken as milliseconds since the epoch; a locally built message keeps 0 and so
     * reports the epoch itself.
     */
    public Date getSendTime() {
        Date date = new Date();
        date.setTime(sendTime);
        return date;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality rests on identifier alone; a message with no identifier, as with the text
        // constructor, equals only one with none.
        if (!(obj instanceof BMessengerMessage)) return false;
        return java.util.Objects.equals(((BMessengerMessage) obj).getIdentifier(), identifier);
    }

    @Override
    public int hashCode() {
        // Hashes on identifier alone to match equals; a null identifier hashes to 0.
        return java.util.Objects.hashCode(identifier);
    }

    public BMessengerMessageType getType() {
        return type;
    }

    public ArrayList<BMessengerUser> getReadBy() {
        // Returns the list itself, so a caller's changes alter this message.
        return readBy;
    }
}
