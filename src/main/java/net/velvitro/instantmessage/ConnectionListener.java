/*
 * Callback for connection status changes and for errors that come with a message text.
 */
package net.velvitro.instantmessage;

public interface ConnectionListener
{
    void onStatusChanged(boolean connected);
    void onError(Throwable error, String errorMessage);
}
