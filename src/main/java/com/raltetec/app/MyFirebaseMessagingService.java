/*
 * Turns an incoming Firebase data message into a system notification that opens WelcomeActivity.
 * Only messages whose data map holds a "content" key produce anything. "title" and "subtitle" add
 * optional text, and a JSON "data" entry may carry a conversation id that is passed on to the
 * opened screen. Each notification takes its number from the shared RalteTec.notificationId
 * counter.
 */
package com.raltetec.app;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        // Messages with an empty data map, or with a data map that has no "content" key, are
        // dropped without a notification.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();
            if (data.containsKey("content")) {
                String content = data.get("content");
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "wf_notif_channel")
                        .setSmallIcon(R.drawable.ic_notif)
                        .setContentText(content)
                        .setAutoCancel(true);

                // title
                if (data.containsKey("title")) {
                    builder.setContentTitle(data.get("title"));
                }

                // subtitle
                if (data.containsKey("subtitle")) {
                    builder.setSubText(data.get("subtitle"));
                }

                Intent intent = new Intent(this, WelcomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Extras placed on this intent travel with the PendingIntent: "from" is always
                // "push", and "conv_id" is added below only when it is present.
                intent.putExtra("from", "push");

                // conversation id
                if (data.containsKey("data")) {
                    try {
                        // If the "data" entry is not valid JSON, or has no "conversationId", the
                        // notification is still shown, just without a "conv_id" extra.
                        String dataStr = data.get("data");
                        JSONObject datas = new JSONObject(dataStr);
                        if (datas.has("conversationId")) {
                            intent.putExtra("conv_id", datas.getString("conversationId"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                // The notification's id is also its request code, so each push keeps its own
                // PendingIntent and its own extras.
                builder.setContentIntent(PendingIntent.getActivity(this, RalteTec.notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT));

                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                builder.setSound(soundUri);

                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                // The post-increment uses the same value that the PendingIntent took as its
                // request code and then advances the counter: with the counter at 5, both the
                // request code and the notification id are 5, and the next push gets 6.
                notificationManager.notify(RalteTec.notificationId++, builder.build());

            }

        }
    }
}
