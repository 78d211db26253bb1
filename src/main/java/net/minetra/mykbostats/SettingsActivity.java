/*
 * Provides a settings screen with two swipeable pages, kept in step with action bar tabs through
 * the pager adapter and the tab and page listeners. The first page nests a preference list that
 * stores local choices in the default shared preferences, including a notification sound chosen
 * through the system ringtone picker and a copy action for the stored push token. The second page
 * uses that token to fetch per-team notification settings from the server. It builds a bold team
 * header and a labelled switch for each setting the server returns, and posts every toggle back.
 * The app asks for notification permission when any fetched setting is on, or when a switch
 * changes while the permission is denied.
 */
package net.minetra.mykbostats;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tasks.HttpTask;
import tasks.TaskCallback;

/**
 * Implements the tab listener so that tapping a tab moves the pager; onCreate adds the listener
 * that works the other way, from page swipes to tabs.
 */
public class SettingsActivity extends AppCompatActivity implements ActionBar.TabListener {

    /**
     * Created in onCreate, which also uses it to count and title the tabs.
     */
    SectionsPagerAdapter sectionsAdapter;
    /**
     * Assigned in onCreate before any tab is added, so onTabSelected can always reach it.
     */
    ViewPager viewPager;

    /**
     * Maps page positions 0 and 1 to fragments; the titles come from localized string resources.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Adding one turns position 0 into section 1, the preference list, and position 1 into
         * section 2, the server-backed switches.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment (defined as a static inner class below).
            return PlaceholderFragment.newInstance(position + 1);
        }

        /**
         * Must match the sections handled in getPageTitle and onCreateView, and onCreate adds one
         * tab per counted page.
         */
        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Uppercasing uses the device locale so the letter rules of its language apply to the
            // titles.
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    return getString(2131755133).toUpperCase(l);
                case 1:
                    return getString(2131755134).toUpperCase(l);
            }
            // Only reached for positions other than 0 and 1, which the count of 2 never produces.
            return null;
        }
    }

    /**
     * The page already matches a reselected tab, so there is nothing to do.
     */
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Tab index equals page index because onCreate adds the tabs in adapter order.
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    /**
     * Holds the local preferences, written to the default shared preferences that
     * MyFirebaseMessagingService reads when it builds notifications.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {
        /**
         * Set in onCreatePreferences; it stays null if the inflated XML has no "notificationSound"
         * key, and updateSoundSummary then does nothing.
         */
        private Preference notificationSoundPreference;

        /**
         * Hands the URL to whichever app handles an ACTION_VIEW intent for it, usually the
         * browser.
         */
        private void openLink(String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }

        /**
         * An absent "notificationSound" key means Silent; otherwise the summary shows the ringtone
         * title, or "Unknown" when no ringtone resolves for the stored URI.
         */
        private void updateSoundSummary() {
            if (notificationSoundPreference == null) return;

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(requireContext());
            String soundUri = sp.getString("notificationSound", null);

            if (soundUri == null) {
                notificationSoundPreference.setSummary("Silent");
            } else {
                Uri uri = Uri.parse(soundUri);
                String sndName = RingtoneManager.getRingtone(requireContext(), uri) != null ? RingtoneManager.getRingtone(requireContext(), uri).getTitle(requireContext()) : "Unknown";
                notificationSoundPreference.setSummary(sndName);
            }
        }

        /**
         * Receives the ringtone picker's answer; 1001 matches the request code used in the click
         * listener, and a result without data leaves the stored sound unchanged.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            if (requestCode == 1001 && data != null) {
                // The picker returns no URI when Silent is chosen, and putString with null removes
                // the key, so both the summary and the notification service then treat the sound
                // as silent.
                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (uri != null) {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(requireContext());
                    sp.edit().putString("notificationSound", uri.toString()).apply();
                } else {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(requireContext());
                    sp.edit().putString("notificationSound", null).apply();
                }
                // apply() updates the in-memory preferences at once, so the summary reads the
                // value just saved.
                updateSoundSummary();
            }
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Inflates the preference hierarchy from XML; this must happen before the
            // findPreference lookups below.
            setPreferencesFromResource(2131951620, rootKey);

            notificationSoundPreference = findPreference("notificationSound");
            if (notificationSoundPreference != null) {
                notificationSoundPreference.setOnPreferenceClickListener(preference -> {
                    // Asks the system picker for notification sounds, with extra Silent and
                    // Default entries.
                    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);

                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(requireContext());
                    String soundUri = sp.getString("notificationSound", null);
                    // Preselects the current sound in the picker; when the setting is silent, no
                    // existing URI is passed.
                    if (soundUri != null) {
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(soundUri));
                    }

                    // Uses the request code that onActivityResult checks for.
                    startActivityForResult(intent, 1001);
                    // Returning true marks the click as handled.
                    return true;
                });
                // Shows the current sound as soon as the list is built.
                updateSoundSummary();
            }

            Preference copyTokenPreference = findPreference("copy_registration_token");
            if (copyTokenPreference != null) {
                copyTokenPreference.setOnPreferenceClickListener(preference -> {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(requireContext());
                    // "gcmToken" is written by MyFirebaseMessagingService.onNewToken and stays
                    // null until a token has arrived.
                    String token = sp.getString("gcmToken", null);
                    if (token != null) {
                        ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Registration Token", token);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(requireContext(), "Registration token copied to clipboard", Toast.LENGTH_SHORT).show();
                        Log.d("SettingsFragment", "Registration token copied to clipboard");
                    } else {
                        Toast.makeText(requireContext(), "Registration token not found", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                });
            }

            // Each of these link preferences opens one fixed web address through openLink.
            Preference link_to_minetra = findPreference("link_to_minetra");
            if (link_to_minetra != null) {
                link_to_minetra.setOnPreferenceClickListener(preference -> {
                    openLink("https://www.examplestats.example");
                    return true;
                });
            }

            Preference link_to_twitter = findPreference("link_to_twitter");
            if (link_to_twitter != null) {
                link_to_twitter.setOnPreferenceClickListener(preference -> {
                    openLink("https://x.com/ExampleStats");
                    return true;
                });
            }

            Preference link_to_facebook = findPreference("link_to_facebook");
            if (link_to_facebook != null) {
                link_to_facebook.setOnPreferenceClickListener(preference -> {
                    openLink("https://www.facebook.com/groups/ExampleStats/");
                    return true;
                });
            }

            Preference link_to_support = findPreference("link_to_support");
            if (link_to_support != null) {
                link_to_support.setOnPreferenceClickListener(preference -> {
                    openLink("https://groups.google.com/g/examplestats-users");
                    return true;
                });
            }
        }
    }

    /**
     * One class serves both pages, and the section argument picks which one. It listens to its own
     * switches and receives the HTTP response for the server-backed page.
     */
    public static class PlaceholderFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, TaskCallback {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * The framework recreates fragments through a public no-argument constructor, so all state
         * goes in the arguments bundle.
         */
        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            // Arguments in the bundle survive fragment recreation, which fields set on the
            // instance do not.
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = null;
            // The section is 1 or 2, as set by newInstance from the adapter.
            int section = getArguments().getInt(ARG_SECTION_NUMBER);
            switch (section) {
                case 1:
                    rootView = inflater.inflate(2131492908, container, false);
                    // Nests the preference fragment in a container of the inflated layout through
                    // the child fragment manager, so it lives and dies with this page.
                    getChildFragmentManager().beginTransaction()
                            .replace(R.id.settings_fragment_container, new SettingsFragment())
                            .commit();
                    break;
                case 2:
                    rootView = inflater.inflate(2131492907, container, false);
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    final String token = sp.getString("gcmToken", null);
                    if (token != null) {
                        // With this fragment as the callback, onResponse receives the body once
                        // the GET completes, after onCreateView has returned.
                        HttpTask httpTask = new HttpTask();
                        httpTask.callback = this;
                        httpTask.execute("GET", "/devices/settings?token=" + token + "&platform=android");
                    } else {
                        // Without a token, no request is made and the page keeps only the inflated
                        // layout.
                        Log.d("onCreateView", "Token was null :(");
                    }
                    break;
            }
            // Null only for a section other than 1 or 2, which the adapter never creates.
            return rootView;
        }

        /**
         * Expects a JSON array of team objects, each with team_id, an optional team_name, and a
         * boolean for each known notification key.
         */
        @Override
        public void onResponse(String response) {
            Activity activity = getActivity();
            // The activity is null if the fragment was detached before the response arrived, and
            // then the response is dropped.
            if (activity != null) {
                // Views are found through the activity's hierarchy, which contains this fragment's
                // inflated layout.
                TextView text = activity.findViewById(R.id.text);
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                JSONArray ja = null;
                // A body that is not a JSON array, such as an error page, shows the network
                // message and stops before any views are built.
                try {
                    ja = new JSONArray(response);
                } catch(JSONException e) {
                    Log.e("parse JSON", "error parsing string into JSONArray");
                    text.setText("Could not contact server to retrieve preferences. Please check your network connection and try again.");
                    return;
                }

                // This order sets the order of the switches, and keys that a team object lacks get
                // no switch.
                String[] keys = {"game_scheduled", "game_delayed", "game_canceled", "game_lineup_announced", "game_score_changed", "game_home_run", "game_extra_innings", "game_ended", "team_roster_changes"};

                LinearLayout ll = getActivity().findViewById(R.id.horizontal_linearlayout);
                // Density turns dp into pixels; for example, 16 dp at density 2.0 gives a 32 px
                // margin.
                float scale = getResources().getDisplayMetrics().density;
                // Becomes true if any fetched setting is on, and then drives the permission prompt
                // after the loop.
                boolean hasNotify = false;
                text.setText("Select which notifications you wish to receive:");
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject teamObject = ja.optJSONObject(i);
                    // Entries that are not objects, or have no team_id or a zero one, are skipped.
                    int team_id = 0;
                    if (teamObject != null) team_id = teamObject.optInt("team_id");
                    if (team_id != 0) {
                        // Display team name as header
                        TextView team_name_text = new TextView(getActivity());
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.setMargins(0, (int) (16.0f * scale), 0, (int) (5.0f * scale));
                        team_name_text.setLayoutParams(params);
                        // Falls back to a name such as "Team 7" when team_name is missing.
                        team_name_text.setText(teamObject.optString("team_name", "Team " + team_id));
                        team_name_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        team_name_text.setTypeface(null, Typeface.BOLD);
                        ll.addView(team_name_text);
                        for (String k:keys) {
                            if (!teamObject.has(k)) continue;
                            if (!hasNotify && teamObject.optBoolean(k)) {
                                hasNotify = true;
                            }

                            // Turns a key into a label, for example "game_home_run" to
                            // "Game_home_run" to "Game home run".
                            String label = k.substring(0, 1).toUpperCase() + k.substring(1);
                            label = label.replaceAll("_", " ");
                            RelativeLayout rl = new RelativeLayout(getActivity());
                            LinearLayout.LayoutParams rl_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            rl_params.setMargins(0, 0, 0, (int) (3 * scale));
                            rl.setLayoutParams(rl_params);

                            TextView desc = new TextView(getActivity());
                            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            param.setMargins((int)(16.0f * scale),(int)(2.0f * scale),0,0);
                            desc.setLayoutParams(param);
                            desc.setText(label);
                            desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            rl.addView(desc);

                            Switch sw = new Switch(getActivity());
                            // The tag becomes part of the POST body in onCheckedChanged; team 5
                            // with "game_home_run" switched on sends
                            // "team_id=5&game_home_run=true".
                            sw.setTag("team_id=" + team_id + "&" + k);
                            // The checked state is set before the listener is attached, so filling
                            // in server values does not post them back.
                            sw.setChecked(teamObject.optBoolean(k));
                            sw.setOnCheckedChangeListener(this);
                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            // Pins the switch to the right edge while the label sits 16 dp in from
                            // the left.
                            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            sw.setLayoutParams(lp);
                            rl.addView(sw);

                            ll.addView(rl);
                        }
                    }
                }

                // Prompts only when at least one notification type is on and the permission is
                // still denied.
                if (hasNotify && (ContextCompat.checkSelfPermission(requireContext(), "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_DENIED)) {
                    requestNotificationPermission(true);
                }
            }
        }

        /**
         * Each toggle asks for permission if it is denied, with the explanatory toast only when
         * switching on. It then posts the token, the platform, the single changed setting and the
         * current time in milliseconds as "version".
         */
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (ContextCompat.checkSelfPermission(getContext(), "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_DENIED) requestNotificationPermission(isChecked);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String token = sp.getString("gcmToken", null);
            // No callback is assigned, so the response to this POST is not read.
            HttpTask task = new HttpTask();
            task.execute("POST", "/devices/settings", "token=" + token + "&platform=android&" + compoundButton.getTag() + "=" + isChecked + "&version=" + System.currentTimeMillis());
        }

        /**
         * Checks the permission again itself, so it can be called without a prior check; request
         * code 1 goes to the activity's permission result.
         */
        private void requestNotificationPermission(boolean isOn) {
            if (ContextCompat.checkSelfPermission(requireContext(), "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(requireActivity(), new String[]{"android.permission.POST_NOTIFICATIONS"}, 1);
                if (isOn) Toast.makeText(requireContext(), "In order to receive your chosed notification types, please allow this app to send you notifications.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sets the layout and switches the action bar to tab navigation. It attaches the adapter to
     * the pager, links page swipes to tab selection, and then adds one tab per page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492895);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Create the adapter that will return a fragment for each of the two
        // primary sections of the activity.
        sectionsAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(sectionsAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Swiping to a page selects the tab at the same index, keeping the tab bar in step
                // with the pager.
                actionBar.setSelectedNavigationItem(position);
            }
        });

        for (int i = 0; i < sectionsAdapter.getCount(); i++) {
            // Tab titles come from the adapter, so tab i always names page i.
            actionBar.addTab(actionBar.newTab().setText(sectionsAdapter.getPageTitle(i)).setTabListener(this));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(2131558404, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        return super.onOptionsItemSelected(item);
    }
}
