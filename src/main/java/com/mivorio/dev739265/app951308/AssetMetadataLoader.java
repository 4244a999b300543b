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
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            reportTags("", AudioItem.MediaType.ASSET, retriever);
        } catch (RuntimeException e) {
            listener.onMetadataLoadError(itemFor("", null, AudioItem.MediaType.ASSET), e);
        } finally {
            StreamMetadataLoader.release(retriever);
            try {
                afd.close();
            } catch (Exception ignored) {
            }
        }
        return null;
    }
}
