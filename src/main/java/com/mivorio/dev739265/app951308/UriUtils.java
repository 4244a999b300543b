/*
 * Static helpers that sort a link by its scheme and turn it into a dial or display form. Each
 * works on the Uri or string it is given, and no state is shared between calls.
 */
package com.mivorio.dev739265.app951308;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Tests and conversions of the links a Website screen meets.
 */
public class UriUtils {
    /** The scheme of the app's own links. */
    private static final String APP_SCHEME = "mivorio";

    /**
     * The longest string formatDisplayUrl returns, counting the ellipsis it appends.
     */
    private static final int MAX_DISPLAY_LENGTH = 60;

    /** Whether the URI is an app link, naming one of the app's screens. */
    public static boolean isAppLink(Uri uri) {
        return APP_SCHEME.equals(uri.getScheme());
    }

    /** The tel URI with only the dialable characters of the number. */
    public static Uri toDialUri(Uri uri) {
        // The fragment is null, so the result is a bare tel URI built only from the number's
        // dialable characters.
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
    }

    /** Whether the URI stays in the WebView: a web page or one of the pages shipped with the app. */
    public static boolean isWebUrl(Uri uri) {
        String scheme = uri.getScheme();
        // The schemes compare without regard to case, so HTTPS or File also stay, unlike the exact
        // match in isAppLink; a URI with no scheme gives null here and is refused.
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme) || "file".equalsIgnoreCase(scheme);
    }

    /** The URI as a reader sees it, with escapes decoded. */
    public static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** Shortens a long display string to fit a toast. */
    public static String formatDisplayUrl(String url) {
        if (url.length() <= MAX_DISPLAY_LENGTH) {
            return url;
        }
        // Keeps 59 characters and adds one ellipsis, so a 100-character URL becomes exactly 60
        // characters; a null url throws on length().
        return url.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }
}
