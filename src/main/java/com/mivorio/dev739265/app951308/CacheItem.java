/*
 * Holds one URL's cache record, which starts as NONE with an empty path and position 0; copy()
 * gives a separate record, so one can change without touching the other.
 */
package com.mivorio.dev739265.app951308;

import android.content.Context;

/**
 * The cache record of one URL: its status, whether its file is downloaded, the local file path
 * and the saved playback position in ms.
 */
public class CacheItem {
    public enum CacheStatus {
        /** No information about the URL. Its label is empty. */
        NONE(0),
        QUEUED(R.string.cache_status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.cache_status_downloaded),
        CANCELLED(R.string.cache_status_cancelled),
        ERROR(R.string.cache_status_error),
        READY(R.string.cache_status_ready),
        PLAYING(R.string.cache_status_playing),
        STREAMING(R.string.cache_status_streaming),
        PAUSED(R.string.cache_status_paused),
        STOPPED(R.string.cache_status_stopped);

        private final int labelId;

        CacheStatus(int labelId) {
            this.labelId = labelId;
        }

        /** A short label for status text. */
        public String getLabel(Context context) {
            // NONE is the only status with id 0, so it never reaches getString, which has no
            // resource for 0 and would throw.
            return labelId == 0 ? "" : context.getString(labelId);
        }
    }

    public CacheStatus status = CacheStatus.NONE;
    public boolean downloadFlag;
    public String filePath = "";
    public int position;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies every field; sharing filePath is harmless because Strings are immutable.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.status = status;
        item.downloadFlag = downloadFlag;
        item.filePath = filePath;
        item.position = position;
        return item;
    }
}
