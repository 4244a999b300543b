/*
 * Gives metadata loaders a shared tag reader: a subclass's setDataSource aims a
 * MediaMetadataRetriever at its source, readTags builds an AudioItem from the tags and reports the
 * outcome to the listener, and the retriever is released in every case.
 */
package com.mivorio.dev739265.app951308;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background load of a track's metadata, reported to the listener from the background thread.
 * Params is what the audio is read from: a URI or an asset's file descriptor.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, Void> {
    protected final MetadataLoadListener listener;

    protected MetadataTask(MetadataLoadListener listener) {
        this.listener = listener;
    }

    /** An item for the audio at uri with the given title. */
    protected static AudioItem itemFor(String uri, String title, AudioItem.MediaType type) {
        // The builder gets only file, title and type; reportTags sets the other fields on the
        // built item.
        AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
        builder.file = uri;
        builder.title = title;
        builder.type = type;
        return builder.build();
    }

    /** Points the retriever at source; the loaders that call readTags override it. */
    protected void setDataSource(MediaMetadataRetriever retriever, Params source) {
    }

    /** Reads the tags of source with a retriever that is released afterwards, and reports them. */
    protected void readTags(String uri, AudioItem.MediaType type, Params source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, source);
            reportTags(uri, type, retriever);
        } catch (RuntimeException e) {
            // Reached on failures of setDataSource or on a non-numeric duration; the item then
            // carries only the uri and type.
            listener.onMetadataLoadError(itemFor(uri, null, type), e);
        } finally {
            // A failing release is ignored, so it cannot replace the result already reported.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Reports the tags that the retriever read on the item, with empty metadata: the title, and as
     * its description the artist, album and date that are known.
     */
    private void reportTags(String uri, AudioItem.MediaType type, MediaMetadataRetriever retriever) {
        AudioItem item = itemFor(uri, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), type);
        item.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        item.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        item.date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // The retriever gives the duration in ms as text: "183500" becomes 183 seconds, and a
        // missing duration becomes 0.
        item.duration = duration == null ? 0 : Integer.parseInt(duration) / 1000;
        StringBuilder description = new StringBuilder();
        // Known tags are joined with ", ": artist "A", no album and date "2019" give "A, 2019".
        for (String tag : new String[]{item.artist, item.album, item.date}) {
            if (tag != null && tag.length() > 0) {
                description.append(description.length() > 0 ? ", " : "").append(tag);
            }
        }
        // A duration alone does not count as found; the not-found item still carries whatever was
        // read, such as the duration.
        if (item.title == null && description.length() == 0) {
            listener.onMetadataNotFound(item);
            return;
        }
        item.description = description.toString();
        listener.onMetadataLoaded(item, TrackMetadata.empty());
    }
}
