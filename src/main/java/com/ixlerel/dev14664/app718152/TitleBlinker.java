/*
 * Repeats a given tick on the main looper every 500 ms: each run re-posts itself until stop()
 * removes it.
 */
package com.ixlerel.dev14664.app718152;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(); the players use it
 * to blink the paused time.
 */
public class TitleBlinker {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;

    public TitleBlinker(final Runnable tick) {
        loop = new Runnable() {
            @Override
            public void run() {
                tick.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        // Clears any pending run first, so repeated start() calls never leave two loops running.
        handler.removeCallbacks(loop);
        // The first tick runs at once, not after a delay.
        handler.post(loop);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
