/*
 * Holds a track's location and tags as strings that start as "", and its TrackType, which starts
 * as URL. isSameAs compares only the type, URI and title. Parceling writes every field as one
 * string array, which the CREATOR reads back by position.
 */
package com.ixlerel.dev14664.app718152;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: where it is (a file in the playlist's asset folder, a web URL or a live
 * stream) and what is known about it. Parcelable, so it travels in Bundles and Intents.
 */
public class AudioItem implements Parcelable {
    public String uri = "";
    public String title = "";
    public String description = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String genre = "";
    public TrackType trackType = TrackType.URL;

    /** The entries of a player's track_types array: "asset", "url", "stream" or "podcast" (an RSS feed). */
    public enum TrackType {
        ASSET, URL, STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static TrackType parse(String name) {
            // Ignores case and surrounding spaces: " Podcast " gives PODCAST. An unknown name
            // throws IllegalArgumentException, and null throws NullPointerException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    public AudioItem() {
    }

    AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    public static AudioItem empty() {
        return new AudioItem();
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean hasShareableUri() {
        String lower = uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isDownloadable() {
        // A STREAM with an http URL is shareable but never downloadable.
        return hasShareableUri() && !trackType.isLiveStream();
    }

    public boolean isSameAs(AudioItem other) {
        // Description, artist, album, year and genre are ignored, so items that differ only in
        // those still match.
        return other != null && trackType == other.trackType && uri.equals(other.uri) && title.equals(other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; null and non-null do not.
        return a == null ? b == null : a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The index order here is the contract with createFromParcel: 0 uri, 1 title, 2
        // description, 3 artist, 4 album, 5 year, 6 genre, 7 type name.
        out.writeStringArray(new String[] {uri, title, description, artist, album, year, genre, trackType.name()});
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] f = in.createStringArray();
            // f[7] goes through valueOf rather than parse, because writeToParcel stored the exact
            // constant name.
            AudioItem item = new AudioItem(f[0], f[1], f[2], TrackType.valueOf(f[7]));
            item.artist = f[3];
            item.album = f[4];
            item.year = f[5];
            item.genre = f[6];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
