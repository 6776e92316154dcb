/*
 * Wraps any service object, so a client in the same process can cast the IBinder and call
 * getService.
 */
package com.belvadex.rayyan;

import android.os.Binder;

/**
 * The Binder that a bound service returns from onBind; a client in this process gets the service
 * from it.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
