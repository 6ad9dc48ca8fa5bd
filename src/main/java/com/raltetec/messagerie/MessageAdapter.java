/*
 * Feeds a RecyclerView with chat history, where items interleaves day-label strings with messages
 * and writingUsers adds typing rows after all items. getItemViewType maps each position to a date,
 * incoming, outgoing, user-left or typing row; onCreateViewHolder builds the matching holder and
 * onBindViewHolder fills it. The constructor and addMessage append at the bottom and use
 * lastDateLabel to insert a date row only when the day changes; prependMessages inserts older rows
 * at the top. Every change calls notifyDataSetChanged. Read receipts come through listeners
 * registered on the MessengerClient singleton, and their updates are posted through handler.
 */
package com.raltetec.messagerie;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.squareup.picasso.Picasso;
import com.raltetec.app.R;
import com.raltetec.model.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import net.velvitro.instantmessage.BMessengerUser;
import net.velvitro.instantmessage.MessengerClient;
import net.velvitro.instantmessage.enums.BMessengerEventType;
import net.velvitro.instantmessage.enums.BMessengerMessageType;
import net.velvitro.instantmessage.event.core.EventListener;
import net.velvitro.instantmessage.event.core.ResponseEvent;
import net.velvitro.instantmessage.event.message.MessageReadEvent;
import net.velvitro.instantmessage.message.BMessengerMessage;

/**
 * Adapter de l'historique des messages
 */
class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * IN and OUT both build a MessageHolder, which receives the type as given; only OUT is visible
     * outside the class.
     */
    static private final int VIEW_TYPE_DATE = 0;
    static private final int VIEW_TYPE_IN = 1;
    static final int VIEW_TYPE_OUT = 2;
    static private final int VIEW_TYPE_LEFT = 3;
    static private final int VIEW_TYPE_WRITING = 4;

    /**
     * Rows shown after every item. setWritingUser keeps at most one entry, removeWritingUser
     * restarts its timer for a fade-out instead of removing it, and addMessage clears the list.
     */
    private final ArrayList<WritingUser> writingUsers = new ArrayList<>();

    /**
     * Day label of the last message appended at the bottom; it starts empty, so the first appended
     * message always gets a date row above it.
     */
    private String lastDateLabel = "";

    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * adapter; read-event callbacks use it to change items and views there.
     */
    private Handler handler = new Handler();

    /**
     * A startTime of 0 means the user is still typing; a non-zero value marks when typing ended,
     * which starts the fade-out.
     */
    class WritingUser {
        final BMessengerUser user;
        long startTime = 0;

        WritingUser(BMessengerUser user) {
            this.user = user;
        }

        void restart() {
            // Subtracting one makes getElapsedTime return at least 1 right after a restart.
            this.startTime = SystemClock.elapsedRealtime() - 1;
        }

        /**
         * Milliseconds since restart; onBindViewHolder reads it only when startTime is non-zero.
         */
        long getElapsedTime() {
            return SystemClock.elapsedRealtime() - startTime;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality depends on the user only, so indexOf with a freshly built WritingUser finds
            // the existing entry for that user.
            return obj instanceof WritingUser && user.equals(((WritingUser) obj).user);
        }
    }

    /**
     * Adapter positions index this list directly; String entries are date rows and anything else
     * is cast to BMessengerMessage.
     */
    private final ArrayList<Object> items = new ArrayList<>();
    private final SimpleDateFormat dayFormat;
    private final User currentUser;
    private final SimpleDateFormat timeFormat;

    MessageAdapter(ArrayList<BMessengerMessage> messages) {
        dayFormat = new SimpleDateFormat("dd MMMM", Locale.getDefault());
        String label;
        // Messages are taken in list order. For example, days A, A, B give items "A", m1, m2, "B",
        // m3.
        for (int i = 0; i < messages.size(); i++) {
            label = dayFormat.format(messages.get(i).getSendTime());
            if (!lastDateLabel.equals(label)) {
                items.add(label);
            }
            items.add(messages.get(i));
            lastDateLabel = label;
        }

        // Read once; getItemViewType compares each sender's identifier to this user's IM hashkey.
        currentUser = User.getCurrentUser();
        timeFormat = new SimpleDateFormat("dd MMMM, HH:mm", Locale.getDefault());
    }

    /**
     * Ajouter des messages precedents en haut de la liste
     * @return le nombre d'elements ajoutes
     */
    int prependMessages(ArrayList<BMessengerMessage> messages) {
        if (messages.isEmpty()) {
            // Returns before notifyDataSetChanged, so the list is left untouched.
            return 0; // Pas besoin de tout recreer
        }
        String label;
        int count = 0;
        // When the list is empty, this value is never inserted: the first loop pass skips the date
        // check and then overwrites it.
        String newTop = lastDateLabel;
        if (!items.isEmpty()) {
            int viewType = getItemViewType(0);
            // If the top row is a date for the same day as the newest prepended message, that row
            // is blanked rather than removed. The row stays in the list, so rows below it keep
            // their offset and a new label for that day is added above the batch.
            if (viewType == VIEW_TYPE_DATE) {
                newTop = (String) items.get(0);
                label = dayFormat.format(messages.get(messages.size() - 1).getSendTime());
                if (label.equals(newTop)) { // Meme jour que le message du haut
                    items.set(0, ""); // Vider date du haut
                }
            }
        }
        // Walks from newest to oldest and inserts each row at index 0, so the final order stays
        // chronological. The newest message goes right above the rows already there, whose top
        // date row stands, so a date row is inserted only between two prepended messages.
        for (int i = messages.size() - 1; i >= 0; i--) {
            label = dayFormat.format(messages.get(i).getSendTime());
            if (i < messages.size() - 1 && !newTop.equals(label)) {
                items.add(0, newTop);
                ++count;
            }
            items.add(0, messages.get(i));
            newTop = label;
        }

        // Always adds the label of the oldest prepended message as the new top row.
        items.add(0, newTop);
        ++count;

        notifyDataSetChanged();

        // The number of rows added (messages plus date rows); a blanked row is not counted because
        // it already existed.
        return messages.size() + count;
    }

    /**
     * Afficher un message est en train d'etre ecrit
     */
    void setWritingUser(BMessengerUser user) {
        // Replaces any current entry, including one that is fading out, with a fresh one whose
        // startTime of 0 shows the row fully.
        writingUsers.clear();
        WritingUser writingUser = new WritingUser(user);
        writingUsers.add(writingUser);
        notifyDataSetChanged();
    }

    /**
     * Ajouter un message a la fin de la liste s'il n'y est pas deja
     */
    void addMessage(BMessengerMessage message) {
        // Rechercher si le message existe deja
        for (int i = 0; i < items.size(); i++) {
            // A linear scan over every row relies on BMessengerMessage.equals; date strings are
            // compared too but are of a different type.
            if (items.get(i).equals(message)) {
                return; // Le message existe deja dans la liste
            }
        }
        String label = dayFormat.format(message.getSendTime());
        if (!lastDateLabel.equals(label)) {
            items.add(label);
        }
        items.add(message);
        lastDateLabel = label;
        // A new message removes the typing row.
        writingUsers.clear();
        notifyDataSetChanged();
    }

    /**
     * Fin de l'affichage du message est en train d'etre ecrit
     */
    void removeWritingUser(BMessengerUser user) {
        // A user with no entry is ignored. The entry is kept with a restarted timer, so the row
        // fades and is then hidden on the next bind after 500 ms.
        int posWritingUser = writingUsers.indexOf(new WritingUser(user));
        if (posWritingUser >= 0) {
            WritingUser writingUser = writingUsers.get(posWritingUser);
            writingUser.restart();
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        // Typing rows come after all history rows.
        return items.size() + writingUsers.size();
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;

        if (position >= items.size()) {// Cela correspond a un "user en cours de saisie"
            viewType = VIEW_TYPE_WRITING;
        } else {
            Object obj = items.get(position);

            if (obj instanceof String) {
                // Une chaine doit etre affiche comme une "date"
                viewType = VIEW_TYPE_DATE;
            } else {
                BMessengerMessage message = (BMessengerMessage) obj;

                if (message.getType().equals(BMessengerMessageType.UserLeave)) {
                    viewType = VIEW_TYPE_LEFT;
                } else {
                    String identifier = message.getUser().getIdentifier();
                    // Outgoing when the sender's identifier equals the current user's IM hashkey;
                    // otherwise the message is incoming.
                    if (identifier.equals(currentUser.getImHashkey())) {
                        viewType = VIEW_TYPE_OUT;
                    } else {
                        viewType = VIEW_TYPE_IN;
                    }
                }
            }
        }

        return viewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position >= items.size()) { // C'est le cas quand quelqu'un ecrit
            // Index into writingUsers. With 10 items, position 10 maps to entry 0.
            int pos = position - items.size();
            WritingUser writingUser = writingUsers.get(pos);
            WritingHolder writingHolder = (WritingHolder) holder;
            // The placeholder is reset first because a recycled holder may still show another
            // user's avatar; an empty URL leaves it in place.
            writingHolder.avatar.setImageResource(R.drawable.no_avatar_wi);

            String avatarUrl = MessengerUtils.getAvatarUrl(writingUser.user);
            if (!avatarUrl.isEmpty()) {
                Picasso.get()
                        .load(avatarUrl)
                        .into(writingHolder.avatar);
            }

            // Fade-out phase: within 500 ms the icon fades over 500 ms and the avatar shrinks
            // toward its centre from 300 to 500 ms. fillAfter keeps both hidden once they end. A
            // bind after 500 ms hides the row with GONE.
            if (writingUser.startTime > 0L) {
                long ellapsed = writingUser.getElapsedTime();
                if (ellapsed < 500L) { // Animer la disparition
                    writingHolder.itemView.setVisibility(View.VISIBLE);
                    AlphaAnimation anim = new AlphaAnimation(1f, 0f);
                    anim.setStartTime(ellapsed);

                    anim.setFillAfter(true);
                    anim.setDuration(500);
                    writingHolder.writingIcon.startAnimation(anim);

                    ScaleAnimation scaleAnim = new ScaleAnimation(1f, 0f, 1f, 0f,
                            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    scaleAnim.setStartTime(ellapsed);
                    scaleAnim.setStartOffset(300);
                    scaleAnim.setFillAfter(true);
                    scaleAnim.setDuration(200);
                    writingHolder.avatar.startAnimation(scaleAnim);

                } else { // Masquer la vue
                    writingHolder.itemView.setVisibility(View.GONE);
                }
            } else {
                // Still typing: animations left on a recycled holder are cleared and the row is
                // shown.
                writingHolder.writingIcon.clearAnimation();
                writingHolder.avatar.clearAnimation();
                writingHolder.itemView.setVisibility(View.VISIBLE);
            }
            return;
        }

        Object obj = items.get(position);
        if (obj instanceof String) {
            DateHolder dateHolder = (DateHolder) holder;
            dateHolder.setDate((String) obj);
        } else {
            BMessengerMessage message = (BMessengerMessage) obj;
            if (message.getType().equals(BMessengerMessageType.UserLeave)) { // Affichage utilisateur quitte le canal
                LeftUserHolder leftUserHolder = (LeftUserHolder) holder;
                leftUserHolder.bind(message.getUser());
                return;
            }

            MessageHolder messageHolder = (MessageHolder) holder;

            // The message this holder showed before, under which its read listener is registered.
            BMessengerMessage boundMessage = messageHolder.message;
            // The new message is stored before the old listener is removed, and boundMessage keeps
            // the key needed for that removal.
            messageHolder.message = message;

            Context context = messageHolder.infos.getContext();
            String infos = "";
            // Builds the info line from the prenom metadata and a status code mapped to a string
            // resource; an unknown status adds nothing. The result is "prenom . status label . day
            // month, time".
            HashMap<String, Object> metaData = message.getUser().getMetaData();
            if (metaData.containsKey("prenom")) {
                infos = "" + metaData.get("prenom");
            }

            if (metaData.containsKey("status")) {
                switch ((String) metaData.get("status")) {
                    case "WIP":
                        infos += " . " + context.getString(R.string.msg_status_wip);
                        break;
                    case "WO":
                        infos += " . " + context.getString(R.string.msg_status_wo);
                        break;
                    case "WI":
                        infos += " . " + context.getString(R.string.msg_status_wi);
                        break;
                }
            }

            // Only layouts that contain an avatar view get the placeholder and the remote image.
            if (messageHolder.avatar != null) {
                messageHolder.avatar.setImageResource(R.drawable.no_avatar_wi);

                String avatarUrl = MessengerUtils.getAvatarUrl(message.getUser());
                if (!avatarUrl.isEmpty()) {
                    Picasso.get()
                            .load(avatarUrl)
                            .into(messageHolder.avatar);
                }
            }

            messageHolder.infos.setText(infos + " . " + timeFormat.format(message.getSendTime()));
            messageHolder.text.setText(message.getText());

            // Holders without a status view end here and never register a read listener.
            if (messageHolder.status == null) {
                return;
            }

            MessengerClient messengerClient = MessengerClient.getInstance();

            ArrayList<BMessengerUser> readBy = message.getReadBy();
            // Retirer l'ancien listener si existant
            if (messageHolder.messageListener != null) {
                // Removal uses the message the listener was registered under; without it, a
                // recycled holder would keep reacting to the read events of its previous message.
                messengerClient.removeMessageListener(BMessengerEventType.MessageRead, boundMessage, messageHolder.messageListener);
            }

            // Unread: the status stays hidden until a MessageRead event arrives for this message.
            if (readBy.isEmpty()) {
                messageHolder.status.setVisibility(View.INVISIBLE); // Invisible mais prend la place

                messageHolder.messageListener = new EventListener() {
                    @Override
                    public void onEvent(final ResponseEvent event) {
                        if (event instanceof MessageReadEvent) {
                            // The runnable looks the message up again because prepends and appends
                            // can shift its position. It swaps in the event's message so later
                            // binds see its readers, and then shows the status.
                            MessageAdapter.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Trouver la position actuelle du message
                                    int pos = items.indexOf(messageHolder.message);
                                    MessageReadEvent readEvent = (MessageReadEvent) event;
                                    messageHolder.message = readEvent.getMessage(); // Mettre a jour les lecteurs

                                    if (pos >= 0) { // Mettre a jour le message dans la liste des messages
                                        items.set(pos, messageHolder.message);
                                    }

                                    messageHolder.status.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }
                };
                // Registered under the message being bound, which the next bind of this holder
                // reads as boundMessage when removing it.
                messengerClient.addMessageListener(BMessengerEventType.MessageRead, message, messageHolder.messageListener);
            } else {
                messageHolder.status.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Must mirror getItemViewType, because onBindViewHolder casts the holder according to the
        // item at that position.
        if (viewType == VIEW_TYPE_DATE) {
            return new DateHolder(parent);
        } else if (viewType == VIEW_TYPE_WRITING) {
            return new WritingHolder(parent);
        } else if (viewType == VIEW_TYPE_LEFT) { // Un user a quitte le canal
            return new LeftUserHolder(parent);
        } else {
            return new MessageHolder(parent, viewType);
        }
    }
}
