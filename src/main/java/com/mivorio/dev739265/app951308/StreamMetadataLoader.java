/*
 * Reads the tags of the first URI only. It uses the retriever overload that takes a network URI
 * with a header map; here the map is empty.
 */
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
        readTags(uris[0], AudioItem.MediaType.REMOTE, uris[0]);
        return null;
    }

    @Override
    protected void setDataSource(MediaMetadataRetriever retriever, String uri) {
        retriever.setDataSource(uri, new HashMap<String, String>());
    }
}
