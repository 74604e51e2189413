/*
 * Hands a bound client the service instance itself, kept through a weak reference set once at
 * construction.
 */
package com.norlevia.app;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a service's onBind returns: it gives the service back to a client bound in the same process.
 * A weak reference, so a client that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    private final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }

    /**
     * Returns null once the service has been garbage collected, so a client must check before
     * using it.
     */
    public T getService() {
        return service.get();
    }
}
