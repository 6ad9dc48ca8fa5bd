/*
 * Shows one messenger conversation and lets the user reply to it. onCreate reads the conversation
 * id from the intent extras and looks the conversation up. It finds the other participant to fill
 * the title, avatar and hint, then wires the message list, the typing notifications and the send
 * button. It also subscribes three listeners to the conversation's new-message, writing and idle
 * events. History arrives in pages through loadMessages: the first page creates the adapter, and
 * later pages are prepended whenever the list reaches its top. Listener callbacks switch to the UI
 * thread before touching the adapter, and onDestroy unsubscribes the listeners and sends an idle
 * notice.
 */
package com.raltetec.messagerie;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.raltetec.app.ProfileActivity;
import com.raltetec.app.R;
import com.raltetec.model.User;
import com.raltetec.utils.AppUtils;
import com.raltetec.utils.BaseActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.velvitro.instantmessage.BMessengerUser;
import net.velvitro.instantmessage.Conversation;
import net.velvitro.instantmessage.MessengerClient;
import net.velvitro.instantmessage.event.conversation.ConversationMessagesListener;
import net.velvitro.instantmessage.event.conversation.ConversationUserEvent;
import net.velvitro.instantmessage.event.conversation.MessageListener;
import net.velvitro.instantmessage.event.core.EventListener;
import net.velvitro.instantmessage.event.core.ResponseEvent;
import net.velvitro.instantmessage.event.core.ResponseListener;
import net.velvitro.instantmessage.event.message.MessageEvent;
import net.velvitro.instantmessage.enums.BMessengerError;
import net.velvitro.instantmessage.enums.BMessengerEventType;
import net.velvitro.instantmessage.message.BMessengerMessage;

public class ConversationActivity extends BaseActivity {
	/**
	 * Static, so one monitor is shared by every instance of this activity; it guards the loading,
	 * pendingLoad and requestedMessage checks in loadMessages.
	 */
	private static final Object lock = new Object();
	private MessageAdapter adapter;
	private RecyclerView messagesList;
	/**
	 * Height of the message list at the last global layout; a change in it is what triggers the
	 * scroll back to the bottom.
	 */
	private int measuredHeight;
	/**
	 * True when the list cannot scroll further down. It starts true so the first layout lands on
	 * the last message, and it decides whether incoming messages and writing indicators pull the
	 * view down.
	 */
	private boolean atBottom = true;
	/**
	 * Public and static, so other code can read which conversation is on screen; it stays empty
	 * while none is.
	 */
	public static String conversationId = "";
	private Conversation conversation;
	private User correspondent = null;
	private Boolean loading = false;
	private Boolean pendingLoad = false;
	/**
	 * First message of the most recent non-empty page, used as the anchor for the next getMessages
	 * call; null until such a page arrives.
	 */
	private BMessengerMessage lastMessage;
	/**
	 * Anchor of the last load that was started; a later call with the same anchor is dropped as a
	 * duplicate.
	 */
	private BMessengerMessage requestedMessage;
	private EditText newMessageField;
	/**
	 * True from the keystroke that sent notifyUserIsWriting until stopTypingTask runs or that
	 * notification fails.
	 */
	private boolean typing = false;

	/**
	 * Created with the activity, so it posts to the main looper and stopTypingTask runs on the UI
	 * thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Reposted on each keystroke while typing, so it fires only 1.2 seconds after the last one.
	 */
	private Runnable stopTypingTask = new Runnable() { public void run() { typing = false; sendIdle(); } };

	private CircleImageView avatar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_conversation);
		super.onCreate(savedInstanceState);

		Bundle b = getIntent().getExtras();
		// Without a conversation extra the activity closes at once and the rest of the setup never
		// runs.
		if (b == null || !b.containsKey("conversation")) {
			finish();
			return;
		}

		conversationId = b.getString("conversation");
		// Looked up by id in the shared MessengerClient; every later step reads this object.
		conversation = MessengerClient.getInstance().getConversation(conversationId);

		avatar = (CircleImageView) findViewById(R.id.conversation_avatar);

		User currentUser = User.getCurrentUser();
		ArrayList<BMessengerUser> users =  conversation.getUsers();
		// Picks the first participant other than the current user whose metadata holds a non-empty
		// nom and a prenom; participants lacking them are skipped, and the break stops at the
		// first match.
		for (int i = 0; i < users.size(); i++) {
			if (!users.get(i).getIdentifier().equals(currentUser.getImHashkey())) {
				HashMap<String, Object> userData = users.get(i).getMetaData();
				String nom = users.get(i).getMetaDataOrDefault("nom", "");
				if(!nom.isEmpty() && userData.containsKey("prenom")){
					String urlPhoto = users.get(i).getMetaDataOrDefault("avatar", "");
					if (userData.containsKey("id")) {
						// The correspondent exists only when the metadata carries an id. Without
						// one it stays null, which later hides the avatar and keeps the layout's
						// default hint.
						correspondent = new User((Integer) userData.get("id"), urlPhoto, (String) userData.get("prenom"));
					}

					if (userData.containsKey("status")) {
						// Status WO selects the wo default picture and any other status the wi
						// one; with no status the layout's image is kept.
						if (userData.get("status").equals("WO")) {
							avatar.setImageResource(R.drawable.no_avatar_wo);
						} else {
							avatar.setImageResource(R.drawable.no_avatar_wi);
						}
					}

					// First name, then the initial of nom and a dot, so prenom Anne with nom
					// Martin gives "Anne M."; nom was checked non-empty above, so substring(0, 1)
					// has a character to take.
					setTitle(userData.get("prenom") + " " + nom.substring(0, 1) + ".");

					// Names the avatar for a shared-element transition, matching the name the
					// opening screen used.
					ViewCompat.setTransitionName(avatar, "img");

					BitmapDrawable placeholderDrawable = null;
					if(b.containsKey("bmp")){
						// A bitmap handed over in the extras serves as the placeholder while
						// Picasso loads, or as the final image when there is no URL.
						placeholderDrawable = new BitmapDrawable((Bitmap) b.getParcelable("bmp"));
					}

					if(!urlPhoto.isEmpty()){
						// 80 dp converted to pixels by AppUtils.dpToPx is appended to the photo
						// URL as a size query parameter.
						int maxWidth = AppUtils.dpToPx(
								this,
								80
						);
						Picasso.get().load(urlPhoto + "?size=" + maxWidth).placeholder(placeholderDrawable).into(avatar);
					}else if(placeholderDrawable != null){
						avatar.setImageDrawable(placeholderDrawable);
					}

					break;
				}
			}
		}

		if(correspondent != null) {
			avatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (correspondent == null)
							return;

					ProfileActivity.start(
							ConversationActivity.this,
							correspondent,
							avatar
					);
				}
			});
		}else{
			// With no correspondent the avatar is hidden and gets no click listener, so no profile
			// can be opened from here.
			avatar.setVisibility(View.GONE);
		}

		messagesList = (RecyclerView) findViewById(R.id.messages_list);
		messagesList.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// canScrollVertically(1) is false once nothing is left below, so each change of
				// scroll state refreshes atBottom.
				atBottom = !recyclerView.canScrollVertically(1);
				markVisibleMessagesViewed();
				LinearLayoutManager llm = (LinearLayoutManager) messagesList.getLayoutManager();
				// When the layout manager reports no visible position at all, the list is empty or
				// not laid out yet, so the top-of-list check is skipped.
				if (llm.findFirstCompletelyVisibleItemPosition() == RecyclerView.NO_POSITION && llm.findLastCompletelyVisibleItemPosition() == RecyclerView.NO_POSITION && llm.findFirstVisibleItemPosition() == RecyclerView.NO_POSITION && llm.findLastVisibleItemPosition() == RecyclerView.NO_POSITION) {
					return;
				}

				// reaching the top of the list loads older messages
				if (llm.findFirstVisibleItemPosition() == 0) {
					loadMessages();
				}
			}
		});

		messagesList.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Only a change of measured height triggers the scroll, while
						// viewed-marking runs on every layout so newly shown messages get marked
						// too.
						if (measuredHeight != messagesList.getMeasuredHeight()) {
							measuredHeight = messagesList.getMeasuredHeight();
							if (atBottom) {
								scrollToBottom();
							}
						}
						markVisibleMessagesViewed();
					}
				}
		);

		// These exact listener instances must be passed to removeEventListener in onDestroy, so
		// they are held in fields.
		conversation.addEventListener(BMessengerEventType.MessageNew, messageNewListener);
		conversation.addEventListener(BMessengerEventType.ConversationUserIsWriting, userWritingListener);
		conversation.addEventListener(BMessengerEventType.ConversationUserIdle, userIdleListener);

		// lastMessage is still null here, so this first load creates the adapter.
		loadMessages();

		ImageView sendBtn = (ImageView) findViewById(R.id.post_msg_btn);
		newMessageField = (EditText) findViewById(R.id.new_msg_field);

		// The hint is formatted with the correspondent's first name; without a correspondent the
		// layout's hint stays.
		if(correspondent != null) {
			newMessageField.setHint(
					String.format(
							getString(R.string.new_message_placeholder),
							correspondent.getFirstName()
					)
			);
		}

		newMessageField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				// the writing state is sent once, then idle is sent 1.2s after the last keystroke
				if(s.length()>0) {
					// Clearing the field sends nothing. The first keystroke sends the writing
					// notice and starts the idle timer only once the server answers, and later
					// keystrokes push the timer back. A failed notice resets typing so the next
					// keystroke tries again.
					if(typing){
						handler.removeCallbacks(stopTypingTask);
						handler.postDelayed(stopTypingTask, 1200);
					}else{
						typing = true;
						conversation.notifyUserIsWriting(
								new ResponseListener() {
									@Override
									public void onResponse(ResponseEvent responseEvent) {
										handler.postDelayed(stopTypingTask, 1200);
									}

									@Override
									public void onError(BMessengerError bMessengerError) {
										typing = false;
									}
								}
						);
					}
				}
			}
		});

		sendBtn.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// An empty field ignores the tap. The field is cleared before sending,
						// which is why the text is kept in newMsg for a failed send.
						final String newMsg = newMessageField.getEditableText().toString();
						if (!newMsg.isEmpty()) {
							newMessageField.setText("");
							final BMessengerMessage newMessage = new BMessengerMessage(conversation.getId(), newMsg);
							conversation.sendMessage(newMessage, new MessageListener() {
								@Override
								public void onMessage(final BMessengerMessage msg) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// The message appears only once the client confirms it
											// through onMessage, and the list then scrolls to it
											// whatever atBottom says.
											adapter.addMessage(msg);
											scrollToBottom();
										}
									});
								}

								@Override
								public void onError(BMessengerError bMessengerError) {
									// The message was not sent: its text goes back in the field.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											newMessageField.setText(newMsg);
											Toast.makeText(ConversationActivity.this, R.string.net_warn, Toast.LENGTH_LONG).show();
										}
									});
								}
							});
						}
					}
				}
		);
	}

	@Override
	protected void onDestroy() {
		// The static id is cleared only if it still names this conversation, so an id set by
		// another instance of the activity stays in place.
		if (conversation != null && conversationId != null && conversationId.equals(conversation.getId())) {
			conversationId = "";
		}
		// Tells the other participants this user stopped writing, even if no idle timer was
		// pending.
		sendIdle();
		if (conversation != null) {
			// Unsubscribing stops the listeners from touching this activity's views after it is
			// gone.
			conversation.removeEventListener(messageNewListener);
			conversation.removeEventListener(userWritingListener);
			conversation.removeEventListener(userIdleListener);
		}
		super.onDestroy();
	}

	/**
	 * Appends each new message, and scrolls only when the user was already at the bottom, so
	 * reading older messages is not interrupted.
	 */
	private EventListener messageNewListener = new EventListener() {
		@Override
		public void onEvent(ResponseEvent responseEvent) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Before the first page has created the adapter, that page brings the history.
					if (adapter != null && responseEvent instanceof MessageEvent) {
						adapter.addMessage(((MessageEvent) responseEvent).getMessage());
						if (atBottom) {
							scrollToBottom();
						}
					}
				}
			});
		}
	};

	/**
	 * Shows the writing indicator for the user named in the event, and scrolls to it only when at
	 * the bottom.
	 */
	private EventListener userWritingListener = new EventListener() {
		@Override
		public void onEvent(ResponseEvent responseEvent) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (adapter != null && responseEvent instanceof ConversationUserEvent) {
						adapter.setWritingUser(((ConversationUserEvent) responseEvent).getUser());
						if (atBottom) {
							scrollToBottom();
						}
					}
				}
			});
		}
	};

	/**
	 * Removes that user's writing indicator; no scroll is needed.
	 */
	private EventListener userIdleListener = new EventListener() {
		@Override
		public void onEvent(ResponseEvent responseEvent) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (adapter != null && responseEvent instanceof ConversationUserEvent) {
						adapter.removeWritingUser(((ConversationUserEvent) responseEvent).getUser());
					}
				}
			});
		}
	};

	// Loads the page of messages older than lastMessage; a call made while a load
	// is running is remembered and replayed once that load ends.
	private void loadMessages() {
		// Trace: the first call has both anchors null, so it starts with requestedMessage null. A
		// top scroll during that load sets pendingLoad. When the page ends with M1 first,
		// lastMessage becomes M1 and the replay starts with anchor M1. If that page comes back
		// empty, lastMessage stays M1, so every later call matches requestedMessage and is dropped
		// once history runs out.
		synchronized (lock) {
			if (requestedMessage != null && requestedMessage.equals(lastMessage)) {
				pendingLoad = false;
				return;
			}
			if (loading) {
				pendingLoad = true;
				return;
			}
			requestedMessage = lastMessage;
			loading = true;
		}
		if (lastMessage != null) {
			Log.d("conversation", "--->lastMessage = " + lastMessage.getText());
		}
		// 604800 seconds is seven days, so dateFrom is the current Unix time minus a week; for
		// example a time of 1,000,000 s gives 395,200.
		Integer oneWeek = 604800;
		Integer dateFrom = (int) (new Date().getTime() / 1000) - oneWeek;
		conversation.getMessages(dateFrom, 0, lastMessage, 25, new ConversationMessagesListener() {
			@Override
			public void onMessages(final ArrayList<BMessengerMessage> messages) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						Log.d("conversation", "--->getMessages onSuccess " + messages.size());
						// A null lastMessage marks the first page: a new adapter is built from it
						// and the list jumps to its last item. An empty first page leaves
						// lastMessage null, so the next load builds the adapter again.
						if (lastMessage == null) {
							adapter = new MessageAdapter(messages);
							messagesList.setAdapter(adapter);
							messagesList.scrollToPosition(adapter.getItemCount() - 1);
						} else if (!messages.isEmpty()) {
							// prependMessages returns a position, and the list is moved so that
							// item sits at the top edge.
							int pos = adapter.prependMessages(messages);
							((LinearLayoutManager) messagesList.getLayoutManager()).scrollToPositionWithOffset(pos, 0);
						}
						if (!messages.isEmpty()) {
							// The page's first message becomes the anchor passed to the next
							// getMessages call, the replay below included.
							lastMessage = messages.get(0);
						}
						// The replay runs inside this synchronized block; loadMessages locks the
						// same monitor again, which Java allows because monitors are reentrant.
						synchronized (lock) {
							loading = false;
							if (pendingLoad) {
								pendingLoad = false;
								loadMessages();
							}
						}
					}
				});
			}

			@Override
			public void onError(BMessengerError bMessengerError) {
				// A failed load is retried only if another load was asked for meanwhile;
				// requestedMessage is reset so the retry, one second later, or a later scroll to
				// the top is not dropped as a duplicate.
				boolean retry = false;
				synchronized (lock) {
					loading = false;
					requestedMessage = null;
					if (pendingLoad) {
						pendingLoad = false;
						retry = true;
					}
				}
				if (retry) {
					// The retry waits 1000 ms before calling loadMessages again.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							loadMessages();
						}
					}, 1000);
				}
			}
		});
	}

	/**
	 * Smoothly scrolls to the last item, and does nothing while there is no adapter or it is
	 * empty.
	 */
	private void scrollToBottom() {
		if (adapter != null && adapter.getItemCount() > 0) {
			messagesList.smoothScrollToPosition(adapter.getItemCount() - 1);
		}
	}

	/**
	 * The null check covers onDestroy after the early finish in onCreate, when no conversation was
	 * ever set. Both outcomes of the idle notice are ignored.
	 */
	private void sendIdle() {
		if (conversation == null) {
			return;
		}
		conversation.notifyUserIdle(new ResponseListener() {
			@Override
			public void onResponse(ResponseEvent responseEvent) {

			}

			@Override
			public void onError(BMessengerError bMessengerError) {

			}
		});
	}

	// Marks the visible messages written by the other participants as viewed.
	private void markVisibleMessagesViewed() {
		// Returns early only for an adapter with no items; with no adapter yet, the layout manager
		// checks below decide.
		if (adapter != null && adapter.getItemCount() == 0) {
			return;
		}
		LinearLayoutManager llm = (LinearLayoutManager) messagesList.getLayoutManager();
		if (llm == null) {
			return;
		}
		// Runs only when at least one position is visible.
		if (llm.findFirstCompletelyVisibleItemPosition() != RecyclerView.NO_POSITION || llm.findLastCompletelyVisibleItemPosition() != RecyclerView.NO_POSITION || llm.findFirstVisibleItemPosition() != RecyclerView.NO_POSITION || llm.findLastVisibleItemPosition() != RecyclerView.NO_POSITION) {
			int firstVisiblePos = llm.findFirstVisibleItemPosition();
			int lastVisiblePos = llm.findLastVisibleItemPosition();

			Rect visible = new Rect();
			messagesList.getDrawingRect(visible);

			// Walks every position from the first to the last visible one, both included; holders
			// other than MessageHolder, such as date rows, are skipped.
			for (int i = firstVisiblePos; i <= lastVisiblePos; i++) {
				RecyclerView.ViewHolder vh = messagesList.getChildViewHolder(llm.findViewByPosition(i));
				if (vh instanceof MessageHolder) {
					MessageHolder mh = (MessageHolder) vh;
					User user = User.getCurrentUser();
					// Only messages whose author identifier differs from the current user's im
					// hashkey are marked. No record of earlier marks is kept here, so one message
					// can reach markRead on many scrolls and layouts, and the outcome is only
					// logged.
					if (mh.message != null && user != null &&
							!mh.message.getUser().getIdentifier().equals(user.getImHashkey())) {
						mh.message.markRead(new ResponseListener() {
							@Override
							public void onResponse(ResponseEvent responseEvent) {
								Log.d("conversation", "markAsViewed OK");
							}

							@Override
							public void onError(BMessengerError bMessengerError) {
								Log.e("conversation", "markAsViewed NOK");
							}
						});
					}
				}
			}
		}
	}

}
