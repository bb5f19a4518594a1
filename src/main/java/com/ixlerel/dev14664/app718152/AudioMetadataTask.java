/*
 * doInBackground points a MediaMetadataRetriever at sources[0] through the overridable
 * setDataSource, reads five tags and releases the retriever whether or not the read worked.
 * onPostExecute hands the resulting TrackInfo to the listener. Subclasses change only
 * setDataSource, to read from other kinds of source.
 */
package com.ixlerel.dev14664.app718152;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags (title, artist, album, year, genre) of the audio file at a URL off the main
 * thread; AssetMetadataTask does the same for an asset.
 */
public class AudioMetadataTask extends BackgroundTask<Object, TrackInfo> {

    private final TrackInfoListener listener;

    public AudioMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(Object... sources) {
        // Created before the read, so a failed read still returns a TrackInfo and never null.
        TrackInfo trackInfo = new TrackInfo();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first source is used.
            setDataSource(retriever, sources[0]);
            trackInfo.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
            trackInfo.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            trackInfo.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            trackInfo.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            trackInfo.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        } catch (RuntimeException e) {
            // A file that can't be read leaves the tags blank: the player shows the item's own fields.
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to read.
            }
        }
        return trackInfo;
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfoReceived(trackInfo);
    }

    /** The source is the file's URL. */
    void setDataSource(MediaMetadataRetriever retriever, Object source) {
        // The empty map sends no extra request headers.
        retriever.setDataSource((String) source, new HashMap<String, String>());
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A missing tag becomes "", so the listener never sees null fields.
        return value != null ? value : "";
    }
}
