package net.velvitro.instantmessage.event.conversation;

import java.util.HashMap;

public class ConversationEvent extends ConversationCloseEvent
{
    private String key;

    public String getKey()
    {
        return key;
    }

    /**
     * Subclass-only constructor that passes a null type and an empty payload to the parent.
     */
    protected ConversationEvent()
    {
        super(null, new HashMap<String, Object>());
    }
}
