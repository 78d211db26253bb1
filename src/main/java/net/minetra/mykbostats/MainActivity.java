/*
 * Shows the website in a WebView that fills the activity, loading the link it was started with or
 * else the home page, and offers a menu whose settings item starts SettingsActivity.
 */
package net.minetra.mykbostats;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The WebView is kept in no field; as the whole content view it is the first child of
        // android.R.id.content, where MainActivityTest looks for it.
        WebView webView = new WebView(this);
        setContentView(webView);
        // Opened from a notification the intent's data is the message's link; from the launcher
        // it has none, and the site's home page is shown.
        Uri page = getIntent().getData();
        webView.loadUrl(page != null ? page.toString() : "https://www.examplestats.example");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
