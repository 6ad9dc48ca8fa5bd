package net.velvitro.instantmessage.event.conversation;

import java.util.ArrayList;

import net.velvitro.instantmessage.event.core.ErrorListener;
import net.velvitro.instantmessage.message.BMessengerMessage;

/**
 * Callback for a page of conversation messages; failures arrive through the inherited onError.
 */
public interface ConversationMessagesListener extends ErrorListener
{

	/**
	 * This will fire whenever the message list update from the API
	 *
	 * @param messages The Conversation Messages List
	 */
	void onMessages(ArrayList<BMessengerMessage> messages);
}
