/*
 * Lists conversations in a RecyclerView, one conversation_item row each, showing the other
 * participant's name, status colour and avatar, plus the last message with its date and an unread
 * badge. The adapter owns its list, and setConversations, updateConversation, addConversation and
 * the leave action each change it and then call notifyDataSetChanged. Each row holder keeps the
 * conversation it was last bound to. A tap opens ConversationActivity for that conversation, and a
 * long press offers open, profile and leave choices.
 */
package com.raltetec.messagerie;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.raltetec.app.ProfileActivity;
import com.raltetec.app.R;
import com.raltetec.model.User;
import com.raltetec.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import net.velvitro.instantmessage.BMessengerUser;
import net.velvitro.instantmessage.Conversation;
import net.velvitro.instantmessage.MessengerClient;
import net.velvitro.instantmessage.event.core.ResponseEvent;
import net.velvitro.instantmessage.event.core.ResponseListener;
import net.velvitro.instantmessage.event.message.MessageEvent;
import net.velvitro.instantmessage.enums.BMessengerError;
import net.velvitro.instantmessage.message.BMessengerMessage;

public class ConversationAdapter extends RecyclerView.Adapter<ConversationAdapter.ConversationHolder> {
	private final ArrayList<Conversation> conversations = new ArrayList<>();
	/**
	 * Two lines in the device locale: the day with the full month name, then hours and minutes on
	 * a 24-hour clock.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM\nHH:mm", Locale.getDefault());
	/**
	 * Read once when the adapter is built; its im hashkey tells the other participants apart from
	 * the user.
	 */
	private final User currentUser = User.getCurrentUser();

	@Override
	public ConversationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}

	public ConversationHolder createHolder(ViewGroup parent, int viewType) {
		LayoutInflater layoutInflater;
		View theInflatedView;
		layoutInflater = LayoutInflater.from(parent.getContext());
		// Inflated with no parent, unlike the holders of the message list, which pass their
		// parent.
		theInflatedView = layoutInflater.inflate(R.layout.conversation_item, null);
		return new ConversationHolder(theInflatedView);
	}

	@Override
	public void onBindViewHolder(ConversationHolder holder, int position) {
		bindHolder(holder, position);
	}

	public void bindHolder(ConversationHolder holder, int position) {
		Conversation conv = conversations.get(position);
		holder.conversation = conv;
		ArrayList<BMessengerUser> users = conv.getUsers();
		String author = "";
		Context ctx = holder.itemView.getContext();
		int avatar = R.drawable.no_avatar_wi;
		BMessengerUser userObj = null;
		// Takes the first participant whose identifier is not the current user's.
		for (int j = 0; j < users.size(); j++) {
			if (!users.get(j).getIdentifier().equals(currentUser.getImHashkey())) {
				userObj = users.get(j);
				break;
			}
		}

		if (userObj != null) {
			HashMap<String, Object> userData = userObj.getMetaData();
			// The author reads as prenom plus the initial of nom and a dot only when both keys
			// exist and nom is non-empty; otherwise it stays empty.
			if (userData.containsKey("nom") && userData.containsKey("prenom")) {
				String nom = (String) userData.get("nom");
				if (!nom.isEmpty()) {
					author = userData.get("prenom") + " " + nom.substring(0, 1) + ".";
				}
			}

			// WO, WI and WIP each set their own author colour, and WO also switches the default
			// avatar to the wo picture. Any other status, or none, leaves the colour the view
			// already had.
			if (userData.containsKey("status")) {
				final String status = (String) userData.get("status");
				switch (status) {
					case "WO":
						holder.author.setTextColor(
								ContextCompat.getColor(
										ctx,
										R.color.wo
								)
						);
						avatar = R.drawable.no_avatar_wo;
						break;
					case "WI":
						holder.author.setTextColor(
								ContextCompat.getColor(
										ctx,
										R.color.wi
								)
						);
						break;
					case "WIP":
						holder.author.setTextColor(
								ContextCompat.getColor(
										ctx,
										R.color.wip
								)
						);
						break;
				}
			}

			String urlPhoto = userObj.getMetaDataOrDefault("avatar", "");
			if (!urlPhoto.isEmpty()) {
				int maxWidth = AppUtils.dpToPx(
						ctx,
						80
				);
				Picasso.get().load(urlPhoto + "?size=" + maxWidth).into(holder.avatar);
			} else {
				// Cancelling first keeps a Picasso load started for this holder's previous binding
				// from replacing the default picture when it finishes.
				Picasso.get().cancelRequest(holder.avatar);
				holder.avatar.setImageResource(avatar);
			}
			holder.author.setText(author);
		} else {
			// With no other participant the row shows the current user's own avatar and text.
			int maxWidth = AppUtils.dpToPx(
					ctx,
					80
			);
			Picasso.get().load(currentUser.getAvatar() + "?size=" + maxWidth).into(holder.avatar);
			holder.author.setText(User.getCurrentUser().toString());
		}

		BMessengerMessage msg = conv.getLastMessage();
		if (msg != null) {
			Integer unreadCount = conv.getUnreadCount();
			// The badge shows only for a positive unread count; zero hides it.
			if(unreadCount > 0){
				holder.notificationBadge.setVisibility(View.VISIBLE);
				holder.notificationBadge.setText(unreadCount.toString());
			}else{
				holder.notificationBadge.setVisibility(View.GONE);
			}

			holder.messageText.setText(msg.getText());
			holder.messageDate.setText(dateFormat.format(msg.getSendTime()));
		} else {
			holder.notificationBadge.setVisibility(View.GONE);
			holder.messageText.setText(R.string.no_message_in_this_conversation);
			holder.messageDate.setText("");
		}
	}

	@Override
	public int getItemCount() {
		return conversations.size();
	}

	/**
	 * Copies the elements into the adapter's own list, so later changes to the caller's list do
	 * not reach the rows.
	 */
	public void setConversations(ArrayList<Conversation> conversations) {
		this.conversations.clear();
		this.conversations.addAll(conversations);
		notifyDataSetChanged();
	}

	/**
	 * Replaces the first row whose id matches with the object MessengerClient now returns for that
	 * id. An id that is not listed changes nothing.
	 */
	public void updateConversation(MessageEvent msg) {
		String conversationId = msg.getConversationId();
		for (int i = 0; i < conversations.size(); i++) {
			if (conversations.get(i).getId().equals(conversationId)) {
				Log.i("MsgFrag", "--->update item " + MessengerClient.getInstance().getConversation(conversationId).getUnreadCount());
				conversations.set(i, MessengerClient.getInstance().getConversation(conversationId));
				notifyDataSetChanged();
				break;
			}
		}
	}

	public void addConversation(Conversation conversation) {
		// Skips a conversation already in the list by equals, so a repeated add leaves one row.
		if (!conversations.contains(conversation)) {
			conversations.add(conversation);
			notifyDataSetChanged();
		}
	}

	class ConversationHolder extends RecyclerView.ViewHolder {
		/**
		 * Set on each bind and read by the click handlers at click time.
		 */
		Conversation conversation;
		final ImageView avatar;
		final TextView author;
		final TextView messageText;
		final TextView messageDate;
		final TextView notificationBadge;


		ConversationHolder(View v) {
			super(v);
			avatar = (ImageView) v.findViewById(R.id.msg_avatar);
			author = (TextView) v.findViewById(R.id.msg_author);
			messageText = (TextView) v.findViewById(R.id.msg_txt);
			messageDate = (TextView) v.findViewById(R.id.msg_date);
			notificationBadge = (TextView) v.findViewById(R.id.conv_notif);

			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openConversation(v.getContext());
				}
			});

			v.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(final View v) {
					// Kept, as the holder may be bound to another conversation meanwhile.
					final Conversation conversation = ConversationHolder.this.conversation;
					AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
					final Context ctx = v.getContext();
					builder.setTitle(conversation.name);
					// the profile entry is only offered when there is another participant
					final CharSequence[] items;
					if(conversation.getUsers().size() > 1){
						items = new CharSequence[]{
								ctx.getString(R.string.show_the_conversation),
								ctx.getString(R.string.show_the_profile),
								ctx.getString(R.string.leave_conversation),
						};
					}else{
						items = new CharSequence[]{
								ctx.getString(R.string.show_the_conversation),
								ctx.getString(R.string.leave_conversation),
						};
					}
					builder.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							// Index 0 always opens the conversation. With three items, 1 is the
							// profile and 2 is leave; with two items, 1 is leave, which is why the
							// profile branch also checks items.length.
							if(which == 0) {
								openConversation(ctx);
							}else{
								if(which == 1 && items.length > 2){
									ArrayList<BMessengerUser> users = conversation.getUsers();
									if(users.size() < 2)
										return;

									BMessengerUser u = null;
									for(BMessengerUser user : users){
										if(!user.getIdentifier().equals(currentUser.getImHashkey())) {
											u = user;
											break;
										}
									}

									if(u == null)
										return;

									// The profile is built from the participant's metadata id,
									// avatar URL and prenom.
									User user = new User(
											(Integer) u.getMetaData().get("id"),
											u.getMetaDataOrDefault("avatar", ""),
											u.getMetaDataValue("prenom")
									);
									ProfileActivity.start(
											(Activity)ctx,
											user,
											avatar
									);
								}else{
									// Leaving removes the current user by identifier. On success
									// the captured conversation is dropped from the list on the UI
									// thread, and on failure a network warning is shown.
									BMessengerUser user = new BMessengerUser(currentUser.getImHashkey());
									conversation.removeUser(user, new ResponseListener() {
										@Override
										public void onResponse(ResponseEvent responseEvent) {
											((Activity)ctx).runOnUiThread(new Runnable() {
												@Override
												public void run() {
													conversations.remove(conversation);
													notifyDataSetChanged();
												}
											});
										}

										@Override
										public void onError(BMessengerError bMessengerError) {
											Toast.makeText(ctx, R.string.net_warn, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						}
					});

					AlertDialog dialog = builder.create();
					dialog.show();
					return true;
				}
			});
		}

		private void openConversation(Context ctx){
			Intent i = new Intent(ctx, ConversationActivity.class);
			// ConversationActivity finishes at once without this "conversation" extra.
			i.putExtra("conversation", conversation.getId());
			ctx.startActivity(i);
		}
	}

}
