/*
 * Receives Firebase Cloud Messaging messages and turns each one carrying a notification part into
 * a local system notification that opens ActivitySplash when tapped. Whether or not anything is
 * shown, the service then sends a local broadcast with the UtilConst.BROADCAST_MESSAGE action so
 * screens inside the app can react. On Android 8.0 and later a high-importance channel is
 * registered before posting, because notifications there must name an existing channel.
 */
package nec.esbu.bcms;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The base implementation does nothing; the call is harmless and keeps the override chain
        // intact.
        super.onMessageReceived(remoteMessage);

        // A data-only message has no notification part: nothing to show, but the screens are still
        // told that a message arrived.
        if (remoteMessage.getNotification() == null) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(UtilConst.BROADCAST_MESSAGE));
            return;
        }

        // Fetched only after the data-only early return, since that path never posts anything.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Title and body may be null if the message leaves them out; the builder accepts null
        // text.
        String strTitle = remoteMessage.getNotification().getTitle();
        String strBody = remoteMessage.getNotification().getBody();

        // Channels exist only from API 26; creating a channel whose id already exists does not
        // duplicate it, so doing this on every message is fine.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = new NotificationChannel("bcms_snic_channel", "BCMS SNIC", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The channel id must match the one registered above; below API 26 the compat builder
        // ignores it. BigTextStyle lets a long body expand instead of being cut to one line.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,"bcms_snic_channel")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(strTitle)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(strBody))
                .setContentText(strBody)
                .setPriority(4)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        

        Intent intent=new Intent(this,ActivitySplash.class);
        // Request code 0 with no flags means every notification reuses the same PendingIntent.
        PendingIntent pendingIntent=PendingIntent.getActivity(this,0,intent,0);
        notificationBuilder.setContentIntent(pendingIntent);

        // The fixed id 0 means each new message replaces the previous notification rather than
        // stacking; two quick messages leave only the second visible.
        notificationManager.notify(0, notificationBuilder.build());

        //now send broadcast signal inside the app.
        Intent intentnotify = new Intent(UtilConst.BROADCAST_MESSAGE);
        // Sent after notify so a listener that reads state sees the notification already posted.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentnotify);
    }
}
