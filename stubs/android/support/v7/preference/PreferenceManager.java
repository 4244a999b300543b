// Stand-in for the support library's PreferenceManager: reads a preference screen's ListPreferences, and
// keeps choices in the default SharedPreferences.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;

public class PreferenceManager {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /** The screen shown. */
    public PreferenceScreen preferenceScreen;

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Reads the preference screen into root, or a new screen. */
    public PreferenceScreen inflateFromResource(Context context, int resId, PreferenceScreen root) {
        PreferenceScreen screen = root != null ? root : new PreferenceScreen(context);
        Resources res = context.getResources();
        try (XmlResourceParser parser = res.getXml(resId)) {
            for (int event = parser.getEventType(); event != XmlResourceParser.END_DOCUMENT; event = parser.next()) {
                // Only ListPreference elements are read and other tags are skipped, unlike the
                // support inflater, which builds every preference type.
                if (event == XmlResourceParser.START_TAG && parser.getName().equals("ListPreference")) {
                    AttributeSet attrs = Xml.asAttributeSet(parser);
                    screen.preferences.add(new ListPreference(context,
                            attrs.getAttributeValue(ANDROID_NS, "key"),
                            res.getText(attrs.getAttributeResourceValue(ANDROID_NS, "title", 0)),
                            res.getTextArray(attrs.getAttributeResourceValue(ANDROID_NS, "entries", 0)),
                            res.getTextArray(attrs.getAttributeResourceValue(ANDROID_NS, "entryValues", 0)),
                            attrs.getAttributeValue(ANDROID_NS, "defaultValue")));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the preference screen", e);
        }
        return screen;
    }
}
