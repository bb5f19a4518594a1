/*
 * Answers the players' podcast settings; the playback mode is always streaming, and the context is
 * never read.
 */
package com.ixlerel.dev14664.app718152;

import android.content.Context;

/** The podcast settings the players read. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** Episodes are streamed: the app has no setting that downloads them first. */
    public static PlaybackMode getPlaybackMode(Context context) {
        return PlaybackMode.STREAM;
    }
}
