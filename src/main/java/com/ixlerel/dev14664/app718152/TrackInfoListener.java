/*
 * Callback that receives the result of an audio tag lookup.
 */
package com.ixlerel.dev14664.app718152;

/**
 * Gets a tag lookup's TrackInfo on the main thread; it is never null.
 */
public interface TrackInfoListener {
    void onTrackInfoReceived(TrackInfo trackInfo);
}
