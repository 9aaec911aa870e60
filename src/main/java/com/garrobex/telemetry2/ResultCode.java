package com.garrobex.telemetry2;

import java.util.EnumSet;

/**
 * Result code indicates the result of dispatching a TelemetryEvent to the service.
 * Codes below zero are errors; {@link #NO_ERROR} and {@link #EVENT_QUEUED} are not.
 */
public enum ResultCode {
    /**
     * Only the sign matters: codes below zero are errors, so EVENT_QUEUED (2) counts as success.
     */
    EVENT_QUEUED(2, "Event Queued"),
    NO_ERROR(0, "No error"),
    SEND_EVENT_ERROR(-1, "An error occurred attempting to send an event to the Service"),
    BIND_TO_SERVICE_ERROR(-2, "Failed to bind to the Service"),
    SEND_REMOTE_EXCEPTION_ERROR(-3, "Remote Exception occurred during sending event"),
    EVENT_DATA_ERROR(-4, "Invalid Event data"),
    EVENT_HANDLER_ERROR(-5, "Event Handler not instantiated"),
    SEND_SECURITY_EXCEPTION_ERROR(-6, "Security Exception occurred during sending event"),
    TELEMETRY_CONSENT_NOT_GRANTED(-7, "Telemetry consent has not been granted"),
    INVALID(-8, "Invalid error");


    public static enum Destination {
        DIAGNOSTICS, TELEMETRY
    }

    private int code;
    private EnumSet<Destination> destinations;
    private String message;
    // A message set by a send is kept per thread, so it never reaches another thread's result.
    private final ThreadLocal<String> sentMessage = new ThreadLocal<>();

    ResultCode(int code, String message) {
        this.code = code;
        // Every constant starts with both destinations set.
        this.destinations = EnumSet.allOf(Destination.class);
        this.message = message;
    }

    public boolean isError() {
        return code < 0;
    }

    /**
     * Get the details about the error
     *
     * @return human consumable details on the error that occurred.
     */
    public String getMessage() {
        return sentMessage.get() != null ? sentMessage.get() : message;
    }

    /**
     * A null message leaves the current one. The change applies only on the calling thread, where
     * later uses of the constant see the new text.
     */
    void setMessage(String aMessage) {
        if (aMessage != null) {
            sentMessage.set(aMessage);
        }
    }

    /**
     * This replaces the set rather than adding to it: afterwards it holds only the given
     * destination. This state lives on the shared constant.
     */
    void setDestination(Destination destination) {
        this.destinations = EnumSet.noneOf(Destination.class);
        destinations.add(destination);
    }
}
