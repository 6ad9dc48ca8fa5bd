/*
 * Turns new messenger messages into system notifications, and stops or restarts the messenger
 * client as activities pause and resume. onCreate registers a MessageNew listener that skips
 * messages for the open conversation, messages that arrive while the messages list is shown, and
 * messages of any non-Default type. For the rest it loads the author's avatar with Picasso on the
 * main thread and posts a notification with or without that image. On API 26 and up, onCreate also
 * creates the two notification channels. onActivityPaused schedules a client stop one second
 * later; onActivityResumed cancels it, or restarts the client if the stop already ran, with
 * connected passing that state between them.
 */
package com.raltetec.app;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.raltetec.messagerie.ConversationActivity;
import com.raltetec.messagerie.MessengerUtils;
import com.raltetec.model.User;

import java.util.Timer;
import java.util.TimerTask;

import net.velvitro.instantmessage.BMessengerUser;
import net.velvitro.instantmessage.BadConfigurationException;
import net.velvitro.instantmessage.MessengerClient;
import net.velvitro.instantmessage.event.core.EventListener;
import net.velvitro.instantmessage.event.core.ResponseEvent;
import net.velvitro.instantmessage.event.message.MessageEvent;
import net.velvitro.instantmessage.enums.BMessengerEventType;
import net.velvitro.instantmessage.enums.BMessengerMessageType;
import net.velvitro.instantmessage.message.BMessengerMessage;

public class RalteTec extends Application {

    /**
     * Starts at 1 in each process and rises by one for each message notification, so each
     * notification gets a different id.
     */
    public static int notificationId = 1;

    /**
     * Set by the delayed pause task once it has stopped the client, and read and cleared by
     * onActivityResumed.
     */
    public boolean connected;

    private Timer reconnectTimer;
    private TimerTask reconnectTask;

    private void showMessageNotification(MessageEvent event, Bitmap avatar) {
        String conversationId = event.getConversationId();
        BMessengerMessage message = event.getMessage();
        BMessengerUser author = message.getUser();

        // The channel id must match the one created in onCreate, since on API 26 and up a
        // notification posted to a channel that does not exist is not shown.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(RalteTec.this, "wf_notif_channel_msg")
                .setSmallIcon(R.drawable.ic_notif)
                .setContentText(message.getText())
                .setAutoCancel(true);
        // The avatar is null when the author has no avatar URL or the image failed to load, and
        // the notification is then posted without a large icon.
        if (avatar != null) {
            builder.setLargeIcon(avatar);
        }
        // On versions before API 26 this priority, not channel importance, decides how prominently
        // the notification appears.
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setContentTitle(MessengerUtils.getDisplayName(author));
        builder.setSubText(getString(R.string.new_msg));
        Intent intent = new Intent(RalteTec.this, MainActivity.class);
        // The intent is started from outside an activity, which requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("conv_id", conversationId);
        // Intents that differ only in extras match, so each notification's id is also its request
        // code: every notification keeps its own PendingIntent and its own conv_id.
        int id = RalteTec.notificationId++;
        // FLAG_UPDATE_CURRENT replaces the extras of any existing PendingIntent with the same
        // request code.
        PendingIntent pendingIntent = PendingIntent.getActivity(RalteTec.this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(RalteTec.this);
        notificationManager.notify(id, builder.build());
    }

    /**
     * After one second, this sets connected and stops the messenger client. Each call creates a
     * new Timer and replaces the fields, so only the last task can be cancelled by
     * onActivityResumed.
     */
    public void onActivityPaused() {
        reconnectTimer = new Timer();
        reconnectTask = new TimerTask() {
            @Override
            public void run() {
                // Recorded so that the next onActivityResumed knows the client was stopped and
                // starts it again.
                connected = true;
                MessengerClient client = MessengerClient.getInstance();
                if (client != null) {
                    // This runs on the Timer's own background thread, not the main thread.
                    client.stop();
                }
            }
        };
        reconnectTimer.schedule(reconnectTask, 1000);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Only delegates to the superclass.
        super.attachBaseContext(base);
    }

    /**
     * Cancels any pending onActivityPaused task. The client is started only if connected is set
     * and a user is logged in. connected is always cleared at the end.
     */
    public void onActivityResumed() {
        // Cancelling both the task and the timer stops a pending client stop, and it also ends the
        // timer's thread.
        if (reconnectTask != null) {
            reconnectTask.cancel();
        }
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
        }
        // A resume within one second of a pause finds connected false, so nothing is started
        // because the client was never stopped.
        if (connected && User.isLoggedIn()) {
            MessengerClient client = MessengerClient.getInstance();
            if (client != null) {
                try {
                    client.start();
                } catch (BadConfigurationException e) {
                    e.printStackTrace();
                }
            }
        }
        connected = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        MessengerClient wfClient = MessengerClient.getInstance();
        wfClient.addEventListener(BMessengerEventType.MessageNew, new EventListener() {
            @Override
            public void onEvent(ResponseEvent evt) {
                // The cast relies on MessageNew events being delivered as MessageEvent.
                final MessageEvent event = (MessageEvent) evt;
                if (event.getConversationId().equals(ConversationActivity.conversationId)
                        || MessagesFragment.currentFragment != null) {
                    // Conversation already open or messages list shown
                    return;
                }
                BMessengerMessage message = event.getMessage();
                if (!message.getType().equals(BMessengerMessageType.Default)) {
                    return;
                }

                final String avatarUrl = MessengerUtils.getAvatarUrl(message.getUser());
                // The listener may run off the main thread, and Picasso's into(Target) must be
                // called on the main thread, so the load is posted to the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (avatarUrl.isEmpty()) {
                            showMessageNotification(event, null);
                        } else {
                            Picasso.get().load(avatarUrl).into(new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                                    showMessageNotification(event, bitmap);
                                }

                                @Override
                                public void onPrepareLoad(Drawable drawable) {

                                }

                                @Override
                                public void onBitmapFailed(Exception e, Drawable drawable) {
                                    showMessageNotification(event, null);
                                }
                            });
                        }
                    }
                });
            }
        });

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Below API 26 no channels are created, and notifications are posted without them.
            return;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            // Without a notification manager no channels can be created.
            return;
        }

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();

        // Both channels use the default notification sound with the same audio attributes.
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationChannel appChannel = new NotificationChannel("wf_notif_channel",
                getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
        appChannel.setDescription(getString(R.string.notif_channel_description));
        appChannel.setSound(soundUri, audioAttributes);
        notificationManager.createNotificationChannel(appChannel);

        // High importance lets message notifications pop up on screen, while the general channel
        // uses default importance.
        NotificationChannel msgChannel = new NotificationChannel("wf_notif_channel_msg",
                getString(R.string.messenger), NotificationManager.IMPORTANCE_HIGH);
        msgChannel.setDescription(getString(R.string.notif_channel_msg_description));
        msgChannel.setSound(soundUri, audioAttributes);
        notificationManager.createNotificationChannel(msgChannel);
    }
}
