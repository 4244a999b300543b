// Stand-in for the support library's PreferenceScreen: the list of preferences.
package android.support.v7.preference;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class PreferenceScreen extends Preference {
    final List<Preference> preferences = new ArrayList<>();

    PreferenceScreen(Context context) {
        super(context, null, null);
    }

    /**
     * This searches only this flat list, unlike the support PreferenceGroup, which also searches
     * nested groups.
     */
    public Preference findPreference(CharSequence key) {
        for (Preference preference : preferences) {
            if (key.toString().equals(preference.key)) {
                return preference;
            }
        }
        return null;
    }

    public void onDetached() {
    }
}
