/*
 * Holds one attachment of a message, read from a decoded key-value map and written back into one
 * by toMap, which BMessengerMessage calls while building its own map.
 */
package net.velvitro.instantmessage.message;

import java.io.Serializable;
import java.util.HashMap;

public class BMessengerAttachment implements Serializable {
    private final BMessengerMessage message;
    private String identifier;
    private String mimeType;
    private String fileName;
    private Long fileSize;
    private byte[] fileData;
    private byte[] previewData;

    public BMessengerAttachment(BMessengerMessage message, HashMap<String, Object> dict) {
        this.message = message;

        identifier = (String) dict.get("identifier");
        mimeType = (String) dict.get("mimeType");
        fileName = (String) dict.get("fileName");
        // fileSize may arrive as a Long or an Integer; an Integer such as 512 is widened to 512L
        // so the field holds a Long either way.
        fileSize = (dict.get("fileSize") instanceof Long ? (Long) dict.get("fileSize") : (long) (Integer) dict.get("fileSize"));
        if (dict.containsKey("fileData")) fileData = (byte[]) dict.get("fileData");
        if (dict.containsKey("previewData")) previewData = (byte[]) dict.get("previewData");
    }

    /**
     * Only mimeType, fileName, fileSize and fileData are written; identifier and previewData are
     * not.
     */
    HashMap<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("mimeType", mimeType);
        map.put("fileName", fileName);
        map.put("fileSize", fileSize);
        map.put("fileData", fileData);

        return map;
    }
}
