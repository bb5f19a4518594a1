/*
 * Shows an item's track info when no lookup result is available, leaving the same player state as
 * the track-info listener does for a null result. Clearing the pending task and item first means
 * nothing treats the lookup as still running once dialog 2 is up.
 */
package com.ixlerel.dev14664.app718152;

/**
 * Shows the track-info dialog with only the item's title and description. Artist, album, year and
 * shoutcast are left empty.
 */
final class Audioplayer_1588504968_44a1964cb4_TrackInfoRunnable implements Runnable {
    final Audioplayer_1588504968_44a1964cb4 player;

    final AudioItem item;

    Audioplayer_1588504968_44a1964cb4_TrackInfoRunnable(Audioplayer_1588504968_44a1964cb4 player, AudioItem audioItem) {
        this.player = player;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        this.player.pendingTask = null;
        this.player.pendingItem = null;
        this.player.trackInfoTitle = this.item.title;
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoYear = "";
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        this.player.trackInfoScrollY = 0;
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
    }
}
