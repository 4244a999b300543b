/*
 * Lets status views ask the download cache for a URL's CacheStatus and saved playback position.
 */
package com.mivorio.dev739265.app951308;

/**
 * The read side of the download cache, for views that show each URL's download status.
 */
public interface CacheController {
    /** The saved playback position of the URL in ms. */
    int getProgress(String url);

    CacheItem.CacheStatus getStatus(String url);
}
