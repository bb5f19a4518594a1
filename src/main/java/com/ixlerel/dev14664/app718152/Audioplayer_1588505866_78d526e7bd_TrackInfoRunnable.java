/*
 * Opens the outer activity's info dialog for one audio item without any track info, using the same
 * outer fields and dialog numbers as the track-info listener. Unlike that listener, it calls
 * refreshTrackInfo right after resetTrackInfo. That is before the fields are set and before
 * updateTrackInfoViews pushes them to the views.
 */
package com.ixlerel.dev14664.app718152;

final class Audioplayer_1588505866_78d526e7bd_TrackInfoRunnable implements Runnable {
    final Audioplayer_1588505866_78d526e7bd this$0;
    final AudioItem audioItem;

    Audioplayer_1588505866_78d526e7bd_TrackInfoRunnable(final Audioplayer_1588505866_78d526e7bd this$0, final AudioItem audioItem) {
        this.this$0 = this$0;
        this.audioItem = audioItem;
    }

    /**
     * Shows the info dialog without track details. Only title and location come from the audio
     * item; every other field is blanked so no earlier values remain.
     */
    @Override public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.refreshTrackInfo();
        this.this$0.infoTitle = this.audioItem.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoLocation = this.audioItem.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.infoDialogRequested = true;
        this.this$0.showDialog(2);
    }
}
