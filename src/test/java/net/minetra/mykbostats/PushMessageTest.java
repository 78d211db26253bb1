/*
 * Passes RemoteMessage payloads to MyFirebaseMessagingService and inspects the notification it
 * posts through Robolectric's NotificationManager shadow. The tests check title, text, style,
 * sound, vibration and lights on both the notification and its channel, and the content intent
 * that reopens MainActivity at the payload's url. The last test sets the settings switches and
 * stored sound first, to check that they carry over.
 */
package net.minetra.mykbostats;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.google.firebase.messaging.RemoteMessage;

import net.minetra.mykbostats.services.MyFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    Application app = RuntimeEnvironment.getApplication();
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * The channel is read back as well because from Android 8 on, sound, vibration and lights are
     * taken from the channel.
     */
    NotificationChannel channelOf(Notification n) {
        return nm.getNotificationChannel(n.getChannelId());
    }

    Notification receive(String... keysAndValues) {
        Bundle payload = new Bundle();
        // Arguments alternate key then value; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) payload.putString(keysAndValues[i], keysAndValues[i + 1]);
        nm.cancelAll(); // the shadow lists notifications in no set order, so only the new one is kept
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(payload));
        return shadowOf(nm).getAllNotifications().get(0);
    }

    @Test
    public void dataPayloadBecomesANotificationThatOpensMainActivity() throws Exception {
        Notification n = receive("title", "Final", "message", "Foxes 5, Owls 3", "url", "https://www.examplestats.example/games/12");
        assertEquals("Final", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Foxes 5, Owls 3", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Notification.BigTextStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(0x7f080092, n.getSmallIcon().getResId());
        // With no sound or vibration settings, both notification and channel must be silent and
        // still.
        assertNull(n.sound);
        assertNull(n.vibrate);
        assertNull(channelOf(n).getSound());
        assertFalse(channelOf(n).shouldVibrate());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://www.examplestats.example/games/12", open.getDataString());
        SystemClock.sleep(1); // Robolectric's clock stands still, and the notification id comes from it
        Notification second = receive("title", "Final", "message", "Foxes 5, Owls 3", "url", "https://www.examplestats.example/games/12");
        // send throws PendingIntent.CanceledException if either intent was canceled, so both
        // notifications must keep a working intent.
        n.contentIntent.send();
        second.contentIntent.send();
    }

    @Test
    public void notificationPayloadFillsAMissingTitleAndBody() {
        // gcm.n.e set to 1 marks the bundle as carrying a notification part, whose gcm.n.title and
        // gcm.n.body must stand in for the missing data title and message.
        Notification n = receive("gcm.n.e", "1", "gcm.n.title", "Lineup", "gcm.n.body", "Announced");
        assertEquals("Lineup", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Announced", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void settingsSwitchesAndSoundReachTheNotification() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        for (String key : new String[] {"vibrateOnNotify", "ledOnNotify"}) {
            SwitchPreferenceCompat toggle = SettingsActivityTest.settingsPage(activity).findPreference(key);
            // In fresh preferences both switches start off, so one click turns each on.
            assertFalse(toggle.isChecked());
            toggle.performClick();
        }
        // The sound is written straight to preferences, as the ringtone picker result would store
        // it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("notificationSound", "content://media/internal/audio/media/9").apply();
        Notification n = receive("title", "Delay", "message", "Rain");
        // Android reads a vibration pattern as alternating wait and vibrate durations in
        // milliseconds, starting with a wait.
        assertArrayEquals(new long[] {100, 650, 100, 150, 100, 150, 350, 150}, n.vibrate);
        assertEquals(ContextCompat.getColor(app, 0x7f060006), n.ledARGB);
        assertEquals(Uri.parse("content://media/internal/audio/media/9"), n.sound);
        assertEquals(n.sound, channelOf(n).getSound());
        assertArrayEquals(n.vibrate, channelOf(n).getVibrationPattern());
        assertTrue(channelOf(n).shouldVibrate());
        assertTrue(channelOf(n).shouldShowLights());
        assertEquals(n.ledARGB, channelOf(n).getLightColor());
    }
}
