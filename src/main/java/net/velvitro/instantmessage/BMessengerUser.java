/*
 * Holds one messenger user's identifier, primary key, online state, last-seen time and free-form
 * metadata. It is built either from a bare identifier or from a decoded message map. Equality and
 * hashing use only the identifier, so lookups and removals in lists treat two instances with the
 * same identifier as the same user.
 */
package net.velvitro.instantmessage;

import java.io.Serializable;
import java.util.HashMap;

import net.velvitro.instantmessage.enums.BMessengerUserState;
import net.velvitro.instantmessage.library.MsgPack;

public class BMessengerUser implements Serializable {
    private String identifier = "";
    private String primaryKey = "";
    private BMessengerUserState state = BMessengerUserState.Offline;
    private Long lastSeen = 0L;
    private HashMap<String, Object> metaData;

    public BMessengerUser(String identifier) {
        this.identifier = identifier;
    }

    /**
     * Reads the keys "lastSeen", "primaryKey", "identifier", "metaData" and "online" from a
     * decoded payload, and converts lastSeen through MsgPack.toLong.
     */
    public BMessengerUser(HashMap<String, Object> contents) {
        this.lastSeen = MsgPack.toLong(contents.get("lastSeen"));
        this.primaryKey = (String) contents.get("primaryKey");
        this.identifier = (String) contents.get("identifier");
        this.metaData = (HashMap<String, Object>) contents.get("metaData");
        // The boolean "online" flag becomes the state: true gives Online and false gives Offline.
        this.state = ((Boolean) contents.get("online")) ? BMessengerUserState.Online : BMessengerUserState.Offline;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getMetaDataValue(String key) {
        return (String) metaData.get(key);
    }

    /**
     * Returns defaultValue when no metadata map was set, as with the identifier-only constructor,
     * or when the key is absent; otherwise the stored value is cast to String.
     */
    public String getMetaDataOrDefault(String key, String defaultValue) {
        if (metaData != null && metaData.containsKey(key)) {
            return (String) metaData.get(key);
        }
        return defaultValue;
    }

    public HashMap<String, Object> getMetaData() {
        return metaData;
    }

    /**
     * Only identifiers are compared, so users built from different payloads with the same
     * identifier are equal; hashCode below uses the same field to stay consistent.
     */
    @Override
    public boolean equals(Object obj) {
        if ((obj instanceof BMessengerUser)) {
            BMessengerUser user = (BMessengerUser) obj;
            return user.identifier.equals(identifier);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(identifier);
    }
}
