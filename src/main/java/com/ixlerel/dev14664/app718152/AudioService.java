package com.ixlerel.dev14664.app718152;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Temporary: only the playback states and the two playlist-manager hooks; the full service replaces it.
 */
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    public static void onPlaylistLoaded(Playlist playlist) {
    }

    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
