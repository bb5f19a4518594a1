/*
 * Completes one item's track-info lookup on the outer player. It removes dialog 3 and clears
 * currentTask and trackInfoItem, so the lookup counts as finished. It then copies the item's title
 * and description, and the returned artist, album and year, into the player's track-info fields.
 * The shoutcast text is always blanked and the scroll offset reset before showingTrackInfo is set
 * and dialog 2 opens.
 */
package com.ixlerel.dev14664.app718152;

/**
 * Fills the outer player's track-info fields, then swaps dialog 3 for dialog 2.
 */
final class Audioplayer_1588505450_df80bbf0c3_TrackInfoListener implements TrackInfoListener {
    final /* synthetic */ Audioplayer_1588505450_df80bbf0c3 outer;
    final /* synthetic */ AudioItem item;
    
    Audioplayer_1588505450_df80bbf0c3_TrackInfoListener(final Audioplayer_1588505450_df80bbf0c3 this$0, final AudioItem item) {
        this.outer = this$0;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfoReceived(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.currentTask = null;
        this.outer.trackInfoItem = null;
        this.outer.trackInfoTitle = this.item.title;
        // When no info is returned, artist, album and year become empty strings, so dialog 2 shows
        // blanks instead of values from an earlier track.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else {
            final Audioplayer_1588505450_df80bbf0c3 outer = this.outer;
            final String trackInfoAlbum = "";
            outer.trackInfoArtist = trackInfoAlbum;
            outer.trackInfoAlbum = trackInfoAlbum;
            final Audioplayer_1588505450_df80bbf0c3 outer2 = this.outer;
            final String trackInfoYear = "";
            outer2.trackInfoArtist = trackInfoYear;
            outer2.trackInfoAlbum = trackInfoYear;
            outer2.trackInfoYear = trackInfoYear;
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // A fresh result opens at the top of the text instead of at the offset left by an earlier
        // track.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        // All track-info fields are assigned before dialog 2 is shown.
        this.outer.showDialog(2);
    }
}
