/*
 * Receives the outcome of a metadata load: metadata found, a timeout, no tags, or an exception,
 * each with the item concerned.
 */
package com.mivorio.dev739265.app951308;

/**
 * Told, possibly on a background thread, what a metadata loader found for a track.
 */
public interface MetadataLoadListener {
    void onMetadataLoaded(AudioItem item, TrackMetadata metadata);

    void onMetadataLoadTimeout(AudioItem item);

    void onMetadataNotFound(AudioItem item);

    void onMetadataLoadError(AudioItem item, Exception e);
}
