package com.ixlerel.dev14664.app718152;

final class AudioplayerTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audioplayer_1588505656_81e6b7365c audioplayer;

    AudioplayerTrackInfoRunnable(
            Audioplayer_1588505656_81e6b7365c audioplayer,
            AudioItem audioItem) {
        this.audioplayer = audioplayer;
        this.item = audioItem;
    }

    /**
     * Shows only the item's title and path, with every metadata field blank.
     */
    public final void run() {
        this.audioplayer.removeDialog(3);
        Audioplayer_1588505656_81e6b7365c.access$4500(this.audioplayer);
        Audioplayer_1588505656_81e6b7365c.access$4700(this.audioplayer);
        this.audioplayer.infoTitle = this.item.title;
        this.audioplayer.infoGenre = "";
        this.audioplayer.infoAlbum = "";
        this.audioplayer.infoArtist = "";
        this.audioplayer.infoComment = "";
        this.audioplayer.infoPath = this.item.path;
        Audioplayer_1588505656_81e6b7365c.access$4300(this.audioplayer);
        this.audioplayer.showTrackInfo = true;
        // The fields are filled in first, because the dialog is built from them.
        this.audioplayer.showDialog(2);
    }
}
