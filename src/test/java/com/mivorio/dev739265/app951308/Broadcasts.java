/*
 * Registers itself with LocalBroadcastManager for the given actions when it is constructed and
 * keeps every matching intent in arrival order. Tests read the actions in order or the last intent
 * of one action, and clear the list between steps.
 */
package com.mivorio.dev739265.app951308;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/** Records the local broadcasts of the given actions, in order. */
public class Broadcasts extends BroadcastReceiver {
    /**
     * Grows with every broadcast until clear() is called.
     */
    private final List<Intent> received = new ArrayList<>();

    public Broadcasts(Context context, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Lets the filter match broadcasts sent with the DEFAULT category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    public List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /** The last intent of the action, or null. */
    public Intent get(String action) {
        // Scans the whole list and keeps overwriting the match, so of two PROGRESS intents the
        // second is returned.
        Intent found = null;
        for (Intent intent : received) {
            if (intent.getAction().equals(action)) {
                found = intent;
            }
        }
        return found;
    }

    public void clear() {
        received.clear();
    }
}
