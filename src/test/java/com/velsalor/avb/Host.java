/*
 * Plays the system's part for the app's services under Robolectric, whose shadow application only
 * records starts and binds. bindable creates a service and registers its binder for one bind
 * intent. run repeatedly idles the main looper and takes recorded starts, handing each to a lazily
 * created, cached instance until the queue is empty. close destroys every instance created. Call
 * bindable before the code that binds, and run after each step that may start a service.
 */
package com.velsalor.avb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Android's part for the app's services under Robolectric, which records startService and
 * bindService without running any service: the host creates each service once, answers a bind
 * with the service's binder, and hands every started intent to its service (an IntentService's
 * work runs here, in order, as its worker thread would), with the main looper run in between.
 * Background tasks run as they are started.
 */
final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, keyed by class name, created on first use and kept until the
     * Host is dropped.
     */
    private final Map<String, Service> services = new HashMap<String, Service>();
    /**
     * FilterComparison compares action, data, type, component and categories but not extras, so a
     * start differing from a bind only in extras is still skipped.
     */
    private final Set<Intent.FilterComparison> binds = new HashSet<Intent.FilterComparison>();
    /**
     * Shared by all non-IntentService starts, so the first start gets id 1.
     */
    private int startId;

    Host() {
        // AsyncTasks then run on the calling thread as soon as they are executed, so their results
        // are there when run returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Lets the app bind the intent's service with this intent.
     */
    Host bindable(Intent intent) throws Exception {
        // The service's onCreate runs before its onBind, as Android orders them; onBind is called
        // only once here, not once per bind.
        Service service = service(intent.getComponent().getClassName());
        binds.add(new Intent.FilterComparison(intent));
        // From now on a bindService with an equal intent connects to this binder at once.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        return this;
    }

    /**
     * Runs the started services and the main looper until nothing is left to do. Robolectric
     * lists bound intents among the started ones: those are not starts.
     */
    Host run() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Services that starts while handling an intent are queued and handled in the same loop,
        // so chains of starts are followed to the end.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (binds.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            Service service = service(intent.getComponent().getClassName());
            if (service instanceof IntentService) {
                // onHandleIntent is protected and is called here on the test thread, in queue
                // order, instead of through onStartCommand, which would hand it to the service's
                // own worker.
                Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                work.setAccessible(true);
                work.invoke(service, intent);
            } else {
                // A plain service gets flags 0 and the next start id.
                service.onStartCommand(intent, 0, ++startId);
            }
            // Idles after each start so the main-thread results of one intent, such as broadcasts,
            // land before the next is handled.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return this;
    }

    /**
     * Ends the services, as the end of the process would; the local broadcast manager, which
     * outlives the test, then holds none of their receivers.
     */
    void close() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
    }

    <T extends Service> T service(Class<T> type) throws Exception {
        // Gives the cached instance typed, creating it if no intent has needed it yet.
        return type.cast(service(type.getName()));
    }

    private Service service(String name) throws Exception {
        Service service = services.get(name);
        if (service == null) {
            // create runs onCreate only; no intent is delivered here.
            service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
            services.put(name, service);
        }
        return service;
    }
}
