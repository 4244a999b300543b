// Stand-in for the support library's LocalBroadcastManager: delivers each Intent, on the main thread,
// to the receivers registered in this process whose IntentFilter matches it.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(Context context) {
        this.context = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        // The support library keeps one instance per process; here a changed application context
        // replaces it, dropping earlier registrations.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(new Registration(receiver, filter));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            registrations.removeIf(r -> r.receiver == receiver);
        }
    }

    /** Queues the intent for delivery on the main thread; false when no receiver matches now. */
    public boolean sendBroadcast(final Intent intent) {
        if (matching(intent).isEmpty()) {
            return false;
        }
        mainHandler.post(() -> {
            // Receivers are matched again at delivery; the support library delivers to those that
            // matched when the intent was sent.
            for (Registration r : matching(intent)) {
                r.receiver.onReceive(context, intent);
            }
        });
        return true;
    }

    private List<Registration> matching(Intent intent) {
        List<Registration> found = new ArrayList<>();
        synchronized (registrations) {
            for (Registration r : registrations) {
                if (r.filter.match(context.getContentResolver(), intent, false, "LocalBroadcastManager") >= 0) {
                    found.add(r);
                }
            }
        }
        return found;
    }
}
