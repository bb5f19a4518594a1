/*
 * Takes the result of one item's track-info lookup and writes it into the player's track-info
 * fields before showing dialog 2. Dialog 3 is removed and the pending task and item are cleared
 * first, so the lookup counts as finished before the new dialog opens. Every field is assigned
 * before showDialog(2), so that call never finds an earlier track's values.
 */
package com.ixlerel.dev14664.app718152;

/**
 * Fills the player's track-info fields for the item, swaps dialog 3 for dialog 2, and marks the
 * track info as showing.
 */
final class Audioplayer_1588504968_44a1964cb4_TrackInfoListener implements TrackInfoListener {
    final Audioplayer_1588504968_44a1964cb4 player;

    final AudioItem item;

    Audioplayer_1588504968_44a1964cb4_TrackInfoListener(Audioplayer_1588504968_44a1964cb4 player, AudioItem audioItem) {
        this.player = player;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo) {
        this.player.removeDialog(3);
        this.player.pendingTask = null;
        this.player.pendingItem = null;
        this.player.trackInfoTitle = this.item.title;
        // If trackInfo is null, artist, album and year are cleared to empty strings. Otherwise
        // values from a previous item would remain.
        if (trackInfo != null) {
            this.player.trackInfoArtist = trackInfo.artist;
            this.player.trackInfoAlbum = trackInfo.album;
            this.player.trackInfoYear = trackInfo.year;
        } else {
            this.player.trackInfoArtist = "";
            this.player.trackInfoAlbum = "";
            this.player.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, because this path never fills it.
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        // The stored scroll offset is reset, so the new info does not open at a position left over
        // from an earlier track.
        this.player.trackInfoScrollY = 0;
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
    }
}
