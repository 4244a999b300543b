// Stand-in for the support library's PreferenceFragmentCompat: shows the screen's
// preferences as rows once the fragment's view exists.
package android.support.v7.preference;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public abstract class PreferenceFragmentCompat extends Fragment {
    protected PreferenceManager preferenceManager;
    protected Context styledContext;
    /** Whether there are preferences to bind. */
    protected boolean havePrefs;
    /** Whether the view exists. */
    protected boolean initDone;
    /** Binds the preferences on message 1. */
    protected Handler handler;
    private LinearLayout list;

    /**
     * This takes no arguments, unlike the support class, which passes the saved state and a root
     * key.
     */
    public abstract void onCreatePreferences();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is the activity itself, not a context wrapped in the preference theme as in the
        // support class.
        styledContext = getActivity();
        preferenceManager = new PreferenceManager();
        handler = new Handler(Looper.getMainLooper(), message -> {
            if (message.what == 1) {
                bindPreferences();
            }
            return true;
        });
        onCreatePreferences();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new LinearLayout(styledContext);
        list.setOrientation(LinearLayout.VERTICAL);
        return list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initDone = true;
        if (havePrefs) {
            bindPreferences();
        }
    }

    private void bindPreferences() {
        PreferenceScreen screen = getPreferenceScreen();
        if (list == null || screen == null) {
            return;
        }
        list.removeAllViews();
        for (Preference preference : screen.preferences) {
            list.addView(preference.createView(styledContext));
        }
    }

    public PreferenceScreen getPreferenceScreen() {
        return preferenceManager.preferenceScreen;
    }

    public Preference findPreference(CharSequence key) {
        PreferenceScreen screen = getPreferenceScreen();
        return screen == null ? null : screen.findPreference(key);
    }
}
