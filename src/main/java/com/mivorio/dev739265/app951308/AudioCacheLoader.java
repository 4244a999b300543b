/*
 * Handles one load request per intent on the IntentService worker thread. Callers learn the
 * outcome only from the local broadcast, and they tell requests apart by its action and the
 * filename it carries back.
 */
package com.mivorio.dev739265.app951308;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME from the app's private files into a new AudioCacheMap,
 * registers it with AudioCacheService.putCacheMap and broadcasts LOADED. FILE_NOT_FOUND, ERROR and
 * CANCELLED tell the other outcomes. Every broadcast carries FILENAME and echoes
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends AudioCacheWorker {
    public static final String BROADCAST_LOADED = "com.mivorio.dev739265.app951308.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev739265.app951308.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev739265.app951308.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev739265.app951308.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        // false means a reader runs without the foreground notification that the writing workers
        // show.
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        boolean merge = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.readFile(this, filename);
            // The file was read, but the service was destroyed meanwhile, so the map is dropped
            // rather than registered.
            if (cancelled) {
                result = BROADCAST_CANCELLED;
            } else {
                AudioCacheService.putCacheMap(filename, map);
                result = BROADCAST_LOADED;
            }
        } catch (FileNotFoundException e) {
            result = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException | RuntimeException e) {
            result = BROADCAST_ERROR;
        }
        Intent broadcast = new Intent(result);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // MERGE_AND_DELETE defaults to false and is only passed back, for the receiver to act on.
        broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, merge);
        send(broadcast);
    }
}
