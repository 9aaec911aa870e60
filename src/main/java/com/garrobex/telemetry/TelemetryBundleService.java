/*
 * Binder interface that submits a Bundle to a remote service and returns a long.
 */
package com.garrobex.telemetry;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface TelemetryBundleService extends IInterface {

    public long submitBundle(Bundle bundle) throws RemoteException;

}
