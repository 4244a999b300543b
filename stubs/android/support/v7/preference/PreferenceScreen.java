// Stand-in for the support library's PreferenceScreen under its shrunk names: the list of preferences.
package android.support.v7.preference;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class PreferenceScreen extends Preference {
    final List<Preference> preferences = new ArrayList<>();

    PreferenceScreen(Context context) {
        super(context, null, null);
    }

    /** findPreference. */
    public Preference c(CharSequence key) {
        for (Preference preference : preferences) {
            if (key.toString().equals(preference.key)) {
                return preference;
            }
        }
        return null;
    }

    /** onDetached. */
    public void l() {
    }
}
