package com.mivorio.dev739265.app951308;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that private file
 * and broadcasts SAVED, ERROR (no map, or the write failed) or CANCELLED, each with FILENAME. It is
 * started as a foreground service, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {
    public static final String BROADCAST_SAVED = "com.mivorio.dev739265.app951308.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev739265.app951308.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev739265.app951308.AudioCacheSaver.broadcast.ERROR";

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the foreground services that write cache files. It uses AudioCacheService's
     * channel, which that service creates before it starts them.
     */
    static Notification savingNotification(Context context) {
        return new NotificationCompat.Builder(context, AudioCacheService.CHANNEL_ID).setContentTitle(context.getString(R.string.saving_audio_cache)).setSmallIcon(android.R.drawable.ic_menu_save).setOngoing(true).setShowWhen(false).build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_save_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = BROADCAST_ERROR;
        if (map != null) {
            try {
                map.writeFile(this, filename);
                result = cancelled ? BROADCAST_CANCELLED : BROADCAST_SAVED;
            } catch (IOException e) {
                result = BROADCAST_ERROR;
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
