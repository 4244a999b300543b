/*
 * Subclasses implement onHandleIntent, check cancelled after their slow step and report through
 * send. The constructor's flag decides whether each start request promotes the service to the
 * foreground.
 */
package com.mivorio.dev739265.app951308;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The base of the services that read and write cache files on a worker thread. A run still going
 * when the service is destroyed counts as cancelled, and each result goes out as a local
 * broadcast. A writer runs in the foreground, with a notification on AudioCacheService's channel,
 * which that service creates before it starts one.
 */
public abstract class AudioCacheWorker extends IntentService {
    /**
     * Set in onDestroy on the main thread and read on the worker thread, hence volatile; nothing
     * resets it once set.
     */
    protected volatile boolean cancelled;
    private final boolean foreground;

    protected AudioCacheWorker(String name, boolean foreground) {
        super(name);
        this.foreground = foreground;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (foreground) {
            // Runs on every start request, before the intent is queued, so the notification shows
            // while the request waits and while it runs. All requests share one notification id.
            startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, AudioCacheService.CHANNEL_ID)
                    .setContentTitle(getString(R.string.saving_audio_cache)).setSmallIcon(android.R.drawable.ic_menu_save)
                    .setOngoing(true).setShowWhen(false).build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /** Sends the result in the default category. */
    protected void send(Intent broadcast) {
        // An intent matches a receiver's IntentFilter only if the filter lists every category the
        // intent carries, so receivers must list CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy, so a run still in onHandleIntent sees it the next time it
        // checks.
        cancelled = true;
        super.onDestroy();
    }
}
