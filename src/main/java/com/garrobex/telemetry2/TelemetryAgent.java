/*
 * Binds to the telemetry bundle service and delivers events to it, one at a time, in the order
 * they were sent. send checks the bind state under the shared lock and, for managed agents, starts
 * and binds the service when unbound. It then turns the event into a Bundle and queues a task that
 * waits on boundCondition until onServiceConnected marks the agent BOUND. The codes returned by
 * submitBundle switch off the enabled flags or set restricted, and the accessors expose these
 * flags. disconnect drains the executor, unbinds and unregisters the receivers.
 */
package com.garrobex.telemetry2;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.garrobex.telemetry.TelemetryBundleService;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TelemetryAgent extends ContextWrapper {
    /**
     * Guards bindState and service, which are shared by callers, the bind thread, the executor
     * thread and the connection callbacks; boundCondition is signalled each time the state becomes
     * BOUND.
     */
    Lock lock;
    Condition boundCondition;
    private BroadcastReceiver consentReceiver;
    private BroadcastReceiver restrictionsReceiver;
    private TelemetryBundleService service;
    private ServiceConnection connection;
    /**
     * Starts UNBOUND, becomes BINDING only after bindService returns true, becomes BOUND in
     * onServiceConnected, and returns to UNBOUND through disconnect or onServiceDisconnected.
     */
    private volatile BindState bindState;
    private boolean restricted;
    private boolean unmanagedEnabled;
    private boolean managedEnabled;
    private boolean authorized;
    private Context context;
    private ThreadPoolExecutor executor;
    private boolean managed;

    /**
     * Reads the state before it is changed, so the log shows the move, e.g. "Unbound->Binding"
     * through BindState.toString.
     */
    private String describeTransition(BindState state) {
        return bindState + "->" + state;
    }

    /**
     * Static so that other senders can bind to the same component; FLAG_INCLUDE_STOPPED_PACKAGES
     * lets the intent match even if the target package is in the stopped state.
     */
    public static Intent createServiceIntent() {
        Intent serviceIntent = new Intent();
        serviceIntent.setComponent(new ComponentName("com.garrobex.infrastructure", "com.garrobex.ddt.telemetry.service.TelemetryService"));
        serviceIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        return serviceIntent;
    }

    /**
     * Returns the started component, or null when the system finds no such service; API 26 and
     * above use the foreground variant.
     */
    private ComponentName startTelemetryService(Intent serviceIntent) {
        ComponentName componentName;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Logger.info("apiDDT", "Start foreground service: " + serviceIntent.toString());

            componentName = startForegroundService(serviceIntent);

        } else {

            Logger.debug("apiDDT", "Start service: " + serviceIntent.toString());
            componentName = startService(serviceIntent);
        }
        return componentName;
    }

    // bind should be used for managed agents, unmanaged agents should not call this directly
    boolean bind() {
        // Unmanaged agents never bind through this path; send returns BIND_TO_SERVICE_ERROR for
        // them instead.
        if (!managed) {
            throw new IllegalStateException("unmanaged agents should not call bind() directly");
        }

        Intent serviceIntent = createServiceIntent();

        boolean started = false;

        // A SecurityException leaves started false, so the method reports failure and no bind
        // thread is created.
        try {

            started = startTelemetryService(serviceIntent) != null;

            if (!started) {
                Logger.error("apiDDT", "Could not start telemetry service");
            }

        } catch (SecurityException ex) {
            Logger.error("apiDDT", "Could not startService, " + "com.garrobex.ddt.permission.SEND_TELEMETRY_EVENTS permission needed");
        }

        if (started) {

            // Only an UNBOUND agent spawns a bind thread, and BindRunnable checks the state again
            // once it holds the lock.
            if (bindState == BindState.UNBOUND) {
                Logger.info("apiDDT", "TelemetryService is started, Binding to Service");
                BindRunnable bindRunnable = new BindRunnable(serviceIntent, connection, this);
                // When bind is reached from send, the caller already holds the reentrant lock, so
                // the new thread can bind only after send releases it.
                new Thread(bindRunnable).start();
            } else {
                Logger.info("apiDDT", "Not binding , current state is " + bindState);
            }
        }

        return started;
    }

    protected void disconnect() {
        // Queued tasks are still allowed to run, but after 3 seconds the method carries on and
        // unbinds, whether or not they have finished.
        executor.shutdown();

        try {
            executor.awaitTermination(3, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            Logger.info("apiDDT", "Interruted waiting for events to send");
        }

        try {

            lock.lock();

            Logger.info("apiDDT", "unbind: " + describeTransition(BindState.UNBOUND));

            // A BOUND or BINDING agent is unbound; an UNBOUND one only logs.
            if (bindState == BindState.BOUND || bindState == BindState.BINDING) {
                try {
                    // A RuntimeException from unbindService is logged, and the state is still set
                    // to UNBOUND.
                    unbindService(connection);
                } catch (RuntimeException ex) {
                    Logger.info("apiDDT", "Could not unbind, likely already unbound");
                }
                bindState = BindState.UNBOUND;
            } else {
                Logger.info("apiDDT", "Attempting to unbind while bindstate is " + bindState);
            }

        } finally {
            lock.unlock();
        }

        // Runs outside the lock, after the state change.
        unregisterReceivers();
    }

    boolean isAuthorized() {
        return authorized;
    }

    /**
     * Returns NO_ERROR once the event is queued, not once it is delivered; the result of
     * submitBundle shows only through the agent's flags. Example: a managed UNBOUND agent whose
     * service starts is moved to binding and gets NO_ERROR at once, and its event waits in the
     * queue.
     */
    ResultCode send(final TelemetryEvent event) {

        try {
            this.lock.lock();

            // verify that we are bound
            if (bindState == BindState.UNBOUND) {

                if (!managed) {
                    return ResultCode.BIND_TO_SERVICE_ERROR;
                }

                // true means only that the service was started; binding finishes later on another
                // thread.
                if (!bind()) {
                    Logger.error("apiDDT", "Could not send event due to unbound service");
                    return ResultCode.BIND_TO_SERVICE_ERROR;
                }
            }

            if (bindState == BindState.BINDING) {
                Logger.info("apiDDT", "Queue event, client is binding");
            }

        } finally {
            this.lock.unlock();
        }

        // The Bundle is built outside the lock, so queued events carry the attributes that were
        // present at send time.
        final Bundle bundle = toBundle(event);
        Logger.debug("apiDDT", "About to send Event with appname:" + bundle.getString("appname") + " appversion:" + bundle.getString("appversion"));
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {

                    lock.lock();

                    // wait until the agent is bound
                    if (bindState != BindState.BOUND) {
                        Logger.info("apiDDT", "Agent is not bound, waiting...");
                        boundCondition.await();
                        Logger.info("apiDDT", "Agent is bound, executing!");
                    }

                    // -3 clears managedEnabled, -2 clears unmanagedEnabled and -4 sets restricted;
                    // any other value is only logged.
                    long result = service.submitBundle(bundle);
                    if (result == -3L) {
                        managedEnabled = false;
                        // checking for fail due to unmanaged consent off
                    } else if (result == -2L) {
                        unmanagedEnabled = false;
                        // checking for blocked due to restrictions
                    } else if (result == -4L) {
                        restricted = true;
                    }
                    Logger.debug("apiDDT", "Sent Event with appname:" + bundle.getString("appname") + " Result: " + result);
                } catch (RemoteException ex) {
                    Logger.error("apiDDT", "Failed to send event with appname:" + bundle.getString("appname") + " Reason:" + ex.getMessage());
                } catch (InterruptedException ex) {
                    Logger.info("apiDDT", "Interrupted waiting to bind");
                } catch (SecurityException ex) {
                    Logger.error("apiDDT", "Could not sendEvent, check " + "com.garrobex.ddt.permission.SEND_TELEMETRY_EVENTS permission");
                    // Once unauthorized, later dispatches return SEND_SECURITY_EXCEPTION_ERROR
                    // before reaching send. disconnect waits for this executor, so it runs on
                    // another thread.
                    authorized = false;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            disconnect();
                        }
                    }).start();
                } finally {
                    // The lock is also released when the wait is interrupted or submitBundle
                    // throws.
                    lock.unlock();
                }
            }
        });
        return ResultCode.NO_ERROR;
    }

    /**
     * appname and appversion become top-level strings, and the remaining attributes go into
     * "event_data" in insertion order. Example: {appname:"a", appversion:"1", x:5} gives appname
     * "a", appversion "1" and event_data {x=5}. An attribute of another type throws
     * ClassCastException, and a missing one stores null.
     */
    private Bundle toBundle(TelemetryEvent event) {
        Bundle data = new Bundle();
        data.putString("appname", (String) event.getAttribute("appname"));
        data.putString("appversion", (String) event.getAttribute("appversion"));
        Map<String, Object> eventData = new LinkedHashMap<>();
        eventData.putAll(event.getAttributes());
        eventData.remove("appname");
        eventData.remove("appversion");
        data.putSerializable("event_data", (Serializable) eventData);
        return data;
    }

    boolean isUnmanagedEnabled() {
        return unmanagedEnabled;
    }

    public boolean isRestricted() {
        return restricted;
    }

    boolean isManagedEnabled() {
        return managedEnabled;
    }

    void unregisterReceivers() {
        // Runs only for managed agents that have a context; each unregister that fails with
        // IllegalArgumentException is logged, and the other one is still attempted.
        if (context != null && managed) {
            try {
                context.unregisterReceiver(consentReceiver);
            } catch (IllegalArgumentException ex) {
                Logger.debug("apiDDT", "Could not unregister a the telemetry consent receiver, likely not registered");
            }

            try {
                context.unregisterReceiver(restrictionsReceiver);
            } catch (IllegalArgumentException ex) {
                Logger.debug("apiDDT", "Could not unregister a the telemetry restrictions receiver, likely not registered");
            }
        }
    }

    /**
     * Leaves the base context, lock, executor and state unset.
     */
    protected TelemetryAgent() {
        super(null);
    }

    TelemetryAgent(Context context, boolean managed) {
        super(context);
        this.context = context;
        this.managed = managed;
        lock = new ReentrantLock();
        boundCondition = lock.newCondition();
        // One thread, so events reach the service in the order they were sent.
        executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        bindState = BindState.UNBOUND;
        // Only the service's answers turn these off.
        unmanagedEnabled = true;
        managedEnabled = true;
        authorized = true;
        // Both callbacks change state under the lock, so they are ordered against send and the
        // queued tasks.
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                try {
                    lock.lock();
                    service = (TelemetryBundleService) binder.queryLocalInterface(TelemetryBundleService.class.getName());
                    Logger.info("apiDDT", "onServiceConnected: " + describeTransition(BindState.BOUND));
                    bindState = BindState.BOUND;
                    // service is stored before BOUND is signalled, so woken tasks find it set.
                    boundCondition.signalAll();
                } finally {
                    lock.unlock();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                try {
                    lock.lock();
                    Logger.info("apiDDT", "onServiceDisconnected: " + describeTransition(BindState.UNBOUND));
                    // A later send on a managed agent then goes through bind again.
                    bindState = BindState.UNBOUND;
                } finally {
                    lock.unlock();
                }
            }
        };
    }

    /**
     * toString gives the capitalised words used in the transition logs.
     */
    enum BindState {
        UNBOUND, BINDING, BOUND;

        @Override
        public String toString() {
            switch (this) {
                case BINDING:
                    return "Binding";
                case BOUND:
                    return "Bound";
                default:
                    return "Unbound";
            }
        }
    }

    /**
     * Binds from its own thread, on behalf of bind, while holding the agent's lock.
     */
    private class BindRunnable implements Runnable {

        private ServiceConnection connection;
        private TelemetryAgent agent;
        private Intent intent;

        BindRunnable(Intent intent, ServiceConnection connection, TelemetryAgent agent) {
            this.intent = intent;
            this.connection = connection;
            this.agent = agent;
        }

        @Override
        public void run() {
            Logger.debug("apiDDT", "BindRunnable thread: " + Thread.currentThread().getId());
            try {

                lock.lock();

                // Re-checked under lock because the state may have changed since bind started
                // this thread.
                if (bindState == BindState.UNBOUND) {
                    Logger.info("apiDDT", "BindService: " + describeTransition(BindState.BINDING));
                    try {
                        // A false return or a SecurityException leaves the state UNBOUND, so a
                        // later send tries bind again.
                        if (!agent.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                            Logger.error("apiDDT", "Could not bind to TelemetryService");
                        } else {
                            bindState = BindState.BINDING;
                            Logger.info("apiDDT", "Successfully bound to TelemetryService");
                        }
                    } catch (SecurityException ex) {
                        Logger.error("apiDDT", "SecurityException binding to TelemetryService - require permission");
                    }
                } else {
                    Logger.error("apiDDT", "Not binding, service is in " + bindState + " state");
                }

            } finally {
                lock.unlock();
            }
        }
    }
}
