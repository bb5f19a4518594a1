/*
 * Callback a cache uses to report an item's new cache state, keyed by the item's key.
 */
package com.ixlerel.dev14664.app718152;

/**
 * Told when the cache state of an item changes.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
