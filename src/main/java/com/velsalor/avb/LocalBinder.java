/*
 * Holds its service only weakly, so the binder does not keep the service alive, and get() can give
 * null once the service is collected.
 */
package com.velsalor.avb;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of the app's local services: a bound client takes the service from serviceReference.
 */
public class LocalBinder<S extends Service> extends Binder {
    public final WeakReference<S> serviceReference;

    public LocalBinder(S service) {
        serviceReference = new WeakReference<S>(service);
    }
}
