/*
 * Generic Binder that holds a reference to the service and returns it unchanged from getService.
 */
package com.quadenex.lagudangdutnostalgia;

import android.os.Binder;

/**
 * Hands a service to clients in the same process.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
