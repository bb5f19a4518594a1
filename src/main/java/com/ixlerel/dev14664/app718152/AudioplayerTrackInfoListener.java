package com.ixlerel.dev14664.app718152;

final class AudioplayerTrackInfoListener implements TrackInfoListener {
    final AudioItem item;
    final Audioplayer_1588505656_81e6b7365c audioplayer;

    AudioplayerTrackInfoListener(
            Audioplayer_1588505656_81e6b7365c audioplayer,
            AudioItem audioItem) {
        this.audioplayer = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audioplayer.removeDialog(3);
        Audioplayer_1588505656_81e6b7365c.access$4500(this.audioplayer);
        this.audioplayer.infoTitle = this.item.title;

        if (trackInfo != null) {
            this.audioplayer.infoArtist = trackInfo.artist;
            this.audioplayer.infoAlbum = trackInfo.album;
            this.audioplayer.infoGenre = trackInfo.genre;
        } else {
            this.audioplayer.infoGenre = "";
            this.audioplayer.infoAlbum = "";
            this.audioplayer.infoArtist = "";
        }

        this.audioplayer.infoComment = "";
        this.audioplayer.infoPath = this.item.path;
        Audioplayer_1588505656_81e6b7365c.access$4300(this.audioplayer);
        this.audioplayer.showTrackInfo = true;
        Audioplayer_1588505656_81e6b7365c.access$4700(this.audioplayer);
        // All info fields and showTrackInfo are set before the dialog is shown, because it is
        // built from them.
        this.audioplayer.showDialog(2);
    }
}
