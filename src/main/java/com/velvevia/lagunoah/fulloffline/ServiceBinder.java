/*
 * Lets onBind return the service object itself; a caller in the same process casts the binder and
 * gets the object back with getService.
 */
package com.velvevia.lagunoah.fulloffline;

import android.os.Binder;

/**
 * Hands the bound service itself to a client in the same process.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(final T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
