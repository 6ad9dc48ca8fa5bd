/*
 * Holds the views of one message row: avatar, text, infos and status, looked up in my_message_item
 * for VIEW_TYPE_OUT and in message_item for any other view type. ConversationActivity reads
 * message to mark visible messages from other participants as viewed.
 */
package com.raltetec.messagerie;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltetec.app.R;

import net.velvitro.instantmessage.event.core.EventListener;
import net.velvitro.instantmessage.message.BMessengerMessage;

public class MessageHolder extends RecyclerView.ViewHolder {
	final ImageView avatar;
	final TextView text;
	final TextView infos;
	final TextView status;

	/**
	 * ConversationActivity skips any holder whose message is still null.
	 */
	BMessengerMessage message;
	EventListener messageListener;

	// view type 2 uses the layout of the current user's own messages
	MessageHolder(ViewGroup parent, int viewType) {
		super(LayoutInflater.from(parent.getContext()).
				inflate(
						(viewType == MessageAdapter.VIEW_TYPE_OUT) ? R.layout.my_message_item : R.layout.message_item,
						parent,
						false
				)
		);
		avatar = (ImageView) itemView.findViewById(R.id.msg_avatar);
		text = (TextView) itemView.findViewById(R.id.msg_txt);
		infos = (TextView) itemView.findViewById(R.id.msg_infos);
		status = (TextView) itemView.findViewById(R.id.msg_status);
	}

}
