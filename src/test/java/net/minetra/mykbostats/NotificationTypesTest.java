/*
 * Drives SettingsActivity's second page and MyFirebaseMessagingService's token handling against
 * stubs/DevicesServer, run in a separate JVM. The server starts once per class and its address is
 * copied into HttpTask.server before each test. HttpTask works off the main thread, so the tests
 * poll with waitFor, which also runs the main looper so onPostExecute callbacks arrive. settingsOf
 * asks the server directly what the app sent. Server state lasts across tests, so each test
 * registers its own token.
 */
package net.minetra.mykbostats;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import net.minetra.mykbostats.services.MyFirebaseMessagingService;

import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.Callable;

import tasks.HttpTask;

/** Page 2 and the push token against the devices server from stubs/, started on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTypesTest {
    static Process server;
    static String address;

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @BeforeClass
    public static void startDevicesServer() throws IOException {
        // Runs the server as a single-file source program with this JVM's java; port 0 lets it
        // pick a free port.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/DevicesServer.java", "0")
                .redirectErrorStream(true).start();
        // The first output line must be "listening on PORT"; a startup error merged into the same
        // stream would come first and make the substring below fail.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        address = "http://127.0.0.1:" + line.substring("listening on ".length());
    }

    @AfterClass
    public static void stopDevicesServer() {
        server.destroy();
    }

    @Before
    public void pointHttpTaskAtTheServer() {
        // Reset before every test because pageTwoWithoutTokenOrServer points it at a closed port.
        HttpTask.server = address;
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        // Up to 400 rounds 25 ms apart, about 10 seconds; each round idles the main looper so
        // results posted from background threads are delivered, and the final assert fails the
        // test if the condition never held.
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    /** What the server answers for the device's settings, or null for an error status. */
    static String settingsOf(String token) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address + "/devices/settings?token=" + token + "&platform=android").openConnection();
        // The server answers 404 for an unknown device, so null means the token has not reached it
        // yet.
        if (connection.getResponseCode() != 200) return null;
        return new String(connection.getInputStream().readAllBytes());
    }

    static void register(String token) throws Exception {
        // Registration finishes asynchronously, so this waits until the server knows the token.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken(token);
        waitFor(() -> settingsOf(token) != null);
    }

    static LinearLayout openPageTwo(SettingsActivity activity) throws Exception {
        LinearLayout list = activity.findViewById(R.id.horizontal_linearlayout);
        waitFor(() -> list.getChildCount() > 0);
        return list;
    }

    static Switch switchAt(LinearLayout list, int index) {
        // Each setting row is a RelativeLayout with the label at child 0 and the Switch at child
        // 1.
        return (Switch) ((RelativeLayout) list.getChildAt(index)).getChildAt(1);
    }

    @Test
    public void newTokenIsStoredAndRegistered() throws Exception {
        register("t9");
        assertEquals("t9", prefs.getString("gcmToken", null));
        // One entry per team the server knows.
        assertEquals(3, new JSONArray(settingsOf("t9")).length());
    }

    @Test
    public void pageTwoShowsTheServersSettings() throws Exception {
        register("t7");
        HttpURLConnection post = (HttpURLConnection) new URL(address + "/devices/settings").openConnection();
        post.setDoOutput(true);
        // version=1 is at least the initial version 0, so game_home_run is turned on for team 2
        // only.
        post.getOutputStream().write("token=t7&platform=android&team_id=2&game_home_run=true&version=1".getBytes());
        assertEquals(200, post.getResponseCode());

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        LinearLayout list = openPageTwo(activity);
        // Ten rows per team, a bold header and one switch per setting key, so team 2's header is
        // at 10 and its sixth key, game_home_run, at 10 + 6 = 16.
        assertEquals(3 * 10, list.getChildCount());
        TextView header = (TextView) list.getChildAt(10);
        assertEquals("River Foxes", header.getText().toString());
        assertEquals(Typeface.BOLD, header.getTypeface().getStyle());
        assertEquals("Game home run", ((TextView) ((RelativeLayout) list.getChildAt(16)).getChildAt(0)).getText().toString());
        for (int i = 0; i < list.getChildCount(); i++) {
            // Skips the header rows at multiples of 10; only row 16 may be on.
            if (i % 10 != 0) assertEquals(i == 16, switchAt(list, i).isChecked());
        }
        assertArrayEquals(new String[] {"android.permission.POST_NOTIFICATIONS"},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void pageTwoWithoutTokenOrServer() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // With no token stored nothing is fetched, so there is nothing to wait for; the short
        // sleep and idle give any stray result a chance to appear before checking that the list
        // and text stay empty.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.horizontal_linearlayout)).getChildCount());
        assertEquals("", ((TextView) activity.findViewById(R.id.text)).getText().toString());

        // The socket is closed when this block ends, leaving a port on which the request should
        // fail to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            HttpTask.server = "http://127.0.0.1:" + closed.getLocalPort();
        }
        prefs.edit().putString("gcmToken", "t-down").apply();
        SettingsActivity offline = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView text = offline.findViewById(R.id.text);
        waitFor(() -> text.length() > 0);
        assertTrue(text.getText().toString().startsWith("Could not contact server"));
    }

    @Test
    public void togglingASwitchChangesTheServersSetting() throws Exception {
        register("t8");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Row 1 is the first switch of the first team, whose game_scheduled is read back from the
        // first JSON object.
        switchAt(openPageTwo(activity), 1).performClick();
        waitFor(() -> new JSONArray(settingsOf("t8")).getJSONObject(0).getBoolean("game_scheduled"));
        assertArrayEquals(new String[] {"android.permission.POST_NOTIFICATIONS"},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("In order to receive"));
    }
}
