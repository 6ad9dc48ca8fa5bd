/*
 * Shows the messenger's conversations in a RecyclerView and keeps the list current while the view
 * exists. onCreateView builds the list and adapter and registers two listeners on the
 * MessengerClient singleton: one for new conversations and one for new messages. Each onResume
 * asks the client for the full conversation list. That result, like every listener event, is
 * posted to the UI thread before it reaches the adapter. showConversations fills the adapter and,
 * once per "conv_id" argument, opens ConversationActivity on that conversation.
 */
package com.raltetec.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltetec.messagerie.ConversationActivity;
import com.raltetec.messagerie.ConversationAdapter;

import java.util.ArrayList;

import net.velvitro.instantmessage.Conversation;
import net.velvitro.instantmessage.MessengerClient;
import net.velvitro.instantmessage.enums.BMessengerError;
import net.velvitro.instantmessage.enums.BMessengerEventType;
import net.velvitro.instantmessage.event.core.EventListener;
import net.velvitro.instantmessage.event.core.ResponseEvent;
import net.velvitro.instantmessage.event.conversation.ConversationListListener;
import net.velvitro.instantmessage.event.conversation.ConversationNewEvent;
import net.velvitro.instantmessage.event.message.MessageEvent;

/**
 * fragment containing all the conversations
 */

public class MessagesFragment extends Fragment {
    /**
     * Holds the instance that most recently ran onResume(). onPause() and onStop() clear it only
     * while it still points at this instance, so an older instance cannot unset a newer one.
     */
    public static MessagesFragment currentFragment;

    /**
     * Taken from MessengerClient.getInstance() in onCreateView. onResume's load and
     * onDestroyView's listener removal both depend on onCreateView having run first.
     */
    private MessengerClient messenger;
    private RecyclerView messagesList;
    private ConversationAdapter conversationAdapter;

    public static MessagesFragment newInstance() {
        return new MessagesFragment();
    }

    /**
     * Adapter changes are posted with runOnUiThread, so they run on the main thread whatever
     * thread delivers the event. When getActivity() returns null the event is dropped.
     */
    private EventListener conversationListener = new EventListener() {
        @Override
        public void onEvent(ResponseEvent e) {
            // Any other ResponseEvent type delivered to this listener is ignored.
            if (e instanceof ConversationNewEvent) {
                final ConversationNewEvent conversationEvent = (ConversationNewEvent) e;
                final FragmentActivity activity = MessagesFragment.this.getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A list hidden by showConversations after an empty result becomes
                            // visible again when the first conversation arrives.
                            messagesList.setVisibility(View.VISIBLE);
                            conversationAdapter.addConversation(conversationEvent.getConversation());
                        }
                    });
                }
            }
        }
    };

    /**
     * New-message events follow the same pattern as new conversations: they are handed to the
     * adapter on the UI thread, or dropped when getActivity() returns null.
     */
    private EventListener messageListener = new EventListener() {
        @Override
        public void onEvent(ResponseEvent e) {
            if (e instanceof MessageEvent) {
                final MessageEvent messageEvent = (MessageEvent) e;
                final FragmentActivity activity = MessagesFragment.this.getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("MsgFrag", "--->go update");
                            // The adapter works out from the event which row to change. This
                            // listener only moves the call onto the UI thread.
                            conversationAdapter.updateConversation(messageEvent);
                        }
                    });
                }
            }
        }
    };

    /**
     * An empty list only hides the RecyclerView and leaves the adapter's previous content in
     * place. A non-empty list replaces the adapter's content.
     */
    private void showConversations(ArrayList<Conversation> conversations) {
        if (conversations.isEmpty()) {
            messagesList.setVisibility(View.GONE);
        } else {
            final FragmentActivity activity = getActivity();
            if (activity == null) {
                // When the fragment is detached, nothing is shown and the "conv_id" argument is
                // kept for a later call.
                return;
            }
            messagesList.setVisibility(View.VISIBLE);
            conversationAdapter.setConversations(conversations);
            // start the conversation given in the args
            Bundle args = getArguments();
            if (args != null && args.containsKey("conv_id")) {
                String convId = args.getString("conv_id");
                MessengerClient messageClient = MessengerClient.getInstance();
                Conversation conversation = messageClient.getConversation(convId);
                // An id the client does not know opens nothing, but the argument is still cleared
                // below.
                if (conversation != null) {
                    Intent intent = new Intent(activity, ConversationActivity.class);
                    intent.putExtra("conversation", conversation.getId());
                    activity.startActivity(intent);
                }
                // Clearing the arguments makes the conversation open only once. Otherwise every
                // onResume reload would open it again.
                setArguments(null);
            }
        }
    }

    private void loadConversations() {
        Log.i("MsgFrag", "--->getConversations");
        // The list arrives through a callback, not as a return value. The UI is touched only once
        // it is posted back to the main thread.
        messenger.loadConversations(new ConversationListListener() {
            @Override
            public void onConversationList(final ArrayList<Conversation> conversations) {
                final FragmentActivity activity = MessagesFragment.this.getActivity();
                // A result that arrives after the fragment has detached is dropped.
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showConversations(conversations);
                        }
                    });
                }
            }

            // Load failures leave the list exactly as it was.
            @Override
            public void onError(BMessengerError error) {
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_messages, container, false);

        messagesList = view.findViewById(R.id.messages_list);
        conversationAdapter = new ConversationAdapter();
        messagesList.setAdapter(conversationAdapter);

        // Assigned before the listeners are registered and before onResume's loadConversations
        // dereferences it.
        messenger = MessengerClient.getInstance();

        Log.i("MsgFrag", "--->onCreateView");
        // Registered here and removed in onDestroyView(). The removal passes the same listener instances that
        // were added here.
        messenger.addEventListener(BMessengerEventType.ConversationNew, conversationListener);
        messenger.addEventListener(BMessengerEventType.MessageNew, messageListener);

        return view;
    }

    @Override
    public void onDestroyView() {
        Log.i("MsgFrag", "--->onDestroyView");
        // Removed before super.onDestroyView(), so no event is posted to the adapter of a view
        // that is being torn down.
        messenger.removeListener(conversationListener);
        messenger.removeListener(messageListener);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Conversations are reloaded on every onResume() call, before currentFragment is set.
        loadConversations();
        currentFragment = this;
    }

    @Override
    public void onPause() {
        if (currentFragment == this) {
            // onPause and onStop both clear the field, so it is unset by the time either callback
            // has run.
            currentFragment = null;
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        if (currentFragment == this) {
            currentFragment = null;
        }
        super.onStop();
    }
}
