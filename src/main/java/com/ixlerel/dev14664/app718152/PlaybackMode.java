/*
 * It has a single constant, STREAM, so a PlaybackMode value is never anything else.
 */
package com.ixlerel.dev14664.app718152;

/** How podcast episodes are played. */
public enum PlaybackMode {
    STREAM
}
