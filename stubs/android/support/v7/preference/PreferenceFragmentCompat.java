// Stand-in for the support library's PreferenceFragmentCompat under its shrunk names: shows the screen's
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
    /** The preference manager. */
    protected PreferenceManager a_4;
    /** The styled context. */
    protected Context d_3;
    /** Whether there are preferences to bind. */
    protected boolean b;
    /** Whether the view exists. */
    protected boolean c;
    /** Binds the preferences on message 1. */
    protected Handler e;
    private LinearLayout list;

    /** onCreatePreferences. */
    public abstract void a();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        d_3 = getActivity();
        a_4 = new PreferenceManager();
        e = new Handler(Looper.getMainLooper(), message -> {
            if (message.what == 1) {
                bindPreferences();
            }
            return true;
        });
        a();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new LinearLayout(d_3);
        list.setOrientation(LinearLayout.VERTICAL);
        return list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        c = true;
        if (b) {
            bindPreferences();
        }
    }

    private void bindPreferences() {
        PreferenceScreen screen = b();
        if (list == null || screen == null) {
            return;
        }
        list.removeAllViews();
        for (Preference preference : screen.preferences) {
            list.addView(preference.createView(d_3));
        }
    }

    /** getPreferenceScreen. */
    public PreferenceScreen b() {
        return a_4.c;
    }

    /** findPreference. */
    public Preference a(CharSequence key) {
        PreferenceScreen screen = b();
        return screen == null ? null : screen.c(key);
    }
}
