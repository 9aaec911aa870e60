/*
 * Stand-in for the host's telemetry service (com.garrobex.infrastructure/
 * com.garrobex.ddt.telemetry.service.TelemetryService), which is not rebuilt here. It keeps the
 * events it is given in memory; a test binds its binder in place of the host's service and sets
 * its consent and restriction.
 */
package com.garrobex.ddt.telemetry.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

import com.garrobex.telemetry.TelemetryBundleService;
import com.garrobex.telemetry.TelemetryService;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TelemetryServiceStandIn extends Service {

    /** Telemetry events taken by submitBundle; an event's id is its position plus one. */
    public final List<Bundle> events = new CopyOnWriteArrayList<>();
    /** Diagnostics events taken by sendEvent, with the commands appended by flushEvent. */
    public final List<String> diagnostics = new CopyOnWriteArrayList<>();

    private volatile boolean unmanagedConsent = true;
    private volatile boolean managedConsent = true;
    private volatile boolean restricted;
    private final StandInBinder binder = new StandInBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setUnmanagedConsent(boolean granted) {
        unmanagedConsent = granted;
    }

    public void setManagedConsent(boolean granted) {
        managedConsent = granted;
    }

    public void setRestricted(boolean restricted) {
        this.restricted = restricted;
    }

    private class StandInBinder extends Binder implements TelemetryBundleService, TelemetryService {

        StandInBinder() {
            attachInterface(this, TelemetryBundleService.class.getName());
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            return TelemetryService.class.getName().equals(descriptor) ? this : super.queryLocalInterface(descriptor);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public long submitBundle(Bundle bundle) {
            if (restricted) {
                return -4;
            }
            if (!managedConsent) {
                return -3;
            }
            if (!unmanagedConsent) {
                return -2;
            }
            events.add(bundle);
            return events.size();
        }

        @Override
        public long sendEvent(int eventId, int id1, int id2, int id3, int id4, String packageName, String command) {
            diagnostics.add(eventId + " " + Arrays.asList(id1, id2, id3, id4) + " " + packageName + " " + command);
            return diagnostics.size();
        }

        @Override
        public int flushEvent(long euid, String command) {
            if (euid < 1 || euid > diagnostics.size()) {
                return -1;
            }
            int index = (int) euid - 1;
            diagnostics.set(index, diagnostics.get(index) + " " + command);
            return 0;
        }
    }
}
