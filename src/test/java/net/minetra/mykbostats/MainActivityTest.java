/*
 * Robolectric tests of MainActivity: the page its WebView loads for a launcher intent and for a
 * link intent, and that the settings menu item starts SettingsActivity.
 */
package net.minetra.mykbostats;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads the page from the WebView shadow's last loaded URL, which depends on the WebView being
     * the only child of the content frame.
     */
    static String shownPage(MainActivity activity) {
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void showsTheLinkItIsOpenedAtOrTheHomePage() {
        // The launcher intent has no data, so the home page is expected; the ACTION_VIEW intent's
        // data must be loaded as given.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals("https://www.examplestats.example",
                shownPage(Robolectric.buildActivity(MainActivity.class, launcher).setup().get()));
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.examplestats.example/games/12"));
        assertEquals("https://www.examplestats.example/games/12",
                shownPage(Robolectric.buildActivity(MainActivity.class, link).setup().get()));
    }

    @Test
    public void settingsItemOpensSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric records started activities without running them, and getNextStartedActivity
        // returns the intent this click sent.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
