/*
 * Keeps the per-URL records of one cache file (status, downloaded flag, file path, saved position)
 * and stores them in a versioned binary format. Each setter changes a record under the map's lock
 * and calls its listener only after releasing it, so a listener may call back into the map.
 * readFile and writeFile also lock on the class, so only one cache file is read or written at a
 * time across all maps in the process. track creates a record on the first write, while the
 * getters return defaults for URLs never written.
 */
package com.mivorio.dev739265.app951308;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import com.mivorio.dev739265.app951308.CacheItem.CacheStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The URL to CacheItem map of one cache file. Every method is synchronized, because the saver and
 * updater write maps on their worker threads while the service changes them on the main thread.
 * The listeners are called outside the lock.
 */
public class AudioCacheMap {
    /**
     * Called on the thread that ran setPath, after the map's lock is released; success is the
     * value File.delete returned.
     */
    public interface DeleteResultListener {
        void onDeleteResult(String url, String path, boolean success);
    }

    /** An empty map that stands for "no map". */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    /** The first int of a cache file. */
    private static final int FILE_VERSION = 1;

    /**
     * Keyed by URL. LinkedHashMap keeps first-insertion order, so writeFile stores records in the
     * order they were first tracked, and a merge that replaces a record does not move it.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /** Told of every status change. */
    public volatile StatusListener statusListener;
    /** Told whether a downloaded file that setPath replaces could be deleted. */
    public volatile DeleteResultListener deleteListener;

    /**
     * deleteListener may be null; readFile and AudioCacheUpdater create maps with none.
     */
    public AudioCacheMap(DeleteResultListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean isTracked(String url) {
        // A null URL is reported as untracked instead of being looked up.
        return url != null && items.containsKey(url);
    }

    /** True when the URL's file is marked downloaded, whatever its path. */
    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.downloadFlag;
    }

    public synchronized CacheStatus getStatus(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.status : CacheStatus.NONE;
    }

    /** Tells statusListener when the status differs from the one held. */
    public void setStatus(String url, CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = track(url);
            // changed is computed against the held status before it is overwritten.
            changed = item.status != status;
            item.status = status;
        }
        // Only a real change notifies, so setting the same status twice sends one notification.
        if (changed) {
            notifyStatus(url, status);
        }
    }

    public synchronized void setDownloadFlag(String url, boolean isDownloaded) {
        // Only the flag changes; no listener is told.
        track(url).downloadFlag = isDownloaded;
    }

    /** The local file path, "" when none is known. */
    public synchronized String getFilePath(String url) {
        CacheItem item = items.get(url);
        return item != null && item.filePath != null ? item.filePath : "";
    }

    /**
     * The URL is about to be downloaded to path. A downloaded file it already has is deleted
     * first and its flag cleared, so an overwriting download fetches afresh; deleteListener is told
     * the result.
     */
    public void setPath(String url, String path) {
        String oldPath = null;
        synchronized (this) {
            CacheItem item = track(url);
            // Only a flagged file that still exists on disk is deleted. A file already gone, or a
            // record without a path, just has its flag cleared.
            if (item.downloadFlag && item.filePath != null && item.filePath.length() > 0
                    && new File(item.filePath).exists()) {
                oldPath = item.filePath;
            }
            item.downloadFlag = false;
            item.filePath = path;
        }
        if (oldPath != null) {
            // The delete runs outside the lock, so file I/O does not hold up other threads using
            // the map. The listener is read into a local once, so a concurrent change cannot turn
            // it null between the check and the call.
            boolean success = new File(oldPath).delete();
            DeleteResultListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleteResult(url, oldPath, success);
            }
        }
    }

    /** The URL's record, or an empty one when the URL is not tracked. */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // The empty record is not stored, so writing to it does not track the URL; only the
        // setters do that.
        return item != null ? item : CacheItem.empty();
    }

    /** The saved position in ms, 0 when the URL is not tracked. */
    public synchronized int getProgress(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.position : 0;
    }

    /** A new position counts as a change to save, as in setProgressAndStatus. */
    public void setProgress(String url, int progress) {
        // Passing the status just read means that only the position can count as a change here.
        setProgressAndStatus(url, progress, getStatus(url));
    }

    /** Sets both at once. statusListener is told when either changed. */
    public void setProgressAndStatus(String url, int progress, CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = track(url);
            // For example, the status unchanged and the position moving from 1000 to 2000 ms
            // counts as a change, and the listener is told the unchanged status.
            changed = item.status != status || item.position != progress;
            item.status = status;
            item.position = progress;
        }
        if (changed) {
            notifyStatus(url, status);
        }
    }

    /**
     * Absorbs the entries of other, which hold the newer state: each replaces the entry here,
     * except that a downloaded file known only here is kept. No listener is told.
     */
    public void mergeFrom(AudioCacheMap other) {
        // A null map or this map itself has nothing to add.
        if (other == null || other == this) {
            return;
        }
        // Records are copied under other's lock and applied later under this one, so the two locks
        // are never held together and two maps merging into each other cannot deadlock.
        Map<String, CacheItem> incoming = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                incoming.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : incoming.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // The three cases: no record here, or not downloaded here, means the incoming
                // record wins. Both downloaded means the incoming record wins, path included.
                // Downloaded here but not there keeps the local record.
                if (mine == null || !mine.downloadFlag || entry.getValue().downloadFlag) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * The folder of downloaded files: the app's external Podcasts folder, or a Podcasts folder in
     * its private files when external storage is not available.
     */
    public String getCacheDir() {
        Context context = ConnectivityChecker.application();
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_PODCASTS);
        }
        return dir.getAbsolutePath();
    }

    /**
     * A file in getCacheDir() for the URL: the URL's hash keeps names apart, and the name the URL
     * suggests keeps them readable, e.g. "1a2b3c4d-episode.mp3".
     */
    public String generatePath(String url) {
        // The hex hash covers the whole URL, so URLs that suggest the same file name usually still
        // get different paths. A negative hash prints in unsigned two's-complement form, so no
        // minus sign appears.
        String name = Integer.toHexString(url.hashCode()) + "-" + URLUtil.guessFileName(url, null, null);
        return new File(getCacheDir(), name).getAbsolutePath();
    }

    /** Records the URL as downloaded at path, as AudioCacheUpdater does for a file not current. */
    void setDownloaded(String url, String path) {
        synchronized (this) {
            // Path and flag are set together under the lock before setStatus, so a status listener
            // already sees the file recorded.
            CacheItem item = track(url);
            item.filePath = path;
            item.downloadFlag = true;
        }
        // setStatus notifies only if the status was not already DOWNLOADED.
        setStatus(url, CacheStatus.DOWNLOADED);
    }

    /**
     * Reads the private file filename. A missing file throws FileNotFoundException. A download
     * cannot be running for a map just read, so QUEUED and DOWNLOADING come back as CANCELLED.
     */
    static AudioCacheMap readFile(Context context, String filename) throws IOException {
        // The class lock keeps a read from seeing a file that writeFile, in another map, is
        // replacing.
        synchronized (AudioCacheMap.class) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                // Any other first int rejects the whole file rather than guessing at its layout.
                if (in.readInt() != FILE_VERSION) {
                    throw new IOException("Unknown cache file version: " + filename);
                }
                AudioCacheMap map = new AudioCacheMap(null);
                // The count comes first. Each record follows in writeFile's order: URL, status
                // name, downloaded flag, path, position. A file that ends early throws
                // EOFException, which is an IOException.
                for (int count = in.readInt(); count > 0; count--) {
                    String url = in.readUTF();
                    CacheItem item = new CacheItem();
                    try {
                        item.status = CacheStatus.valueOf(in.readUTF());
                    } catch (IllegalArgumentException e) {
                        throw new IOException("Unknown cache status in " + filename, e);
                    }
                    if (item.status == CacheStatus.QUEUED || item.status == CacheStatus.DOWNLOADING) {
                        item.status = CacheStatus.CANCELLED;
                    }
                    item.downloadFlag = in.readBoolean();
                    item.filePath = in.readUTF();
                    item.position = in.readInt();
                    map.items.put(url, item);
                }
                return map;
            }
        }
    }

    /** Writes the map to the private file filename, through a temporary file renamed over it. */
    void writeFile(Context context, String filename) throws IOException {
        synchronized (AudioCacheMap.class) {
            // The temporary file sits next to the target in the private files folder, so the
            // rename stays within one folder.
            String temporary = filename + ".tmp";
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(temporary, Context.MODE_PRIVATE)))) {
                // The map's lock is held only while the records are serialized, so no record
                // changes halfway through. The stream is opened before the lock is taken, and its
                // final flush and close run after the lock is released.
                synchronized (this) {
                    out.writeInt(FILE_VERSION);
                    out.writeInt(items.size());
                    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                        CacheItem item = entry.getValue();
                        out.writeUTF(entry.getKey());
                        out.writeUTF(item.status.name());
                        out.writeBoolean(item.downloadFlag);
                        // writeUTF cannot take null, so a missing path is written as an empty
                        // string.
                        out.writeUTF(item.filePath != null ? item.filePath : "");
                        out.writeInt(item.position);
                    }
                }
            }
            // renameTo reports failure by returning false rather than throwing, so the failure is
            // turned into an IOException here.
            if (!context.getFileStreamPath(temporary).renameTo(context.getFileStreamPath(filename))) {
                throw new IOException("Unable to replace " + filename);
            }
        }
    }

    /**
     * Callers must hold the map's lock. A URL seen for the first time gets a new record, which
     * goes to the end of the order.
     */
    private CacheItem track(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    private void notifyStatus(String url, CacheStatus status) {
        // Called with no lock held. The volatile field is read once, so a listener cleared
        // meanwhile is not called as null.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }
}
