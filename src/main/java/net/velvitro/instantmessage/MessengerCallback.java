/*
 * Callback that reports either success or a BMessengerError for one operation.
 */
package net.velvitro.instantmessage;

import net.velvitro.instantmessage.enums.BMessengerError;

public interface MessengerCallback
{
    void onSuccess();
    void onError(BMessengerError error);
}
