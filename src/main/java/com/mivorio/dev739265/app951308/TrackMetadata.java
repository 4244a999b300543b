package com.mivorio.dev739265.app951308;

/**
 * What a metadata loader found: a description from the tags, and for a live stream the server's
 * status, listener counts and bitrate.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();

    public String description = "";
    public int online;
    public int currentListeners;
    public int totalListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    /** The one shared empty instance; callers compare with it by identity. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getDescription() {
        return description;
    }
}
