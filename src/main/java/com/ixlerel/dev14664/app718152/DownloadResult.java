/*
 * A plain holder that DownloadManager.parse fills field by field, with every field defaulting to 0
 * or an empty title. empty() returns one shared instance, so its public fields must not be
 * changed, or every holder of it would see the change.
 */
package com.ixlerel.dev14664.app718152;

/**
 * A live stream server's status as its status page gives it: online or not, the listener counts,
 * the bitrate and the song now playing.
 */
public class DownloadResult {

    private static final DownloadResult EMPTY = new DownloadResult();

    /** 0 when the stream is offline, anything else when it is online. */
    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";

    /** The one result that stands for "no status"; the players compare with it by reference. */
    public static DownloadResult empty() {
        return EMPTY;
    }

    /** The song now playing, "" when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
