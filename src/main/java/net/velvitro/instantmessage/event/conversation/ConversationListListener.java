package net.velvitro.instantmessage.event.conversation;

import java.util.ArrayList;

import net.velvitro.instantmessage.Conversation;
import net.velvitro.instantmessage.event.core.ErrorListener;

/**
 * Callback for a whole conversation list; failures arrive through the inherited onError instead.
 */
public interface ConversationListListener extends ErrorListener
{
	/**
	 * This will fire whenever the conversation list update from the API
	 *
	 * @param conversations The Conversation List
	 */
	void onConversationList(ArrayList<Conversation> conversations);
}
