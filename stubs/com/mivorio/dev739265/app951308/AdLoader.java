// Stand-in for the ad service: shows no ads.
package com.mivorio.dev739265.app951308;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdLoader {
    public static void onActivityStopped(Activity activity) {
    }

    /** Would fill the screen's ad slot; the slot stays empty. */
    public static void load(Activity activity, LinearLayout adLayout, AdConfig.AdPlacement placement) {
    }
}
