package net.velvitro.instantmessage.event.conversation;

public class ConversationEvent extends ConversationCloseEvent
{
    private String key;

    public String getKey()
    {
        return key;
    }

    /**
     * Subclass-only constructor that passes a null type and payload to the parent.
     */
    protected ConversationEvent()
    {
        super(null, null);
    }
}
