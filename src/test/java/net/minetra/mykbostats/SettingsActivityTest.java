/*
 * Robolectric tests of SettingsActivity's frame and first page: action-bar tabs kept in step with
 * the ViewPager, the notification sound preference and its ringtone picker round trip, copying the
 * stored token, and link preferences that open their addresses. Each test gets a fresh activity
 * and the default SharedPreferences through field initialisers. settingsPage, also used by
 * PushMessageTest, finds page 1's PreferenceFragmentCompat inside the pager's fragment.
 */
package net.minetra.mykbostats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

    /** Page 1's preference screen, as the pager and page 1's fragment host it. */
    static PreferenceFragmentCompat settingsPage(SettingsActivity activity) {
        // FragmentPagerAdapter tags its fragments "android:switcher:" plus pager id plus ":" plus
        // position, so position 0 is page 1; the preference screen is a child fragment inside it.
        Fragment page1 = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        return (PreferenceFragmentCompat) page1.getChildFragmentManager().findFragmentById(R.id.settings_fragment_container);
    }

    @Test
    public void twoTabsFollowThePager() {
        ActionBar actionBar = activity.getSupportActionBar();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(2, actionBar.getTabCount());
        // Tabs show their titles upper-cased, so the string resources are compared after
        // toUpperCase.
        assertEquals(activity.getString(0x7f10007d).toUpperCase(), actionBar.getTabAt(0).getText().toString());
        assertEquals(activity.getString(0x7f10007e).toUpperCase(), actionBar.getTabAt(1).getText().toString());
        // Checks both directions: selecting a tab moves the pager, and moving the pager selects
        // the tab.
        actionBar.selectTab(actionBar.getTabAt(1));
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        assertEquals(0, actionBar.getSelectedNavigationIndex());
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityName(activity));
    }

    @Test
    public void soundPickerStoresTheChosenUriOrSilent() {
        prefs.edit().putString("notificationSound", "content://media/internal/audio/media/7").apply();
        // A new activity is built after the sound is stored so the preference picks it up when
        // created; with no media registered for this Uri the summary reads "Unknown".
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference sound = settingsPage(activity).findPreference("notificationSound");
        assertEquals("Unknown", sound.getSummary());
        sound.performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The picker must ask for notification sounds, offer silent and default, and preselect the
        // stored Uri.
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, picker.intent.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 0));
        assertTrue(picker.intent.getBooleanExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false));
        assertTrue(picker.intent.getBooleanExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false));
        assertEquals(Uri.parse("content://media/internal/audio/media/7"),
                picker.intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));

        Uri chosen = Uri.parse("content://media/internal/audio/media/9");
        // Registering media info for the chosen Uri lets a Ringtone be created and titled, and the
        // summary must equal that title.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, chosen), new ShadowMediaPlayer.MediaInfo());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, chosen));
        assertEquals(chosen.toString(), prefs.getString("notificationSound", null));
        assertEquals(RingtoneManager.getRingtone(activity, chosen).getTitle(activity), sound.getSummary());

        sound.performClick();
        picker = shadowOf(activity).getNextStartedActivityForResult();
        // A result without a picked Uri means silent: the key is removed, so getString returns
        // null and the summary reads "Silent".
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
        assertNull(prefs.getString("notificationSound", null));
        assertEquals("Silent", sound.getSummary());
    }

    @Test
    public void copyRegistrationToken() {
        settingsPage(activity).findPreference("copy_registration_token").performClick();
        // Nothing is stored under gcmToken yet, so only the toast appears.
        assertEquals("Registration token not found", ShadowToast.getTextOfLatestToast());

        prefs.edit().putString("gcmToken", "token-1").apply();
        settingsPage(activity).findPreference("copy_registration_token").performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("token-1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Registration token copied to clipboard", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linksOpenTheirAddresses() {
        Map<String, String> links = Map.of(
                "link_to_minetra", "https://www.examplestats.example",
                "link_to_twitter", "https://x.com/ExampleStats",
                "link_to_facebook", "https://www.facebook.com/groups/ExampleStats/",
                "link_to_support", "https://groups.google.com/g/examplestats-users");
        // Map.of iterates in no fixed order, so each link is clicked and checked on its own; each
        // click must start exactly one ACTION_VIEW intent.
        links.forEach((key, url) -> {
            settingsPage(activity).findPreference(key).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(url, started.getDataString());
        });
    }
}
