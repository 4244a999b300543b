/*
 * Static maps keyed by service class name hold the live instances, each one's latest start id, the
 * binder given out for each distinct intent, and every client connection. services() empties all
 * of these whenever Robolectric has a different application, so each test starts with no services.
 * startService and bindService only record the request and post work to the main looper, so
 * nothing reaches a service until a test runs that looper, usually through idle(). idle()
 * alternates running the main looper and each IntentService's worker looper with endStopped(),
 * which destroys unwanted instances, until the main looper has nothing queued.
 */
package com.mivorio.dev739265.app951308;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part for the app's own services under Robolectric (registered in
 * robolectric.properties): each service is created when first needed, gets every started intent
 * on the main looper, and answers bindings with its real binder: onBind once for each distinct
 * intent, onUnbind when that intent's last client goes, and onRebind after it if onUnbind asked.
 * idle() runs the main looper and the IntentService workers until nothing is left to do, and ends
 * a service that is neither bound nor started.
 */
@Implements(Instrumentation.class)
public class Host extends ShadowInstrumentation {
    /**
     * Insertion-ordered, so idle() and endStopped() visit services in the order they were first
     * created.
     */
    private static final Map<String, Service> services = new LinkedHashMap<>();
    /**
     * Per class name, the id of the most recent start that was delivered; a class with no entry
     * was only ever bound, which endStopped() treats as never started.
     */
    private static final Map<String, Integer> lastStartIds = new HashMap<>();
    /**
     * One entry per client connection, added when bindService is called (before delivery) and
     * removed at unbindService; any entry for a class keeps that service alive in endStopped(),
     * connected or not.
     */
    private static final Map<ServiceConnection, Binding> bindings = new HashMap<>();
    /**
     * Per class name, one BoundIntent for each intent that is not filterEquals to one already
     * bound, so a later client with an equal intent reuses that binder.
     */
    private static final Map<String, List<BoundIntent>> boundIntents = new HashMap<>();
    /**
     * The application the maps belong to, compared by identity in services().
     */
    private static Application application;
    /**
     * Shared by all services and never reset, so ids keep rising: two starts of one service and
     * then one of another get ids 1, 2 and 3.
     */
    private static int startId;

    private static Map<String, Service> services() {
        // A different application instance means the earlier test's instances and records are
        // stale; they are dropped without calling onDestroy.
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            services.clear();
            lastStartIds.clear();
            bindings.clear();
            boundIntents.clear();
        }
        return services;
    }

    /**
     * Returns the running instance, creating it and calling onCreate first if none exists, so a
     * test can reach a service it never started.
     */
    public static <T extends Service> T service(Class<T> serviceClass) {
        return serviceClass.cast(service(new ComponentName(RuntimeEnvironment.getApplication(), serviceClass)));
    }

    @SuppressWarnings("unchecked")
    private static Service service(ComponentName component) {
        Service service = services().get(component.getClassName());
        if (service == null) {
            try {
                // Loaded by the class name held in the component, so the unchecked cast holds only
                // for components that name Service subclasses.
                Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(component.getClassName());
                service = Robolectric.buildService(serviceClass, new Intent().setComponent(component)).get();
                // Not the controller's create(): it would run the main looper here, delivering later
                // intents first and to a second instance.
                service.onCreate();
            } catch (ClassNotFoundException e) {
                // A component naming a class that cannot be loaded is rethrown unchecked, so it
                // also escapes from a posted runnable.
                throw new IllegalStateException(e);
            }
            // Stored only after onCreate returns, so an onCreate that throws leaves no entry
            // behind.
            services.put(component.getClassName(), service);
        }
        return service;
    }

    /**
     * Only explicit intents for this app's package are handled here; an implicit intent or one for
     * another package yields null and goes to the stock Robolectric behaviour.
     */
    private static ComponentName ownComponent(Intent intent) {
        ComponentName component = intent.getComponent();
        boolean own = component != null && component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName());
        return own ? component : null;
    }

    private static void post(Runnable runnable) {
        // Queued rather than run, so starts and bindings reach services in call order once the
        // main looper runs.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    @Override
    protected ComponentName startService(Intent intent) {
        ComponentName component = ownComponent(intent);
        if (component == null) {
            return super.startService(intent);
        }
        // Copied at call time, so later changes the caller makes to its intent do not reach the
        // service.
        final Intent delivered = new Intent(intent);
        // Taken at call time, not at delivery, so ids follow the order of the startService calls.
        final int id = ++startId;
        post(() -> {
            Service service = service(component);
            // A new start cancels an earlier stopSelf, as on Android.
            ReflectionHelpers.setField(shadowOf(service), "selfStopped", false);
            // endStopped() reads these two fields back through isStoppedBySelf() and
            // getStopSelfId(), so clearing them keeps a restarted service alive.
            ReflectionHelpers.setField(shadowOf(service), "stopSelfId", 0);
            // Recorded before onStartCommand, so a stopSelf(id) made inside it is compared with
            // this start's id.
            lastStartIds.put(component.getClassName(), id);
            service.onStartCommand(delivered, 0, id);
        });
        // Returned at once, before the service even exists.
        return component;
    }

    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        ComponentName component = ownComponent(intent);
        if (component == null) {
            return super.bindService(intent, connection, flags);
        }
        final Intent delivered = new Intent(intent);
        services(); // a new application is reset before, not after, this binding is recorded
        final Binding binding = new Binding(component.getClassName(), delivered);
        // A connection bound twice without unbinding keeps only its newest Binding; the earlier
        // posted delivery then sees a different Binding and returns without connecting.
        bindings.put(connection, binding);
        post(() -> {
            if (bindings.get(connection) != binding) {
                return; // unbound before it was connected
            }
            Service service = service(component);
            BoundIntent bound = boundIntent(binding);
            if (bound == null) {
                bound = new BoundIntent(delivered, service.onBind(delivered));
                boundIntents.computeIfAbsent(binding.className, k -> new ArrayList<>()).add(bound);
            } else if (bound.clients == 0 && bound.rebind) {
                service.onRebind(delivered);
            }
            bound.clients++;
            // Marks that a client count was taken, which unbindService must give back.
            binding.connected = true;
            // Every client of an equal intent gets the same binder the service returned for it.
            connection.onServiceConnected(component, bound.binder);
        });
        // Always reports success for this package's services, even if the class later fails to
        // load.
        return true;
    }

    @Override
    protected void unbindService(ServiceConnection connection) {
        // Removed at once, so isBound stops counting this client before the posted unbind runs,
        // and a pending connect for it is skipped.
        final Binding binding = bindings.remove(connection);
        // Nothing to undo for an unknown connection or one whose connect never ran, since its
        // count was never raised.
        if (binding == null || !binding.connected) {
            return;
        }
        post(() -> {
            BoundIntent bound = boundIntent(binding);
            Service service = services.get(binding.className);
            // The service or its record may be gone after an application change; then nothing is
            // called. onUnbind runs only as the last client leaves.
            if (bound != null && service != null && --bound.clients == 0) {
                // Its result decides whether the next bind with this intent calls onRebind.
                bound.rebind = service.onUnbind(bound.intent);
            }
        });
    }

    private static BoundIntent boundIntent(Binding binding) {
        // filterEquals ignores extras, so intents that differ only in extras share one binder.
        for (BoundIntent bound : boundIntents.getOrDefault(binding.className, new ArrayList<>())) {
            if (bound.intent.filterEquals(binding.intent)) {
                return bound;
            }
        }
        return null;
    }

    private static boolean isBound(String className) {
        for (Binding binding : bindings.values()) {
            if (binding.className.equals(className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ends, as Android does, each service that has no binding left and was never started, or
     * called stopSelf(), or stopSelf(id) with its last start id; the next start or binding creates
     * a new instance.
     */
    private static void endStopped() {
        // Copied to an array so removing entries inside the loop cannot break the iteration.
        for (Map.Entry<String, Service> entry : services().entrySet().toArray(new Map.Entry[0])) {
            ShadowService shadow = shadowOf(entry.getValue());
            int id = shadow.getStopSelfId();
            // && binds tighter than ||: stopped if never started, or if stopSelf was called with
            // no recorded id (0) or with the latest id. With a last start id of 3, stopSelf(2)
            // keeps the service and stopSelf(3) ends it.
            boolean stopped = !lastStartIds.containsKey(entry.getKey()) || shadow.isStoppedBySelf()
                    && (id == 0 || id == lastStartIds.getOrDefault(entry.getKey(), 0));
            // Any Binding for the class, connected or still pending, keeps the service.
            if (stopped && !isBound(entry.getKey())) {
                services.remove(entry.getKey());
                lastStartIds.remove(entry.getKey());
                boundIntents.remove(entry.getKey());
                // Called after the entries are removed, so the next start or bind builds a fresh
                // instance.
                entry.getValue().onDestroy();
            }
        }
    }

    /** Runs the main looper and the IntentService workers until both are idle. */
    public static void idle() {
        // Capped at 1000 rounds so a service that keeps posting work cannot hang a test; it then
        // returns with work still queued.
        for (int round = 0; round < 1000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Copied so services added or ended during the pass do not disturb the iteration.
            for (Service service : services().values().toArray(new Service[0])) {
                if (service instanceof IntentService) {
                    // Read reflectively from IntentService's own field so onHandleIntent work runs
                    // synchronously here.
                    Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                    shadowOf(worker).idle();
                }
            }
            // Runs after both loopers, so an IntentService that calls stopSelf(id) at the end of
            // its work is destroyed in the same round.
            endStopped();
            // Only the main looper is checked; work a worker posts back to it forces another
            // round.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
    }

    /** A client's binding: the service it names and the intent it bound with. */
    private static final class Binding {
        final String className;
        final Intent intent;
        /**
         * Set once the posted connect has run; until then an unbind only drops the record.
         */
        boolean connected;

        Binding(String className, Intent intent) {
            this.className = className;
            this.intent = intent;
        }
    }

    /** The binder a service gave for one intent, and how many clients hold it. */
    private static final class BoundIntent {
        final Intent intent;
        final IBinder binder;
        /**
         * Clients currently connected with this intent; onUnbind runs when this falls back to 0.
         */
        int clients;
        /**
         * The last onUnbind result for this intent, used by the next bind.
         */
        boolean rebind;

        BoundIntent(Intent intent, IBinder binder) {
            this.intent = intent;
            this.binder = binder;
        }
    }
}
