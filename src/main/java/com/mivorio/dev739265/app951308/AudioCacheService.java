/*
 * Keeps one in-memory AudioCacheMap for the currently selected list file and drives the helper
 * services that load, save, download into and update cache files. Work is handed to
 * FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater through intents. Their
 * results come back as local broadcasts to four inner receivers, which update the map and
 * re-announce them as AudioCache.broadcast actions. Maps are passed between components by list
 * filename through the static cacheMaps table. Downloads keep the service in the foreground,
 * counted by activeDownloads and tracked by URL in pendingDownloads. lastChangeTime and
 * lastSavedTime decide whether a save is due.
 */
package com.mivorio.dev739265.app951308;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev739265.app951308.AudioCacheMap.DeleteResultListener;
import com.mivorio.dev739265.app951308.CacheItem.CacheStatus;
import com.mivorio.dev739265.app951308.FileDeleteTask.FileDeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every cache query and update is passed to whatever map cacheMap holds at that moment, so callers
 * are affected when selectCacheFile or mergeIntoCurrent swaps that map.
 */
public class AudioCacheService extends Service implements CacheController {
    /**
     * Handles AudioCacheLoader results in two modes: merge-and-delete loads started by
     * mergeAndDeleteCache, which carry MERGE_AND_DELETE, and plain loads started by loadFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.mivorio.dev739265.app951308.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev739265.app951308.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // mergeIntoCurrent folds the map loaded for this file into the current one.
                    // Only when it reports success is lastChangeTime raised, so the next
                    // saveIfChanged writes the merged entries.
                    if (intent.getBooleanExtra("com.mivorio.dev739265.app951308.extra.MERGE_AND_DELETE", false)) {
                        if (AudioCacheService.mergeIntoCurrent(AudioCacheService.this, filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // migrate is true here. If switchToCache finds a map under this name in
                        // cacheMaps, entries held in the interim map are merged into it, so
                        // statuses set while the load ran carry over.
                        switchToCache(filename, true);
                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev739265.app951308.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev739265.app951308.extra.FILENAME");
                // A cancellation is reported only when the name matches the file being loaded.
                // This keeps late broadcasts from an earlier load from producing events.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev739265.app951308.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev739265.app951308.extra.FILENAME");
                // In merge mode a missing file is recorded in preferences, so mergeAndDeleteCache
                // stops asking for it. In plain mode it becomes a generic error for the file being
                // loaded.
                if (intent.getBooleanExtra("com.mivorio.dev739265.app951308.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markFileNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev739265.app951308.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev739265.app951308.extra.FILENAME");
                // Loader errors during a merge are dropped without a broadcast. Plain-load errors
                // are reported only when the name matches loadingFilename.
                if (!intent.getBooleanExtra("com.mivorio.dev739265.app951308.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver outcomes. Saved, cancelled and failed each clear savingFilename and
     * then start any load that was waiting in pendingLoadFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.mivorio.dev739265.app951308.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev739265.app951308.extra.FILENAME");
                // Matching on savingFilename drops broadcasts from a save that a newer startSaving
                // call has replaced.
                if (filename != null && filename.equals(savingFilename)) {
                    // The save time is taken when the save completes, so hasUnsavedChanges stays
                    // false until the next status change raises lastChangeTime.
                    lastSavedTime = System.currentTimeMillis();
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_SAVED);
                    localIntent.addCategory("android.intent.category.DEFAULT");
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(localIntent);
                    savingFilename = "";
                    // loadFile clears pendingLoadFilename itself when the names match. The reset
                    // after it also covers the case where loadFile skipped the name because that
                    // file was already loading.
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.mivorio.dev739265.app951308.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev739265.app951308.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.mivorio.dev739265.app951308.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev739265.app951308.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results. The updater is started by startSetDownloaded for
     * downloads that belong to a list file other than the selected one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            if ("com.mivorio.dev739265.app951308.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev739265.app951308.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev739265.app951308.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.dev739265.app951308.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev739265.app951308.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            // send throws CanceledException when the PendingIntent target has been
                            // cancelled. It is swallowed so the download bookkeeping below still
                            // runs.
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // The counter is lowered only for keys still pending. A download already
                    // settled by FileDownloaderReceiver, which removes the key, is therefore not
                    // counted twice.
                    if (AudioCacheService.this.isPending(key)) {
                        AudioCacheService.removePendingDownload(AudioCacheService.this, key);
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.decrementActiveDownloads(AudioCacheService.this);
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev739265.app951308.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev739265.app951308.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    AudioCacheService.removePendingDownload(AudioCacheService.this, key);
                    AudioCacheService.decrementActiveDownloads(AudioCacheService.this);
                }
            } else if ("com.mivorio.dev739265.app951308.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev739265.app951308.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    AudioCacheService.removePendingDownload(AudioCacheService.this, key);
                    AudioCacheService.decrementActiveDownloads(AudioCacheService.this);
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. Each branch first sets current, meaning the download was
     * started while the same list file was selected. It then acts on a URL only if current is true
     * or the active map tracks that URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            boolean current;
            boolean autoplay = false;
            String key;
            String path;
            // This test is a plain if, not an else-if. Since one action string can match only one
            // constant, the effect is the same.
            if ("com.mivorio.dev739265.app951308.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev739265.app951308.extra.AUDIO_CACHE_FILENAME");
                if (filename == null || !filename.equals(currentFilename)) {
                    current = false;
                } else {
                    current = true;
                }
                key = intent.getStringExtra("com.mivorio.dev739265.app951308.extra.FROM_URI");
                // Example: a download started under list "a" while "b" is selected gives current
                // false, so it is handled only if the map for "b" tracks the URL. Handling adds
                // the URL to pendingDownloads without raising activeDownloads.
                if (key != null && key.length() > 0 && (current || cacheMap.isTracked(key))) {
                    path = intent.getStringExtra("com.mivorio.dev739265.app951308.extra.TO_PATH");
                    cacheMap.setStatus(key, CacheStatus.DOWNLOADING);
                    AudioCacheService.this.addPendingDownload(key);
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.mivorio.dev739265.app951308.AudioCache.broadcast.DOWNLOADING");
                    localIntent.addCategory("android.intent.category.DEFAULT");
                    localIntent.putExtra("com.mivorio.dev739265.app951308.extra.FROM_URI", key);
                    localIntent.putExtra("com.mivorio.dev739265.app951308.extra.TO_PATH", path);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(localIntent);
                }
            }
            if ("com.mivorio.dev739265.app951308.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev739265.app951308.extra.AUDIO_CACHE_FILENAME");
                if (filename == null || !filename.equals(currentFilename)) {
                    current = false;
                } else {
                    current = true;
                }
                key = intent.getStringExtra("com.mivorio.dev739265.app951308.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cacheMap.isTracked(key)) {
                        path = intent.getStringExtra("com.mivorio.dev739265.app951308.extra.TO_PATH");
                        // The entry is marked both as having a downloaded file and as DOWNLOADED
                        // before listeners hear about it.
                        cacheMap.setDownloadFlag(key, true);
                        cacheMap.setStatus(key, CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.mivorio.dev739265.app951308.extra.AUTOPLAY", false)) {
                            autoplay = true;
                        }
                        if (autoplay) {
                            PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev739265.app951308.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // wasPending is captured before removePendingDownload deletes the key. A
                        // download started under the selected list counts as pending even if the
                        // key was never added.
                        boolean wasPending = current || AudioCacheService.this.isPending(key);
                        AudioCacheService.removePendingDownload(AudioCacheService.this, key);
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        if (wasPending) {
                            AudioCacheService.decrementActiveDownloads(AudioCacheService.this);
                        }
                    }
                    // For a download started under another list, that list's file is updated by
                    // AudioCacheUpdater even when the active map also tracks the URL. Java
                    // evaluates arguments left to right, so the third argument is the URL read
                    // earlier, and the fourth is TO_PATH, which the assignment also stores in key.
                    if (!current) {
                        AudioCacheService.startSetDownloaded(AudioCacheService.this, filename, key, 
                                key = intent.getStringExtra("com.mivorio.dev739265.app951308.extra.TO_PATH"), intent);
                    }
                }
            } else if ("com.mivorio.dev739265.app951308.FileDownloader.broadcast.PROGRESS".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev739265.app951308.extra.AUDIO_CACHE_FILENAME");
                if (filename == null || !filename.equals(currentFilename)) {
                    current = false;
                } else {
                    current = true;
                }
                key = intent.getStringExtra("com.mivorio.dev739265.app951308.extra.FROM_URI");
                if (key != null && key.length() > 0 && (current || cacheMap.isTracked(key))) {
                    // Missing extras default to 0. With total 0 and progress 0 the notification
                    // bar shows no progress.
                    long progressBytes = intent.getLongExtra("com.mivorio.dev739265.app951308.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev739265.app951308.extra.TOTAL_BYTES", 0);
                    String fileName = intent.getStringExtra("com.mivorio.dev739265.app951308.extra.TO_PATH");
                    if (fileName != null) {
                        // Only the last path segment is shown in the notification text, for
                        // example "track.mp3" for a TO_PATH ending in that name.
                        fileName = AudioCacheService.fileNameOf(fileName);
                    } else {
                        fileName = "";
                    }
                    // Reuses the shared builder, so the text and progress set here stay on it for
                    // later builds. Example: 5,000,000 of 10,000,000 bytes draws the bar at half.
                    notificationManager.notify(R.id.audio_download_notification, getNotificationBuilder().setContentText(fileName).setProgress((int) totalBytes, (int) progressBytes, false).build());
                }
            } else if ("com.mivorio.dev739265.app951308.FileDownloader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev739265.app951308.extra.AUDIO_CACHE_FILENAME");
                if (filename == null || !filename.equals(currentFilename)) {
                    current = false;
                } else {
                    current = true;
                }
                key = intent.getStringExtra("com.mivorio.dev739265.app951308.extra.FROM_URI");
                if (key != null && key.length() > 0 && (current || cacheMap.isTracked(key))) {
                    // The status becomes CANCELLED even when the counter is not touched, that is,
                    // when the URL is tracked but neither current nor pending.
                    cacheMap.setStatus(key, CacheStatus.CANCELLED);
                    if (current || AudioCacheService.this.isPending(key)) {
                        AudioCacheService.removePendingDownload(AudioCacheService.this, key);
                        AudioCacheService.decrementActiveDownloads(AudioCacheService.this);
                    }
                }
            } else if ("com.mivorio.dev739265.app951308.FileDownloader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev739265.app951308.extra.AUDIO_CACHE_FILENAME");
                if (filename == null || !filename.equals(currentFilename)) {
                    current = false;
                } else {
                    current = true;
                }
                key = intent.getStringExtra("com.mivorio.dev739265.app951308.extra.FROM_URI");
                if (key != null && key.length() > 0 && (current || cacheMap.isTracked(key))) {
                    // A non-empty error message is sent with the URL as FROM_URI. Otherwise
                    // broadcastError sends a generic error with an empty FILE extra.
                    cacheMap.setStatus(key, CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.dev739265.app951308.extra.ERROR_MESSAGE");
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        AudioCacheService.this.broadcastError();
                    } else {
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.mivorio.dev739265.app951308.AudioCache.broadcast.ERROR");
                        localIntent.addCategory("android.intent.category.DEFAULT");
                        localIntent.putExtra("com.mivorio.dev739265.app951308.extra.ERROR_MESSAGE", errorMessage);
                        localIntent.putExtra("com.mivorio.dev739265.app951308.extra.FROM_URI", key);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(localIntent);
                    }
                    if (current || AudioCacheService.this.isPending(key)) {
                        AudioCacheService.removePendingDownload(AudioCacheService.this, key);
                        AudioCacheService.decrementActiveDownloads(AudioCacheService.this);
                    }
                }
            }
        }
    }

    /**
     * The ACTION_ strings are the intent actions onStartCommand recognises. The EXTRA_ strings
     * name the intent extras exchanged with the helper services.
     */
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev739265.app951308.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev739265.app951308.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_SET_ITEM = "com.mivorio.dev739265.app951308.AudioCache.action.SET_ITEM";
    public static final String ACTION_START = "com.mivorio.dev739265.app951308.AudioCache.action.START";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev739265.app951308.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_SAVED = "com.mivorio.dev739265.app951308.AudioCache.broadcast.SAVED";
    public static final String CHANNEL_ID = "audio_cache";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev739265.app951308.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev739265.app951308.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev739265.app951308.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_FILENAME = "com.mivorio.dev739265.app951308.extra.FILENAME";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev739265.app951308.extra.FROM_URI";
    public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev739265.app951308.extra.MERGE_AND_DELETE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev739265.app951308.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev739265.app951308.extra.OVERWRITE";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev739265.app951308.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Shared by every instance in the process and keyed by list filename. It stays null until the
     * first putCacheMap, so every reader checks for null. ConcurrentHashMap refuses null keys and
     * values, which is why putCacheMap turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * Map for currentFilename. It is replaced by switchToCache and mergeIntoCurrent and set to
     * null in onDestroy.
     */
    AudioCacheMap cacheMap;
    /**
     * Optional extra listener. When non-null, cacheStatusListener calls it after the local
     * broadcast.
     */
    private StatusListener statusListener;
    /**
     * Attached to each map this service adopts, so status changes from any of them reach
     * lastChangeTime and the STATUS_CHANGE broadcast.
     */
    private StatusListener cacheStatusListener;
    private DeleteResultListener deleteListener;
    /**
     * Empty string means no list file has been selected yet. selectCacheFile then migrates instead
     * of saving.
     */
    private String currentFilename;
    private long lastChangeTime;
    /**
     * Name of the file AudioCacheLoader is reading, or "" when idle. loadFile uses it to avoid
     * starting a second load for the same name.
     */
    private String loadingFilename;
    /**
     * Load that should start once the current save finishes. Both saver outcomes and loadFile
     * clear it.
     */
    private String pendingLoadFilename;
    /**
     * Name passed to the most recent AudioCacheSaver run, or "" when no save is outstanding.
     */
    private String savingFilename;
    private long lastSavedTime;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Number of download requests holding the service in the foreground. startDownload raises it,
     * and decrementActiveDownloads lowers it and clamps it at 0.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Set of URLs awaiting a downloader result. It is null instead of empty, so isPending's null
     * test doubles as an empty test.
     */
    private Set<String> pendingDownloads;

    /**
     * deleteListener is built before the first map because the map takes it in its constructor.
     * cacheStatusListener is attached later, in onCreate.
     */
    public AudioCacheService() {
        currentFilename = "";
        pendingLoadFilename = "";
        deleteListener = new DeleteResultListener() {
            @Override
            public final void onDeleteResult(String url, String path, boolean success) {
                if (success) {
                    AudioCacheService.this.broadcastDeleted(url, path);
                } else {
                    // On failure the URL goes into the FILE extra, and the message names the path
                    // that could not be removed.
                    AudioCacheService.this.broadcastErrorMessage(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                }
            }
        };
        cacheMap = new AudioCacheMap(this.deleteListener);
        cacheStatusListener = new StatusListener() {
            @Override
            public final void onStatusChanged(String localFilename, CacheStatus status) {
                // Every status change raises lastChangeTime, which makes hasUnsavedChanges true
                // until the next completed save.
                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                Intent localIntent = new Intent();
                localIntent.setAction("com.mivorio.dev739265.app951308.AudioCache.broadcast.STATUS_CHANGE");
                localIntent.addCategory("android.intent.category.DEFAULT");
                localIntent.putExtra("com.mivorio.dev739265.app951308.extra.STATUS", status.name());
                localIntent.putExtra("com.mivorio.dev739265.app951308.extra.FILE", localFilename);
                AudioCacheService.this.localBroadcastManager.sendBroadcast(localIntent);
                if (AudioCacheService.this.statusListener != null) {
                    AudioCacheService.this.statusListener.onStatusChanged(localFilename, status);
                }
            }
        };
    }

    /**
     * With a live service instance the save runs directly. Otherwise the service is started with
     * ONLY_IF_CHANGED. A newly created instance has both times at 0, so that request ends without
     * a save.
     */
    static void requestSaveCache(Context context, AudioCacheService service) {
        if (context != null) {
            if (service != null) {
                service.saveIfChanged();
                return;
            }
            Intent intent = new Intent(ACTION_SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
            context.startService(intent);
        }
    }

    /**
     * All three names must be non-empty or nothing starts. Every extra of the source broadcast is
     * copied first, so AUTOPLAY and AUTOPLAY_INTENT travel on. The filename, key and path put
     * afterwards replace any copies of the same name.
     */
    private static void startSetDownloaded(AudioCacheService service, String localFilename, String key, String path, Intent sourceIntent) {
        if (localFilename != null && !localFilename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
            Intent intent = new Intent("com.mivorio.dev739265.app951308.AudioCacheUpdater.action.SET_DOWNLOADED", null, service.getApplicationContext(), AudioCacheUpdater.class);
            if (sourceIntent != null) {
                intent.putExtras(sourceIntent.getExtras());
            }
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, localFilename);
            intent.putExtra("com.mivorio.dev739265.app951308.extra.KEY", key);
            intent.putExtra("com.mivorio.dev739265.app951308.extra.PATH", path);
            // ContextCompat calls startForegroundService on API 26 and above and startService
            // below.
            ContextCompat.startForegroundService(service, intent);
        }
    }

    /**
     * Ignores empty names. A null map removes the entry, so callers can unpublish a map through
     * this same method.
     */
    public static void putCacheMap(String listLocalFilename, AudioCacheMap cache) {
        if (listLocalFilename != null && listLocalFilename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(listLocalFilename, cache);
                } else {
                    cacheMaps.remove(listLocalFilename);
                }
            }
        }
    }

    /**
     * Starts a save of the current map only when a change is newer than the last completed save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * The flag lives in the private "AudioCacheService" preferences under "notfound_" plus the
     * name. apply writes it asynchronously, but later reads in this process already see it.
     */
    private static void markFileNotFound(Context context, String localFilename) {
        if (localFilename != null && localFilename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("notfound_" + localFilename, true);
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * AudioCacheSaver receives only the filename, so the map is published in cacheMaps first. A
     * repeat call for the name already being saved is ignored. A different name replaces
     * savingFilename, and broadcasts from the earlier save are then dropped.
     */
    private void startSaving(String localFilename, AudioCacheMap cache) {
        if (localFilename != null && localFilename.length() > 0 && cache != null && !localFilename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCacheMap(localFilename, cache);
            intent.putExtra(EXTRA_FILENAME, localFilename);
            savingFilename = localFilename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Adopts the map registered under the name if there is one. With migrate true, entries from
     * the outgoing map are merged into it first.
     */
    private void switchToCache(String localFilename, boolean migrate) {
        AudioCacheMap newCache = getCacheMap(localFilename);
        if (newCache == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = cacheStatusListener;
            AudioCacheService.putCacheMap(localFilename, cacheMap);
            // No map exists yet, so an empty one is registered and used at once while
            // AudioCacheLoader reads the file. The LOADED broadcast later calls switchToCache
            // again with migrate true.
            loadFile(localFilename);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = cacheStatusListener;
            // Merging is skipped when both references are the same map, so a map is never merged
            // into itself.
            if (migrate && cacheMap != null && newCache != cacheMap) {
                newCache.mergeFrom(cacheMap);
            }
            cacheMap = newCache;
        }
        currentFilename = localFilename;
    }

    // True when the cache changed after the last completed save.
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * Works only for a name other than the selected one whose loaded map is in cacheMaps. The
     * current entries are merged into that map, which then becomes the current map. The other file
     * is then deleted and marked not found. Returns false when no map is available.
     */
    private static boolean mergeIntoCurrent(AudioCacheService service, String localFilename) {
        if (localFilename != null && localFilename.length() > 0 && !localFilename.equals(service.currentFilename)) {
            AudioCacheMap map = getCacheMap(localFilename);
            if (map != null) {
                if (map != null) {
                    map.deleteListener = service.deleteListener;
                    map.statusListener = service.cacheStatusListener;
                    if (!(map == service.cacheMap || service.cacheMap == null)) {
                        map.mergeFrom(service.cacheMap);
                    }
                    service.cacheMap = map;
                    // Stored under the current name, so the next save writes the merged result
                    // into the selected list file.
                    AudioCacheService.putCacheMap(service.currentFilename, service.cacheMap);
                }
                // getFileStreamPath resolves the name inside the app's private files directory.
                File file = service.getFileStreamPath(localFilename);
                String collectionPath = file.getAbsolutePath();
                if (file.exists()) {
                    // The merged cache file is removed; the result is ignored.
                    new FileDeleteTask(new FileDeleteCallback() {
                        @Override
                        public final void onFinished(boolean success) {
                        }
                    }).execute(new String[]{collectionPath});
                }
                // Marking the file not found keeps mergeAndDeleteCache from requesting this
                // already merged file again.
                markFileNotFound(service, localFilename);
                if (localFilename != null && localFilename.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(localFilename);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Built once and reused. Callers change its content text and progress before each build, so
     * those settings carry over between notifications.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID).setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns null for an empty name or before any map has been published.
     */
    public static AudioCacheMap getCacheMap(String localFilename) {
        if (localFilename == null || localFilename.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(localFilename);
    }

    /**
     * Drops the set entirely once it becomes empty. Unknown URLs are ignored.
     */
    private static void removePendingDownload(AudioCacheService service, String url) {
        if (service.pendingDownloads != null) {
            service.pendingDownloads.remove(url);
            if (service.pendingDownloads.isEmpty()) {
                service.pendingDownloads = null;
            }
        }
    }

    /**
     * Example with two downloads running: the first result takes the count from 2 to 1 and nothing
     * else happens. The second takes it to 0, starts a save if one is due, and leaves the
     * foreground with the notification removed.
     */
    private static void decrementActiveDownloads(AudioCacheService service) {
        service.activeDownloads--;
        if (service.activeDownloads <= 0) {
            service.activeDownloads = 0;
            service.saveIfChanged();
            service.stopForeground(true);
        }
    }

    /**
     * Keeps the text after the last separator, trying the first character code and then the
     * second. With neither present the whole path is returned, and null gives "".
     */
    private static String fileNameOf(String path) {
        if (path == null) {
            return "";
        }
        int cut = path.lastIndexOf(47);
        if (cut < 0) {
            cut = path.lastIndexOf(92);
        }
        return cut < 0 ? path : path.substring(cut + 1);
    }

    /**
     * Always writes the current cacheMap, under whatever name is given.
     */
    private void saveCacheFor(String localFilename) {
        startSaving(localFilename, cacheMap);
    }

    /**
     * ArraySet keeps one entry per URL, so repeated adds need one removal.
     */
    private void addPendingDownload(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    /**
     * Returns -1 when no map is held, as after onDestroy.
     */
    @Override
    public final int getProgress(String url) {
        if (cacheMap != null) {
            return cacheMap.getProgress(url);
        }
        return -1;
    }

    /**
     * Sends the generic error with an empty FILE extra. Listeners cannot tell which item failed.
     */
    final void broadcastError() {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev739265.app951308.AudioCache.broadcast.ERROR");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.mivorio.dev739265.app951308.extra.FILE", "");
        localBroadcastManager.sendBroadcast(localIntent);
    }

    public final void setProgress(String url, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(url, progress);
        }
    }

    public final void setProgressAndStatus(String url, int progress, CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(url, progress, status);
        }
    }

    public final void setStatus(String url, CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(url, status);
        }
    }

    final void broadcastDownloaded(String url, String path) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev739265.app951308.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.mivorio.dev739265.app951308.extra.FROM_URI", url);
        localIntent.putExtra("com.mivorio.dev739265.app951308.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Downloads without overwriting and without a PendingIntent to fire on completion.
     */
    public final boolean downloadFile(String url, boolean autoplay) {
        return startDownload(url, false, autoplay, null);
    }

    /**
     * Returns true when the file is already cached, a download was queued or one is already
     * pending. Returns false when nothing was started.
     */
    public final boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URL already pending returns at once and leaves the counter and the foreground state
        // unchanged.
        if (isPending(url)) {
            return true;
        }
        // The content text is cleared so the shared builder does not show the name left over from
        // the last progress update.
        Notification notification = getNotificationBuilder().setContentText("").build();
        activeDownloads++;
        // Foreground starts before the URL is checked, and the notification comes from the shared
        // builder. A request that starts no download leaves it again through the decrement.
        startForeground(R.id.audio_download_notification, notification);
        if (cacheMap != null && url != null && url.length() > 0) {
            Intent intent;
            // A cache hit counts only if the recorded file still exists. A missing file falls
            // through to a fresh download.
            if (!overwrite && cacheMap.isCached(url)) {
                String path = cacheMap.getFilePath(url);
                if (new File(path).exists()) {
                    cacheMap.setStatus(url, CacheStatus.READY);
                    intent = new Intent();
                    intent.setAction("com.mivorio.dev739265.app951308.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.mivorio.dev739265.app951308.extra.FROM_URI", url);
                    intent.putExtra("com.mivorio.dev739265.app951308.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(intent);
                    // Balances the increment above, since no downloader result will arrive for a
                    // cache hit.
                    decrementActiveDownloads(this);
                    return true;
                }
            }
            // The counter stays raised after this branch until a FileDownloader or
            // AudioCacheUpdater result for the URL lowers it.
            if (ConnectivityChecker.isOnline()) {
                cacheMap.setStatus(url, CacheStatus.QUEUED);
                new File(cacheMap.getCacheDir()).mkdirs();
                // A path is generated and stored before the intent is built, so TO_PATH below
                // reads the new value.
                cacheMap.setPath(url, cacheMap.generatePath(url));
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra(EXTRA_FROM_URI, url);
                downloadIntent.putExtra("com.mivorio.dev739265.app951308.extra.TO_PATH", cacheMap.getFilePath(url));
                downloadIntent.putExtra("com.mivorio.dev739265.app951308.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Tags the request with the selected list, so FileDownloaderReceiver can later
                // decide whether the result is current.
                downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                downloadIntent.putExtra("com.mivorio.dev739265.app951308.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                downloadIntent.putExtra(EXTRA_OVERWRITE, overwrite);
                // Responses of type text/html are listed as unacceptable, so the downloader can
                // reject them.
                ArrayList<String> unacceptableMimeTypes = new ArrayList();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
                startService(downloadIntent);
                addPendingDownload(url);
                return true;
            }
        }
        // Reached when no map is held, the URL is empty or the device is offline. The increment is
        // undone, and the foreground ends if no other download holds it.
        decrementActiveDownloads(this);
        return false;
    }

    @Override
    public final CacheStatus getStatus(String url) {
        if (cacheMap != null) {
            return cacheMap.getStatus(url);
        }
        return CacheStatus.NONE;
    }

    final void broadcastDeleted(String url, String path) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev739265.app951308.AudioCache.broadcast.DELETED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.mivorio.dev739265.app951308.extra.FROM_URI", url);
        localIntent.putExtra("com.mivorio.dev739265.app951308.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    public final void setDownloadFlag(String url, boolean isDownloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloadFlag(url, isDownloaded);
        }
    }

    /**
     * A name already loading is not started again. loadingFilename is cleared only by the loader
     * receiver's outcomes, and loadFile also clears a matching pendingLoadFilename.
     */
    final void loadFile(String localFilename) {
        if (localFilename != null && localFilename.length() > 0 && !localFilename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, localFilename);
            loadingFilename = localFilename;
            startService(intent);
            if (localFilename.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }

    final void broadcastErrorMessage(String path, String message) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev739265.app951308.AudioCache.broadcast.ERROR");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.mivorio.dev739265.app951308.extra.ERROR_MESSAGE", message);
        localIntent.putExtra("com.mivorio.dev739265.app951308.extra.FILE", path);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Starts a merge-mode load, whose LOADED result goes to mergeIntoCurrent. Names flagged as not
     * found and the selected name are skipped.
     */
    public final void mergeAndDeleteCache(String localFilename) {
        if (localFilename.length() <= 0) {
            return;
        }
        boolean notFound = false;
        if (localFilename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + localFilename, false);
            }
        }
        if (!notFound && !localFilename.equals(currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, localFilename);
            intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
            startService(intent);
        }
    }

    /**
     * Example: with nothing selected, choosing "a" adopts or loads it and migrates the startup
     * entries. Switching from "a" to "b" first republishes and saves "a", then adopts "b" without
     * migrating. Choosing the selected name does nothing.
     */
    public final void selectCacheFile(String localFilename) {
        if (localFilename.length() > 0) {
            if (cacheMap != null) {
                if (localFilename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchToCache(localFilename, true);
                    return;
                } else {
                    // The outgoing map stays in cacheMaps, so switching back finds it without
                    // another load.
                    AudioCacheService.putCacheMap(currentFilename, cacheMap);
                    saveCacheFor(currentFilename);
                }
            }
            // Also reached when no map is held. No save happens then, and nothing is migrated.
            switchToCache(localFilename, false);
        }
    }

    final boolean isPending(String url) {
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The outcome arrives later as a
     * FileDownloader CANCELLED broadcast.
     */
    public final void cancelDownload(String url) {
        if (cacheMap != null && url != null && url.length() > 0) {
            CacheStatus status = cacheMap.getStatus(url);
            if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.mivorio.dev739265.app951308.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra(EXTRA_FROM_URI, url);
                cancelIntent.putExtra("com.mivorio.dev739265.app951308.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true once the request is accepted, before an asynchronous delete has finished. That
     * result arrives later as DELETED or as an error message.
     */
    public final boolean deleteCachedFile(final String url) {
        if (cacheMap != null && url != null && url.length() > 0 && ConnectivityChecker.isOnline() && cacheMap.isCached(url)) {
            final String path = cacheMap.getFilePath(url);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteCallback() {
                        @Override
                        public final void onFinished(boolean success) {
                            if (success) {
                                cacheMap.setDownloadFlag(url, false);
                                // The entry stays tracked with status READY but is no longer
                                // flagged as downloaded.
                                cacheMap.setStatus(url, CacheStatus.READY);
                                AudioCacheService.this.broadcastDeleted(url, path);
                                return;
                            }
                            AudioCacheService.this.broadcastErrorMessage(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(new String[]{path});
                } else {
                    // The file is already gone, so only the flags change, and no DELETED broadcast
                    // is sent.
                    cacheMap.setDownloadFlag(url, false);
                    cacheMap.setStatus(url, CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final CacheItem getItem(String url) {
        if (cacheMap != null) {
            return cacheMap.getItem(url);
        }
        // Without a map the result is CacheItem.empty() rather than null.
        return CacheItem.empty();
    }

    public final boolean isTracked(String url) {
        if (cacheMap != null) {
            return cacheMap.isTracked(url);
        }
        return false;
    }

    public final boolean isCached(String url) {
        if (cacheMap != null) {
            return cacheMap.isCached(url);
        }
        return false;
    }

    public final String getFilePath(String url) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(url);
        }
        // Without a map the path is "" rather than null.
        return "";
    }

    final void broadcastLoaded(String localFilename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev739265.app951308.AudioCache.broadcast.LOADED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra(EXTRA_FILENAME, localFilename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastCancelled(String localFilename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_CANCELLED);
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra(EXTRA_FILENAME, localFilename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService("notification");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW shows the channel's notifications without sound. Channels exist only
            // on API 26 and above, hence the version check.
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // VISIBILITY_SECRET hides the channel's notifications on the lock screen.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // A missing map or the shared EMPTY map is replaced with a fresh map before the status
        // listener is attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = cacheStatusListener;
        // Each receiver is registered only if not already present. Registration order does not
        // matter, since all four listen to different actions.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev739265.app951308.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev739265.app951308.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev739265.app951308.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev739265.app951308.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev739265.app951308.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev739265.app951308.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev739265.app951308.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev739265.app951308.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Outcome tracking starts cleared, so no old save name is matched.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev739265.app951308.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev739265.app951308.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev739265.app951308.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev739265.app951308.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev739265.app951308.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev739265.app951308.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev739265.app951308.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are removed before the final save, so that save's outcome is not handled by this
     * instance. Listeners are detached because the map may stay reachable through cacheMaps after
     * the service is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Every path returns START_NOT_STICKY, so the system does not recreate the service after it is
     * killed. ACTION_START and ACTION_SET_ITEM do nothing beyond starting the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals(ACTION_START)) {
            String url;
            String localFilename;
            if (action.equals(ACTION_SAVE_CACHE)) {
                localFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to the selected file when the extra is missing or empty. Example: no
                // extra with currentFilename "a" saves under "a". If both are empty, the name
                // stays empty and startSaving ignores it.
                if (!(localFilename != null && localFilename.length() != 0 || currentFilename == null || currentFilename.length() <= 0)) {
                    localFilename = currentFilename;
                }
                // Returns early only when ONLY_IF_CHANGED is set and nothing has changed since the
                // last completed save.
                if (!(!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasUnsavedChanges())) {
                    return START_NOT_STICKY;
                }
                saveCacheFor(localFilename);
            } else if (action.equals(ACTION_LOAD_CACHE)) {
                localFilename = intent.getStringExtra(EXTRA_FILENAME);
                if ((localFilename == null || localFilename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    localFilename = currentFilename;
                }
                // Uses the extra, or the selected file when the extra is empty. loadFile ignores
                // an empty or already loading name.
                loadFile(localFilename);
            } else if (!action.equals(ACTION_SET_ITEM)) {
                if (action.equals("com.mivorio.dev739265.app951308.AudioCache.action.DOWNLOAD")) {
                    url = intent.getStringExtra(EXTRA_FROM_URI);
                    startDownload(url, intent.getBooleanExtra(EXTRA_OVERWRITE, false), intent.getBooleanExtra(EXTRA_AUTOPLAY, false), (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
                } else if (action.equals("com.mivorio.dev739265.app951308.AudioCache.action.DELETE")) {
                    deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when clients bind again.
        return true;
    }
}
