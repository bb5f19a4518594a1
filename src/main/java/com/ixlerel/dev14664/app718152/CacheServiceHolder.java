package com.ixlerel.dev14664.app718152;

/**
 * Marks a service that holds the audio cache; the players keep a field of this type.
 */
public interface CacheServiceHolder {
}
