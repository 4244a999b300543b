/*
 * Hosts the podcast settings screen: it inflates a layout, puts a PodcastPreferencesFragment into
 * its content container, and sets up a toolbar-backed action bar whose up button closes the
 * activity. getPlayMode reads the play-mode value stored under the key that the fragment's list
 * preference uses.
 */
package com.mivorio.dev739265.app951308;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences
        extends AppCompatActivity {
    protected Toolbar toolbar;

    public PodcastPreferences() {
    }

    /**
     * Reads DEFAULT_PLAY_MODE from the default shared preferences and falls back to STREAM when it
     * is unset. The stored text must be a PlayerType constant name, or valueOf throws
     * IllegalArgumentException.
     */
    public static PlayerType getPlayMode(Context context) {
        PlayerType defaultPlayMode = PlayerType.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            String defaultPlayModeString = prefs.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name());
            defaultPlayMode = PlayerType.valueOf(defaultPlayModeString);
        }
        return defaultPlayMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.podcast_preferences_layout);
        // Uses replace rather than add, so a recreated activity ends up with one fragment in the
        // container.
        this.getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar becomes the action bar only if the layout has one; the settings below apply
        // to whichever action bar exists.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Up navigation only finishes this activity, which returns to whatever activity is below
        // it in the task.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // AdLoader is notified after the activity stops.
        AdLoader.onActivityStopped(this);
    }
}
