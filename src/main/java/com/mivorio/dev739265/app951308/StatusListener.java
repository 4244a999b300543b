/*
 * Callback for cache status changes, with the URL and its new status.
 */
package com.mivorio.dev739265.app951308;

/**
 * Told when the cache status of a URL changes.
 */
public interface StatusListener {
    void onStatusChanged(String url, CacheItem.CacheStatus status);
}
