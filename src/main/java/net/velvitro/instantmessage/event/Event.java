/*
 * Base event holding a type and a payload map. A null payload is replaced by an empty map, so
 * getPayload never returns null; the map itself is returned, not a copy.
 */
package net.velvitro.instantmessage.event;

import java.util.HashMap;

import net.velvitro.instantmessage.enums.BMessengerEventType;

public class Event
{
    private final HashMap<String, Object> payload;
    private BMessengerEventType type = BMessengerEventType.Unknown;

    public Event(BMessengerEventType type, HashMap<String, Object> payload)
    {
        this.type = type;
        if (payload == null)
            payload = new HashMap<>();
        this.payload = payload;
    }

    public HashMap<String, Object> getPayload()
    {
        return payload;
    }

    public BMessengerEventType getType()
    {
        return type;
    }
}
