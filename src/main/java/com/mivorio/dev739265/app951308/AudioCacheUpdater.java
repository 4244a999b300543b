/*
 * Acts only on SET_DOWNLOADED; intents with any other action are dropped without a broadcast. A
 * map already registered for the file is preferred over reading the file, so records held in
 * memory are kept. The change is written out straight away, on the worker thread, one request at a
 * time.
 */
package com.mivorio.dev739265.app951308;

import android.app.PendingIntent;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download ("KEY downloaded at PATH") in the cache file AUDIO_CACHE_FILENAME,
 * which is not the service's current one: in the map registered for it, or else in the file read
 * afresh (a missing file starts empty). The map is written back to the file, then SAVED is
 * broadcast with KEY, PATH and the AUTOPLAY extras, which the service acts on. ERROR and CANCELLED
 * carry KEY.
 */
public class AudioCacheUpdater extends AudioCacheWorker {
    public static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev739265.app951308.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String BROADCAST_SAVED = "com.mivorio.dev739265.app951308.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev739265.app951308.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev739265.app951308.AudioCacheUpdater.broadcast.ERROR";
    public static final String EXTRA_KEY = "com.mivorio.dev739265.app951308.extra.KEY";
    public static final String EXTRA_PATH = "com.mivorio.dev739265.app951308.extra.PATH";

    public AudioCacheUpdater() {
        // true runs the update in the foreground, with the saving notification.
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        // The broadcast starts as ERROR and each path sets its action, so an exit through an
        // exception still reports ERROR.
        Intent broadcast = new Intent(BROADCAST_ERROR);
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.readFile(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file means nothing is recorded for it yet, so a fresh map with no
                    // listeners starts the file.
                    map = new AudioCacheMap(null);
                }
            }
            // Checked before any change, so a cancelled run leaves both the map and the file
            // untouched.
            if (cancelled) {
                broadcast.setAction(BROADCAST_CANCELLED);
            } else {
                // When the map is the registered one, its status listener is told here, on the
                // worker thread.
                map.setDownloaded(key, path);
                map.writeFile(this, filename);
                broadcast.setAction(BROADCAST_SAVED);
                broadcast.putExtra(EXTRA_PATH, path);
                // AUTOPLAY defaults to false. It and its PendingIntent are passed through
                // unchanged for the receiver of SAVED.
                broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
                PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                if (autoplayIntent != null) {
                    broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
            }
        } catch (IOException | RuntimeException e) {
            broadcast.setAction(BROADCAST_ERROR);
        }
        // KEY goes with every outcome so the receiver can match the result to its download; PATH
        // goes only with SAVED.
        broadcast.putExtra(EXTRA_KEY, key);
        send(broadcast);
    }
}
