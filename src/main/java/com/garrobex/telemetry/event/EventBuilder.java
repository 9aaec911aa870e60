/*
 * Collects attributes for one telemetry event, checks them and sends the result. Callers add their
 * own attributes with addAttribute and set funnel fields through setters, then call build. Build
 * rejects reserved or malformed attributes, writes the reserved values, and checks name, version
 * and funnel consistency, throwing ErrorCodeException with a negative code on failure. Only after
 * a successful build does send pass the EventRecord on; before that it returns ResultCode.INVALID.
 * Subclasses widen getReservedAttributes and extend build.
 */
package com.garrobex.telemetry.event;

import android.os.RemoteException;
import android.os.UserHandle;

import com.garrobex.telemetry2.Logger;
import com.garrobex.telemetry2.ResultCode;
import com.garrobex.telemetry.errors.ErrorCodeException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EventBuilder {

    private String appName;
    private String appVersion;
    private String eventId;
    /**
     * Null means the funnel field was never set; setReservedAttributes writes only the non-null
     * ones.
     */
    private String funnel = null;
    private Integer funnelStep = null;
    private Boolean funnelExited = null;
    /**
     * Set only at the end of a build that passed every check; send tests it.
     */
    private boolean built = false;

    protected EventRecord eventRecord;

    protected EventBuilder(EventKinds.EventKind eventKind, AppInfo appInfo) {
        appName = appInfo.getAppName();
        appVersion = appInfo.getAppVersion();
        eventId = eventKind.getCallbackName();

        eventRecord = new EventRecord(eventKind, appInfo);
    }

    /**
     * A null value is dropped instead of stored, so a reserved attribute whose source field is
     * null is not put on the event.
     */
    public EventBuilder addAttribute(String name, Object value) {

        if (value == null) {
            return this;
        }

        eventRecord.setAttribute(name, value);

        return this;
    }

    /**
     * The funnel attributes are reserved, so they are set here and written by build.
     */
    public EventBuilder setFunnel(String funnel) {
        this.funnel = funnel;
        return this;
    }

    public EventBuilder setFunnelStep(int funnelStep) {
        this.funnelStep = funnelStep;
        return this;
    }

    public EventBuilder setFunnelExited(boolean funnelExited) {
        this.funnelExited = funnelExited;
        return this;
    }

    /**
     * Sends without a target user handle and reduces the result code to its error flag.
     */
    public final boolean sendFailed() throws RemoteException {
        return send(null).isError();

    }

    public ResultCode send(UserHandle toUserHandle) throws RemoteException {

        if (!built) {
            return ResultCode.INVALID;
        }

        // A null handle goes through the record's no-argument send.
        return toUserHandle == null ? eventRecord.send() : eventRecord.send(toUserHandle);
    }

    @Override
    public String toString() {
        return eventRecord.toString();
    }

    /**
     * Walks every attribute already on the record. Any key whose lower-cased form is in
     * getReservedAttributes throws -8. Any value whose string form looks like a JSON object but
     * fails to parse throws -5; for example, "{a}" fails.
     */
    private void validateAttributes() throws ErrorCodeException {

        List<String> nonModifiableAttributes = getReservedAttributes();
        Map<String, Object> eventData = eventRecord.getAttributes();

        if (eventData != null) {
            for (Map.Entry<String, Object> entry : eventData.entrySet()) {
                String key = entry.getKey();
                String value = String.valueOf(eventData.get(key));

                if (nonModifiableAttributes.contains(key.toLowerCase())) {
                    Logger.error("apiDDT", "Event is invalid: A reserved attribute was set on the event. This is not allowed.");
                    throw new ErrorCodeException(-8);
                }
                if (isJson(value)) {
                    try {
                        new JSONObject(value);
                    } catch (JSONException ex) {
                        Logger.error("apiDDT", "value " + value + " is not valid JSON");
                        throw new ErrorCodeException(-5);
                    }
                }
            }
        }
    }

    /**
     * Only a shape check: "{}" passes here and then parses, while "[1]" is never parsed.
     */
    private boolean isJson(String value) {
        return value != null && value.startsWith("{") && value.endsWith("}");
    }

    public EventBuilder build() throws ErrorCodeException {

        // Validation must run before the reserved values are written, otherwise the builder's own
        // appname and other fields would be caught as reserved and every build would throw -8.
        validateAttributes();
        setReservedAttributes();

        String appName = (String) eventRecord.getAttribute("appname");
        if (appName == null || appName.isEmpty()) {
            Logger.error("apiDDT", "Event is invalid: Null or empty application name in event");
            throw new ErrorCodeException(-2);
        } else {

            String appVersion = (String) eventRecord.getAttribute("appversion");
            if (appVersion == null || appVersion.isEmpty()) {
                Logger.error("apiDDT", "Event is invalid: Null or empty application version in event");
                throw new ErrorCodeException(-3);
            }
        }

        // Read back from the record, so the checks below see the values setReservedAttributes just
        // wrote.
        Boolean funnelExited = ((Boolean) eventRecord.getAttribute("funnelExited"));
        Integer funnelStep = ((Integer) eventRecord.getAttribute("funnelstep"));
        String funnel = ((String) eventRecord.getAttribute("funnel"));

        // Funnel rules: a funnel name must be non-empty, a step needs a funnel, and an exited flag
        // needs both a funnel and a step; each violation throws -6. For example, setFunnelStep(2)
        // without setFunnel fails the second check.
        if (funnel != null && funnel.isEmpty()) {
            Logger.error("apiDDT", "Event is invalid: The funnel name is empty in event");
            throw new ErrorCodeException(-6);
        }
        if (funnelStep != null && funnel == null) {
            Logger.error("apiDDT", "Event is invalid: The funnel step was set, but funnel name is not set or is empty in event");
            throw new ErrorCodeException(-6);
        }
        if (funnelExited != null && (funnel == null || funnelStep == null)) {
            Logger.error("apiDDT", "Event is invalid: Funnel exited is set but funnel name or step is not");
            throw new ErrorCodeException(-6);
        }

        built = true;
        return this;
    }

    private void setReservedAttributes() {

        addAttribute("appname", appName);
        addAttribute("appversion", appVersion);
        addAttribute("eventid", eventId);

        if (funnel != null) {
            addAttribute("funnel", funnel);
        }
        if (funnelStep != null) {
            addAttribute("funnelstep", funnelStep);
        }
        if (funnelExited != null) {
            addAttribute("funnelExited", funnelExited);
        }
        Logger.debug("apiDDT", "EventBuilder - Completed setReservedAttributesOnEvent");
    }

    /**
     * Lower-case names that callers may not set directly; validateAttributes compares lower-cased
     * keys against this list.
     */
    public List<String> getReservedAttributes() {

        // Add the built-in attributes
        List<String> nonModifiableAttributes = Arrays.asList("appname".toLowerCase(),
                "appversion".toLowerCase(),
                "eventid".toLowerCase(),
                "time".toLowerCase(),
                "funnel".toLowerCase(),
                "funnelstep".toLowerCase());

        Logger.verbose("apiDDT","EventBuilder.getReservedAttributes()  - # Total Reserved Attributes="+nonModifiableAttributes.size());

        return nonModifiableAttributes;
    }
}
