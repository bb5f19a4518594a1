package com.ixlerel.dev14664.app718152;

final class Audioplayer_1588506067_21b574e14a$17 implements TrackInfoListener {
    final Audioplayer_1588506067_21b574e14a outer;
    final AudioItem item;

    Audioplayer_1588506067_21b574e14a$17(Audioplayer_1588506067_21b574e14a outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Swaps dialog 3 for dialog 2. Title and description always come from the item. A null
     * trackInfo sets artist, album and year to empty strings, so no earlier values remain.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The fields are set before the views are updated and the dialog is shown.
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.refreshTrackInfo();
        outer.showDialog(2);
    }
}
