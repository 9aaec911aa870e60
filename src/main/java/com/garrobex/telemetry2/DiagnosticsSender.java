package com.garrobex.telemetry2;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.garrobex.telemetry.TelemetryService;

import java.util.ArrayList;

/**
 * Sends diagnostics events to TelemetryService. send returns BIND_TO_SERVICE_ERROR whenever bound
 * is false.
 */
class DiagnosticsSender extends ContextWrapper {

    private boolean bound;
    private TelemetryService service;

    protected DiagnosticsSender() {
        super(null);
    }

    DiagnosticsSender(Context context) {
        super(context);
        bindService(TelemetryAgent.createServiceIntent(), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = (TelemetryService) binder.queryLocalInterface(TelemetryService.class.getName());
                bound = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                bound = false;
            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Send a diagnostics event
     *
     * @param event {@link TelemetryEvent} to send to diagnostics
     * @return result of calling diagnostics
     */
    public ResultCode send(TelemetryEvent event) {
        // verify that we have a valid event
        if (event == null) {
            Logger.error("apiDDT", "Event is null");
            return ResultCode.EVENT_DATA_ERROR;
        }

        // verify that the service is bound
        if (!bound) {
            Logger.error("apiDDT", "Diagnostics service is not bound");
            return ResultCode.BIND_TO_SERVICE_ERROR;
        }

        // "cmds" is optional, but when present it must be a String; any other type returns
        // EVENT_DATA_ERROR.
        String cmd = null;
        // see if a command has been supplied
        // note, this is an optional attribute
        Object dataCmd = event.getAttribute("cmds");
        if (dataCmd != null) {
            try {
                cmd = (String) dataCmd;
            } catch (ClassCastException e) {
                Logger.error("apiDDT", e.toString());
                return ResultCode.EVENT_DATA_ERROR;
            }
        }

        int id1 = 0;
        int id2 = 0;
        int id3 = 0;
        int id4 = 0;

        long euid = 0;
        // check if we need to add data to a diagnostics event
        Object diagnosticsId = event.getAttribute("euid");
        // An "euid" attribute appends to an existing diagnostics event instead of creating one. In
        // that case a command is required and "details" is ignored.
        if (diagnosticsId != null) {
            // get the diagnostics event UID
            try {
                // The value must be a boxed Long; an Integer fails the cast.
                euid = (long) diagnosticsId;
            } catch (ClassCastException e) {
                Logger.error("apiDDT", e.toString());
                return ResultCode.EVENT_DATA_ERROR;
            }
            // verify that a command has been specified
            if (cmd == null) {
                Logger.error("apiDDT", "Missing command for append data");
                return ResultCode.EVENT_DATA_ERROR;
            }
            // append the data
            try {
                // A result of -1 from flushEvent means the append failed.
                if (service.flushEvent(euid, cmd) == -1) {
                    Logger.error("apiDDT", "Failed to append diagnostics event");
                    return ResultCode.SEND_EVENT_ERROR;
                }
            } catch (RemoteException remote) {
                Logger.error("apiDDT", remote.toString());
                return ResultCode.SEND_REMOTE_EXCEPTION_ERROR;
            } catch (SecurityException e) {
                Logger.error("apiDDT", e.toString());
                return ResultCode.SEND_SECURITY_EXCEPTION_ERROR;
            } catch (Exception e) {
                Logger.error("apiDDT", e.toString());
                return ResultCode.SEND_EVENT_ERROR;
            }
            // return a successful result code
            return ResultCode.NO_ERROR;
        }

        // get the optional list of details
        Object data = event.getAttribute("details");
        // The first four entries become id1 to id4. Missing entries keep their id at 0.
        if (data != null) {
            ArrayList<Integer> values;
            try {
                values = (ArrayList<Integer>) data;
            } catch (ClassCastException e) {
                Logger.error("apiDDT", "Unsupported list format, use ArrayList<Integer>");
                return ResultCode.EVENT_DATA_ERROR;
            }
            // check to see if the list has at least one element
            if (!values.isEmpty()) {
                id1 = values.get(0);
                id2 = values.size() > 1 ? values.get(1) : 0;
                id3 = values.size() > 2 ? values.get(2) : 0;
                id4 = values.size() > 3 ? values.get(3) : 0;
            }
        }
        try {
            // send the diagnostics event with the details
            euid = service.sendEvent(event.getId(), id1, id2, id3, id4, this.getApplicationInfo().packageName, cmd);
        } catch (RemoteException remote) {
            Logger.error("apiDDT", remote.toString());
            return ResultCode.SEND_REMOTE_EXCEPTION_ERROR;
        } catch (SecurityException e) {
            Logger.error("apiDDT", e.toString());
            return ResultCode.SEND_SECURITY_EXCEPTION_ERROR;
        } catch (Exception e) {
            Logger.error("apiDDT", e.toString());
            return ResultCode.SEND_EVENT_ERROR;
        }
        // check if we have been able to send the event to diagnostics
        if (euid == 0) {
            Logger.error("apiDDT", "Failed to send diagnostics event");
            return ResultCode.SEND_EVENT_ERROR;
        }
        // return the UID of the diagnostics event in the message
        ResultCode code = ResultCode.NO_ERROR;
        code.setMessage(Long.toString(euid));
        return code;
    }
}
