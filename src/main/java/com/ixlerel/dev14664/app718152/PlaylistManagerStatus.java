/*
 * Lists the load, expansion and save phases a playlist manager reports, each with its cancelled,
 * error or done outcome.
 */
package com.ixlerel.dev14664.app718152;

/**
 * The state a playlist manager stores under "STATUS" after each step of a load, expansion or save.
 */
public enum PlaylistManagerStatus {
    UNKNOWN, LOADING, CANCELLED_LOADING, ERROR_LOADING, FRESH, STALE, NOT_FOUND,
    EXPANDING, CANCELLED_EXPANDING, ERROR_EXPANDING, EXPANDED, SAVING, SAVED, ERROR_SAVING
}
