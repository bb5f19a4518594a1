/*
 * Shows an item's track info without any lookup result. It ends the fetch by clearing currentTask
 * and trackInfoItem, removes dialog 3, keeps only the item's title and description, and blanks
 * every other text field. It then resets the scroll offset, sets showingTrackInfo and opens dialog
 * 2, leaving the same state as the listener's null-result path.
 */
package com.ixlerel.dev14664.app718152;

/**
 * Shows dialog 2 with only the item's own title and description. Artist, album, year and shoutcast
 * are cleared to empty strings.
 */
final class Audioplayer_1588505450_df80bbf0c3_TrackInfoRunnable implements Runnable {
    final /* synthetic */ Audioplayer_1588505450_df80bbf0c3 outer;
    final /* synthetic */ AudioItem item;
    
    Audioplayer_1588505450_df80bbf0c3_TrackInfoRunnable(final Audioplayer_1588505450_df80bbf0c3 this$0, final AudioItem item) {
        this.outer = this$0;
        this.item = item;
    }
    
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.currentTask = null;
        this.outer.trackInfoItem = null;
        // Fields are set before showDialog(2), so the dialog shows this item.
        this.outer.trackInfoTitle = this.item.title;
        final Audioplayer_1588505450_df80bbf0c3 outer = this.outer;
        final String trackInfoAlbum = "";
        outer.trackInfoArtist = trackInfoAlbum;
        outer.trackInfoAlbum = trackInfoAlbum;
        final Audioplayer_1588505450_df80bbf0c3 outer2 = this.outer;
        final String trackInfoYear = "";
        outer2.trackInfoArtist = trackInfoYear;
        outer2.trackInfoAlbum = trackInfoYear;
        outer2.trackInfoYear = trackInfoYear;
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        // Set just before showDialog, so by the time dialog 2 opens the player already records
        // that track info is on screen.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
