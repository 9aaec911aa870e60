package com.garrobex.telemetry;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder-style interface to the telemetry service, so calls may cross processes.
 */
public interface TelemetryService extends IInterface {

    public long sendEvent(int param_id, int version, int app_id, int magicSeed, int capacity, String identification, String content) throws RemoteException;
    public int flushEvent(long param_id, String content) throws RemoteException;
}
