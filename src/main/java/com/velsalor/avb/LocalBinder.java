package com.velsalor.avb;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of the app's local services: a bound client takes the service from serviceReference.
 */
public class LocalBinder extends Binder {
    public final WeakReference<Service> serviceReference;

    public LocalBinder(Service service) {
        serviceReference = new WeakReference<Service>(service);
    }
}
