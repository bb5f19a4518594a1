/*
 * Fills the outer activity's info fields for one audio item once its track info arrives, then
 * opens dialog 2 with them. The title and location always come from the item itself, and artist,
 * album and genre come from the track info. The steps run in a set order: dialog 3 is closed and
 * resetTrackInfo runs first. Next the fields are set and pushed to the views by
 * updateTrackInfoViews. Only then are infoDialogRequested and refreshTrackInfo applied and the
 * dialog shown.
 */
package com.ixlerel.dev14664.app718152;

final class Audioplayer_1588505866_78d526e7bd_TrackInfoListener implements TrackInfoListener {
    final Audioplayer_1588505866_78d526e7bd this$0;
    final AudioItem audioItem;

    Audioplayer_1588505866_78d526e7bd_TrackInfoListener(final Audioplayer_1588505866_78d526e7bd this$0, final AudioItem audioItem) {
        this.this$0 = this$0;
        this.audioItem = audioItem;
    }

    /**
     * Builds the info dialog for this audio item from the track info once it arrives.
     */
    @Override public final void onTrackInfoReceived(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        // The title comes from the audio item, not from trackInfo, so it is set even when
        // trackInfo is null.
        this.this$0.infoTitle = this.audioItem.title;
        // A null trackInfo blanks artist, album and genre, so values from an earlier item don't
        // carry over.
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoGenre = trackInfo.genre;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        // The comment is always blank, whatever the track info holds.
        this.this$0.infoComment = "";
        this.this$0.infoLocation = this.audioItem.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.infoDialogRequested = true;
        this.this$0.refreshTrackInfo();
        this.this$0.showDialog(2);
    }
}
