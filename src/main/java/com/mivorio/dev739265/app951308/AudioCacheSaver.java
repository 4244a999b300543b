/*
 * Takes one save request per intent on the IntentService worker thread, so requests queue up and
 * are written one after another. The map itself is only looked up, never created, so whatever is
 * registered at that moment is what gets written.
 */
package com.mivorio.dev739265.app951308;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that private file
 * and broadcasts SAVED, ERROR (no map, or the write failed) or CANCELLED, each with FILENAME. It is
 * started as a foreground service, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends AudioCacheWorker {
    public static final String BROADCAST_SAVED = "com.mivorio.dev739265.app951308.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev739265.app951308.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev739265.app951308.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        // true makes AudioCacheWorker show the saving notification while requests run.
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR is the starting value, so a missing map needs no branch of its own.
        String result = BROADCAST_ERROR;
        if (map != null) {
            try {
                map.writeFile(this, filename);
                // cancelled is checked only after the write, so CANCELLED means the file was
                // written but the service was destroyed meanwhile.
                result = cancelled ? BROADCAST_CANCELLED : BROADCAST_SAVED;
            } catch (IOException e) {
                result = BROADCAST_ERROR;
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        send(broadcast);
    }
}
