package net.velvitro.instantmessage.event.core;

import net.velvitro.instantmessage.enums.BMessengerError;

/**
 * Shared onError base for the conversation and message listeners.
 */
public interface ErrorListener
{
    /**
     * This will fire whenever an error occurs
     *
     * @param error The BMessengerError Object
     */
    void onError(BMessengerError error);
}
