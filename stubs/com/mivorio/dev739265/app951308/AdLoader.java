// Stand-in for the ad service: shows no ads.
package com.mivorio.dev739265.app951308;

import android.app.Activity;

public class AdLoader {
    public static void onActivityStopped(Activity activity) {
    }
}
