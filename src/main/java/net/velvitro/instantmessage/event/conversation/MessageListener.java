package net.velvitro.instantmessage.event.conversation;

import net.velvitro.instantmessage.event.core.ErrorListener;
import net.velvitro.instantmessage.message.BMessengerMessage;

/**
 * Single-message callback; failures arrive through the inherited onError.
 */
public interface MessageListener extends ErrorListener
{

	/**
	 * This will fire whenever the message update from the API
	 *
	 * @param messengerMessage The Message Object
	 */
	void onMessage(BMessengerMessage messengerMessage);
}
