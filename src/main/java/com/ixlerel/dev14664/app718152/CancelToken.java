/*
 * The flag is volatile, so a cancel() on one thread is seen by the next isCancelled() on another
 * thread; nothing ever resets it.
 */
package com.ixlerel.dev14664.app718152;

/**
 * A flag one thread sets to cancel the work another thread runs.
 */
public class CancelToken implements CancellableTask {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
