/*
 * A plain record for one cache entry whose fields are public and set directly. empty() gives a
 * fresh entry with blank strings, state NONE and zero progress. The package-private copy()
 * duplicates every field.
 */
package com.ixlerel.dev14664.app718152;

/**
 * One entry of the audio cache: the item's URI, where its file is stored, and its state.
 * The map never changes an item it has handed out; it stores a changed copy instead.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** The item's URI: the key of its entry, and what AudioCacheService.getItemPath takes. */
    public String cacheKey = "";
    public String filePath = "";
    public boolean cached;
    public CacheState state = CacheState.NONE;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * The copy shares the two strings and the state with the original, but all three are
     * immutable, so changing a field of the copy never changes the original.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.cacheKey = cacheKey;
        item.filePath = filePath;
        item.cached = cached;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
