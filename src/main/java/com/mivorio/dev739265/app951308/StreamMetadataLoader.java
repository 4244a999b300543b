package com.mivorio.dev739265.app951308;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file.
 */
public class StreamMetadataLoader extends MetadataTask<String> {

    public StreamMetadataLoader(MetadataLoadListener listener) {
        super(listener);
    }

    @Override
    protected Void doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uri, new HashMap<String, String>());
            reportTags(uri, AudioItem.MediaType.REMOTE, retriever);
        } catch (RuntimeException e) {
            listener.onMetadataLoadError(itemFor(uri, null, AudioItem.MediaType.REMOTE), e);
        } finally {
            release(retriever);
        }
        return null;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception ignored) {
        }
    }
}
