/*
 * Holds an activity and the intent for a screen, so the screen can be opened later; start() opens
 * it with startActivity from that activity.
 */
package com.mivorio.dev739265.app951308;

import android.app.Activity;
import android.content.Intent;

/**
 * A screen to open, held until the ad service lets it open (see AdManager.launch).
 */
public class ActivityLauncher {
    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    public void start() {
        activity.startActivity(intent);
    }
}
