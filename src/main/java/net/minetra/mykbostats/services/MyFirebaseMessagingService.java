/*
 * Handles push messaging: each incoming message becomes a system notification, and each new token
 * is stored and registered with the server. Title, body and URL come from the data payload, with
 * the notification payload as a fallback for title and body. The notification's sound, vibration
 * and light follow the settings screen's choices in the default preferences, and tapping it opens
 * MainActivity with the URL as its data. A refreshed token is saved under "gcmToken", which the
 * settings screen reads, then posted to the server.
 */
package net.minetra.mykbostats.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import net.minetra.mykbostats.MainActivity;

import tasks.HttpTask;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private void showNotification(String title, String message, String url) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String soundPref = sp.getString("notificationSound", null);
        Uri notificationSound;
        if (soundPref == null) {
            // Silent is stored as an absent key, as the settings screen shows it, so no sound is set.
            notificationSound = null;
        } else {
            notificationSound = Uri.parse(soundPref);
        }
        // Values alternate between waiting and vibrating in milliseconds, starting with a 100 ms
        // wait and then 650 ms of vibration.
        long[] vibrationPattern = {100, 650, 100, 150, 100, 150, 350, 150};
        boolean vibrateOnNotify;
        boolean ledOnNotify;
        // Both default to off until they are enabled on the settings screen.
        vibrateOnNotify = sp.getBoolean("vibrateOnNotify", false);
        ledOnNotify = sp.getBoolean("ledOnNotify", false);

        Intent iMain = new Intent(this, MainActivity.class);
        iMain.setAction("android.intent.action.VIEW");
        // Without a URL, the intent carries no data and only opens MainActivity.
        if (url != null) iMain.setData(Uri.parse(url));
        // CLEAR_TOP reuses an existing MainActivity and closes any activities above it.
        iMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The remainder of nanoTime modulo one billion always fits in an int, and successive
        // notifications normally get different ids, so one does not replace another.
        int notificationId = (int)(System.nanoTime()%1000000000);
        // FLAG_ONE_SHOT lets the intent fire only once. FLAG_IMMUTABLE stops the receiver from
        // changing it. The notification id as request code gives each notification its own intent.
        PendingIntent pi = PendingIntent.getActivity(this, notificationId, iMain, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder = new Notification.Builder(this);
        builder.setSmallIcon(2131230866);
        builder.setContentTitle(title);
        builder.setContentText(message);
        // Auto-cancel removes the notification once it is tapped.
        builder.setAutoCancel(true);
        builder.setSound(notificationSound);
        builder.setContentIntent(pi);
        if (vibrateOnNotify) builder.setVibrate(vibrationPattern);
        // The LED blinks 500 ms on and 500 ms off.
        if (ledOnNotify) builder.setLights(ContextCompat.getColor(this, 2131099654), 500, 500);

        // The big text style shows the full message when the notification is expanded.
        Notification.BigTextStyle style = new Notification.BigTextStyle();
        style.setBigContentTitle(title);
        style.bigText(message);
        builder.setStyle(style);

        NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 a notification needs a channel, which takes the sound, vibration and
            // light; a channel's are fixed once made, so each combination of them has its own.
            String channelId = "notifications " + notificationSound + " " + vibrateOnNotify + " " + ledOnNotify;
            // The id comes from the settings; for example, silent with vibration off and the LED
            // on gives "notifications null false true".
            NotificationChannel channel = new NotificationChannel(channelId, "Notifications", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(notificationSound, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            channel.setVibrationPattern(vibrationPattern);
            channel.enableVibration(vibrateOnNotify);
            channel.enableLights(ledOnNotify);
            channel.setLightColor(ContextCompat.getColor(this, 2131099654));
            nm.createNotificationChannel(channel);
            builder.setChannelId(channelId);
        }
        nm.notify(notificationId, builder.build());
    }

    /**
     * Posts the token with the platform; no callback is set, so the reply is not read.
     */
    private void registerDevice(String token) {
        HttpTask task = new HttpTask();
        task.execute("POST", "/devices/register", "token=" + token + "&platform=android");
    }

    /**
     * Each field takes the data payload first; the notification payload can fill only the title
     * and body, and the URL comes only from data.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        //Getting message data into custom variables
        String title = null;
        String msg = null;
        String url = null;

        //First check the data payload
        if (message.getData() != null) {
            title = message.getData().get("title");
            msg = message.getData().get("message");
            url = message.getData().get("url");
        }

        //Can also check notification payload
        if (title == null && message.getNotification() != null) {
            title = message.getNotification().getTitle();
        }

        if (msg == null && message.getNotification() != null) {
            msg = message.getNotification().getBody();
        }

        //Calling method to generate notification
        Log.d("MyFirebaseMessagingService", "From: " + message.getFrom());
        Log.d("MyFirebaseMessagingService", "Title: " + title);
        Log.d("MyFirebaseMessagingService", "Message: " + msg);
        Log.d("MyFirebaseMessagingService", "URL: " + url);
        showNotification(title, msg, url);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d("MyFirebaseMessagingService", "Refreshed token received");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Stored before registering so the settings screen can use the token for its requests.
        sp.edit().putString("gcmToken", token).apply();
        registerDevice(token);
    }
}
