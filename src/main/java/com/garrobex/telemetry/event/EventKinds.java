/*
 * Defines the telemetry event kinds, each pairing a numeric code with a callback name that
 * EventBuilder stores as the eventid attribute.
 */
package com.garrobex.telemetry.event;

import com.garrobex.telemetry2.TelemetryEvent;

public final class EventKinds {

    public static enum EventKind {
        CUSTOM(1, "onCustomEvent"),
        APPLICATION_START(2, "onApplicationStart"),
        APPLICATION_END(3, "onApplicationEnd"),
        APPLICATION_FOREGROUND(4, "onApplicationForeground"),
        APPLICATION_BACKGROUND(5, "onApplicationBackground"),
        APPLICATION_ERROR(6, "onApplicationError"),
        APPLICATION_INSTALLED(7, "onApplicationInstalled"),
        APPLICATION_UNINSTALLED(8, "onApplicationUninstalled"),
        APPLICATION_CHANGED(9, "onApplicationChanged"),
        STRUCTURED(10, "onStructuredEvent"),
        ACTIVITY_START(11, "onActivityStart"),
        ACTIVITY_END(12, "onActivityEnd"),
        ACTIVITY_PAUSE(13, "onActivityPause"),
        SESSION_START(14, "sessionStartEvent"),
        SESSION_END(15, "sessionEndEvent"),
        INVALID(Integer.MAX_VALUE, "invalid");

        private TelemetryEvent eventData;
        private String callbackName;

        /**
         * The value passed to TelemetryEvent has bit 0x40000000 set, so CUSTOM's 1 becomes
         * 0x40000001; INVALID's Integer.MAX_VALUE already has that bit, so it is unchanged.
         */
        private EventKind (int eventCode, String callbackName) {
            this.callbackName = callbackName;
            this.eventData = new TelemetryEvent(0x40000000 | eventCode);

        }

        /**
         * EventRecord ORs the same bit into the returned code again.
         */
        public int getEventCode() {
            return eventData.getId();
        }

        public String getCallbackName() { return callbackName; }

    }
}
