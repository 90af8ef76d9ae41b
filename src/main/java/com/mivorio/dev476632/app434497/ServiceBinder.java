/*
 * A client reads the service with serviceReference.get(), which returns null once the service has
 * been garbage collected, so every use must check for null.
 */
package com.mivorio.dev476632.app434497;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder every service of the app returns from onBind. It holds the service weakly, so a
 * client that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
