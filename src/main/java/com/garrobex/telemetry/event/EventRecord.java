/*
 * Wraps one TelemetryEvent. Builders store and read attributes through it. Send stamps a time
 * attribute and hands the event to TelemetryManager, and toString renders the attributes as
 * indented JSON.
 */
package com.garrobex.telemetry.event;

import android.os.RemoteException;
import android.os.UserHandle;

import com.garrobex.telemetry2.Logger;
import com.garrobex.telemetry2.ResultCode;
import com.garrobex.telemetry2.TelemetryEvent;
import com.garrobex.telemetry2.TelemetryManager;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event
 *
 */
public class EventRecord {
    protected EventKinds.EventKind kind;
    protected TelemetryEvent event;
    protected long timestamp;

    protected EventRecord(EventKinds.EventKind kind, AppInfo appInfo) {
        // The kind's event code is ORed with 0x40000000 once more before wrapping; appInfo is not
        // read here.
        event = new TelemetryEvent(kind.getEventCode() | 0x40000000);
        this.kind = kind;
        // Zero until a send returns; after that it holds the wall-clock time of the last send that
        // returned.
        timestamp = 0;
    }

    public void setAttribute(String name, Object value) {
        event.putAttribute(name, value);
    }

    public Object getAttribute(String name) {
        return event.getAttribute(name);
    }

    protected ResultCode send() throws RemoteException {
        return send(null);
    }

    /**
     * The time attribute is refreshed on every call, so a resent event carries the new send time.
     * On RemoteException the error is logged and rethrown, and timestamp keeps its previous value.
     */
    protected ResultCode send(UserHandle toUserHandle) throws RemoteException {
        try {
            addTimestamp();

            ResultCode result;
            result = toUserHandle==null ?
                    TelemetryManager.sendEvent(event) :
                    TelemetryManager.sendEvent(event, toUserHandle);

            timestamp = System.currentTimeMillis();
            return result;
        } catch (RemoteException e) {
            Logger.error("apiDDT", "Could not send Telemetry Event",e);
            throw e;
        }

    }

    @Override
    public String toString() {
        JSONObject eventJson = new JSONObject();

        Map<String, ?> keyValueMap = event.getAttributes();

        // Entries that JSON cannot encode are logged and left out instead of failing the whole
        // rendering.
        for (String s : keyValueMap.keySet()) {
            try {
                eventJson.put(s, keyValueMap.get(s));
            } catch (JSONException je) {
                Logger.info("apiDDT", "Could not JSON encode key=" + s + ", value=" + keyValueMap.get(s));
            }
        }
        // Stays empty if indenting by four spaces fails.
        String eventJsonString = "";

        try {
            eventJsonString = eventJson.toString(4);
        } catch (JSONException e) {
            Logger.error("apiDDT", "Could not encode Event",e);
        }

        return eventJsonString;
    }

    private void addTimestamp() {
        event.putAttribute("time", String.valueOf(System.currentTimeMillis()));
    }

    public Map<String, Object> getAttributes() {
        return event.getAttributes();
    }

}
