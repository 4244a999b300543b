/*
 * Turns links into started activities: openUrl and createIntent hand URIs to other apps by action,
 * while openAppLink maps a link's host to a screen named in R.array.activity_000_classes and
 * passes the path along.
 */
package com.mivorio.dev739265.app951308;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the links of the Website screens: in other apps, or in one of the app's own screens.
 */
public class IntentHelper {
    /** The page path that a Website screen loads from its asset folder. */
    private static final String NAVIGATION_PAGE = "com.mivorio.dev739265.app951308.NAVIGATION_PAGE";

    /**
     * Opens the URL in the app that views it.
     *
     * @throws ActivityNotFoundException when no app does
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Android refuses to start an activity from a non-Activity context unless
        // FLAG_ACTIVITY_NEW_TASK is set.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** The intent for a link of the given scheme: sms and smsto write a message, others view. */
    public static Intent createIntent(Uri uri, String scheme) {
        // The scheme is compared as given, so "SMS" would get ACTION_VIEW.
        boolean message = "sms".equals(scheme) || "smsto".equals(scheme);
        return new Intent(message ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /**
     * Opens the screen that an app link names, as in mivorio://Website722352/about.html. The
     * path, if any, goes to the screen as its NAVIGATION_PAGE. Returns false when the link names
     * no screen of R.array.activity_000_classes or the screen cannot be opened.
     */
    public static boolean openAppLink(Activity activity, Uri uri) {
        String screen = uri.getHost();
        for (String name : activity.getResources().getStringArray(R.array.activity_000_classes)) {
            if (name.equalsIgnoreCase(screen)) {
                // Names in the array are relative to the package, so Website722352 becomes the
                // package name plus ".Website722352".
                Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + name);
                String page = uri.getPath();
                // A path of "/" alone is not passed; "/about.html" goes with its leading slash.
                if (page != null && page.length() > 1) {
                    intent.putExtra(NAVIGATION_PAGE, page);
                }
                try {
                    // The first matching name wins; an entry that is not a declared activity
                    // throws here and gives false.
                    activity.startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    return false;
                }
            }
        }
        return false;
    }
}
