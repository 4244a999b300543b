/*
 * Shows the podcast preferences from an XML resource and keeps each list preference's summary
 * showing its chosen entry. The play-mode summary is set on every resume. A shared-preferences
 * listener, registered only between onResume and onPause, refreshes summaries when values change
 * while the screen is visible.
 */
package com.mivorio.dev739265.app951308;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment
        extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    public PodcastPreferencesFragment() {
    }

    @Override
    public final void onCreatePreferences() {
        // Inflates the preference XML into the current screen and installs the result as the
        // manager's screen, detaching the previous screen when it differs. It must run after
        // super.onCreate has created the preference manager.
        if (this.preferenceManager == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        // Inflate the preference screen and bind it to this fragment if it changed.
        PreferenceScreen screen = this.preferenceManager.inflateFromResource(styledContext, R.xml.podcast_preferences, getPreferenceScreen());
        PreferenceManager manager = this.preferenceManager;
        boolean changed;
        if (screen != manager.preferenceScreen) {
            if (manager.preferenceScreen != null) {
                manager.preferenceScreen.onDetached();
            }
            manager.preferenceScreen = screen;
            changed = true;
        } else {
            changed = false;
        }
        // When a new screen was installed, havePrefs is set and message code 1 is sent to the
        // handler, unless initialisation is not done or such a message is already pending, so at
        // most one is queued.
        if (changed && screen != null) {
            havePrefs = true;
            if (initDone && !handler.hasMessages(1)) {
                handler.obtainMessage(1).sendToTarget();
            }
        }
        // Cached for onResume, which needs the play-mode list.
        playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed here because value changes made while the fragment was paused reach no
        // listener.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
        // Any key without a ListPreference on this screen is ignored, including keys with no
        // preference at all, for which findPreference returns null.
        Preference p = findPreference(key);
        if (p instanceof ListPreference) {
            p.setSummary(((ListPreference) p).getEntry());
        }
    }
}
