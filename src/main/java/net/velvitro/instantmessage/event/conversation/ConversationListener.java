package net.velvitro.instantmessage.event.conversation;

import net.velvitro.instantmessage.Conversation;
import net.velvitro.instantmessage.event.core.ErrorListener;

/**
 * Single-conversation callback; failures arrive through the inherited onError.
 */
public interface ConversationListener extends ErrorListener
{
	/**
	 * This will fire whenever the conversation update from the API
	 *
	 * @param conversation The Conversation Object
	 */
	void onConversation(Conversation conversation);
}
