/*
 * Implemented by CancelToken, whose cancel only sets the flag that isCancelled reports.
 */
package com.ixlerel.dev14664.app718152;

/**
 * Work that another thread may ask to stop; the work polls isCancelled.
 */
public interface CancellableTask {
    void cancel();

    boolean isCancelled();
}
