// Stand-in for the ad service's interstitial manager: shows no ad and opens what it is given at once.
package com.mivorio.dev739265.app951308;

import android.app.Activity;

public class AdManager {
    /** An ad would show first; here the screen opens at once. */
    public static void launch(Activity activity, ActivityLauncher launcher) {
        launcher.start();
    }

    /** Forgets any ad shown; there are none here. */
    public static void reset() {
    }
}
