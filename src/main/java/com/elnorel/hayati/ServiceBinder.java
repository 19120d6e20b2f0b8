/*
 * A service returns it from onBind; a client in the same process casts the IBinder it receives and
 * calls getService to reach the service directly.
 */
package com.elnorel.hayati;

import android.app.Service;
import android.os.Binder;

/**
 * Hands its service to the clients bound in this process.
 */
public class ServiceBinder<T extends Service> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
