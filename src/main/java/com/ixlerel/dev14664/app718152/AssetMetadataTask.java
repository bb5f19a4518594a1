/*
 * Reuses AudioMetadataTask's background tag reading and changes only how the retriever reaches its
 * source. The source must be an AssetFileDescriptor, whose offset and length bound the asset
 * inside the packed file.
 */
package com.ixlerel.dev14664.app718152;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads an asset's tags like AudioMetadataTask, from the AssetFileDescriptor the player opened.
 */
public class AssetMetadataTask extends AudioMetadataTask {

    public AssetMetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, Object source) {
        // Any other source type throws ClassCastException, a RuntimeException, which
        // doInBackground catches and which leaves the tags blank.
        AssetFileDescriptor descriptor = (AssetFileDescriptor) source;
        retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
    }
}
