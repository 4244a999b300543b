// Stand-in for the support library's ListPreference: choosing an entry in its
// dialog stores the entry's value under the key in the default SharedPreferences.
package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.Context;

import java.util.Arrays;

public class ListPreference extends Preference {
    private final CharSequence[] entries;
    private final CharSequence[] entryValues;
    private final String defaultValue;

    ListPreference(Context context, String key, CharSequence title, CharSequence[] entries,
                   CharSequence[] entryValues, String defaultValue) {
        super(context, key, title);
        this.entries = entries;
        this.entryValues = entryValues;
        this.defaultValue = defaultValue;
    }

    private int valueIndex() {
        String value = getSharedPreferences().getString(key, defaultValue);
        return Arrays.asList(entryValues).indexOf(value);
    }

    /** The label of the current value, or null. */
    public CharSequence getEntry() {
        int index = valueIndex();
        return index >= 0 ? entries[index] : null;
    }

    @Override
    void onClick(Context styled) {
        new AlertDialog.Builder(styled)
                .setTitle(title)
                .setSingleChoiceItems(entries, valueIndex(), (dialog, which) -> {
                    // The choice is stored at once, with no change listener consulted, unlike the
                    // support class, which calls callChangeListener before setting the value.
                    getSharedPreferences().edit().putString(key, entryValues[which].toString()).apply();
                    dialog.dismiss();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
