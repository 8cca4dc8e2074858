/*
 * Turns each incoming Firebase message into a system notification. onMessageReceived takes the
 * "message" and "title" entries from the data payload and passes them to showNotification. That
 * method builds a notification with sound, vibration and the app icons, and tapping it opens
 * MainActivity. A fixed notification id means a newer message replaces the one still shown.
 */
package com.evvelio.korgm1eng;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Takes the message text first and the title second, the reverse of how they appear on screen.
     */
    private void showNotification(String message , String title) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the pending intent fire for one tap only, and FLAG_IMMUTABLE keeps
        // others from filling it in. CLEAR_TOP brings back an existing MainActivity instead of
        // stacking a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        // The large icon is decoded from the launcher mipmap on each call.
        Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setSmallIcon(R.drawable.allpatchon);
        notificationBuilder.setLargeIcon(icon);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(message);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(defaultSoundUri);
        // Timings are in milliseconds and alternate off and on: wait 173, vibrate 500, then pause
        // 2000.
        notificationBuilder.setVibrate(new long[] { 173 ,500,2000});
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setColor(getColor(R.color.colorAccent));
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // With the id always 0, each notification replaces the one before instead of stacking.
        notificationManager.notify(0, notificationBuilder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Reads only the data map. A missing key gives null, so the notification then has no title
        // or text.
        showNotification(remoteMessage.getData().get("message") , remoteMessage.getData().get("title"));
    }
}
