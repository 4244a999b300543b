/*
 * Feeds one asset file to MetadataTask's tag reading, pointing the retriever at the asset's bytes
 * inside the app package instead of at a path.
 */
package com.mivorio.dev739265.app951308;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an audio file in the app's assets through its file descriptor.
 */
public class AssetMetadataLoader extends MetadataTask<AssetFileDescriptor> {

    public AssetMetadataLoader(MetadataLoadListener listener) {
        super(listener);
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read. It is closed whether readTags returns or throws, and
        // a failing close is swallowed so that it cannot replace an exception thrown by the read.
        try {
            readTags("", AudioItem.MediaType.ASSET, descriptors[0]);
        } finally {
            try {
                descriptors[0].close();
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    @Override
    protected void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) {
        // The offset and length pick out the asset's own bytes, since an asset descriptor can
        // point into a larger file.
        retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }
}
