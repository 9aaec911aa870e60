/*
 * Binder interface for a remote service: sendEvent takes an event id, four ints, a package name
 * and a command, while flushEvent takes a long and a command.
 */
package com.garrobex.telemetry;

import android.os.IInterface;
import android.os.RemoteException;

public interface TelemetryService extends IInterface {

    public long sendEvent(int eventId, int id1, int id2, int id3, int id4, String packageName, String command) throws RemoteException;
    public int flushEvent(long euid, String command) throws RemoteException;
}
