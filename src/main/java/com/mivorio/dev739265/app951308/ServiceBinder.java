/*
 * Lets local clients reach the service object through the binder without the binder keeping the
 * service alive.
 */
package com.mivorio.dev739265.app951308;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service returns from onBind. Bound clients in this process take the service from
 * serviceReference. The reference is weak, so get() returns null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
