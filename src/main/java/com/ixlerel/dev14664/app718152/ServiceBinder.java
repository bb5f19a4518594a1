/*
 * Wraps a local service for its clients in a weak reference, so a bound client alone does not keep
 * it alive.
 */
package com.ixlerel.dev14664.app718152;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients; it holds the service weakly.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
