/*
 * Holds the status a live stream's server reports, as public int fields that a loader fills in one
 * by one; the shared blank instance from empty() stands for no report, and the description is
 * always the empty string.
 */
package com.mivorio.dev739265.app951308;

/**
 * What a live stream's server reports: its status, listener counts and bitrate. A file's tags go
 * on its AudioItem instead, with the empty instance.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();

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

    /** Always empty: a server reports no description; a stream's song title is its item's title. */
    public String getDescription() {
        return "";
    }
}
