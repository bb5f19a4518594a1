package com.ixlerel.dev14664.app718152;

final class Audioplayer_1588506067_21b574e14a$18 implements Runnable {
    final Audioplayer_1588506067_21b574e14a outer;
    final AudioItem item;

    Audioplayer_1588506067_21b574e14a$18(Audioplayer_1588506067_21b574e14a outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Gives the same result as a null TrackInfo, except that refreshTrackInfo runs before the
     * fields are set rather than after.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.refreshTrackInfo();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
