package net.velvitro.instantmessage.event.core;

/**
 * Receives parsed events; the event may be any ResponseEvent subclass.
 */
public interface EventListener
{
    /**
     * This will fire whenever an event is triggered from the API
     *
     * @param event The Event
     */
    void onEvent(ResponseEvent event);
}
