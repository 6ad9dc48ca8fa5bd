package com.raltetec.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.raltetec.app.R;

public class NotificationHelper {
   /**
    * Doubles as the "channel created" flag and the notification id. It is 0 until the first call,
    * then ids run 1, 2, 3…, so notifications never replace each other within a process.
    */
   private static int notificationId = 0;

   private static void createChannel(Context context) {
      // Channel setup runs only on the first notification per process.
      if (notificationId >= 1) {
         return;
      }
      notificationId = 1;

      // Create the NotificationChannel, but only on API 26+ because
      // the NotificationChannel class is new and not in the support library
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         final int importance = NotificationManager.IMPORTANCE_DEFAULT;
         NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

         // The channel id must match the one passed to the Builder below.
         NotificationChannel nc = new NotificationChannel("wf_local_notif_channel",
                                                          context.getString(R.string.app_name),
                                                          importance);
         nc.setDescription(context.getString(R.string.notif_channel_description));

         // Register the channel with the system; you can't change the importance
         // or other notification behaviors after this
         if (notificationManager != null) {
            notificationManager.createNotificationChannel(nc);
         }
      }
   }

   public static void showNotification(Context context, String message) {
      createChannel(context);

      NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "wf_local_notif_channel")
          .setSmallIcon(R.drawable.ic_notif)
          .setContentText(message).setAutoCancel(true);

      // Sound
      Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
      // On API 26+ the channel decides the sound; this setting applies to older versions.
      builder.setSound(soundUri);

      // notificationId is a unique int for each notification that you must define
      NotificationManagerCompat.from(context).notify(notificationId++, builder.build());
   }
}
