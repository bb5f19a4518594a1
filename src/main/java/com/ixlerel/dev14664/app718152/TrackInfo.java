package com.ixlerel.dev14664.app718152;

/**
 * The tags read from an audio file: an AudioItem with title, artist, album, year and genre filled
 * in, "" for each tag the file lacks or when it can't be read.
 */
public class TrackInfo extends AudioItem {
}
