/*
 * Callback that SocketClient gives a parsed reply or an unsolicited server event to.
 */
package net.velvitro.instantmessage.event.core;

import net.velvitro.instantmessage.enums.BMessengerError;

public interface ResponseListener
{
    void onResponse(ResponseEvent response);
    void onError(BMessengerError error);
}
