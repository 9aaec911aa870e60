package com.garrobex.telemetry2;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Telemetry Event encapsulates one event that will be sent to Telemetry or Diagnostics
 * The flags of the event mark it as a Telemetry event, a Diagnostics event or both.
 * An event may optionally have attributes that indicate information about the event.
 */
public final class TelemetryEvent {

    /**
     * The top two bits route the event: bit 31 marks diagnostics and bit 30 marks telemetry. The
     * lower 30 bits form the event id.
     */
    private int flags = 0;

    private Map<String, Object> attributes = null;

    /**
     * Create an event of the specified type.
     *
     * @param flags the event type
     */
    public TelemetryEvent(int flags) {
        this.flags = flags;
    }

    /**
     * check if this is a diagnostics event
     *
     * @return true if this event should go to diagnostics
     */
    public boolean isDiagnostics() {
        // 0x80000000 is negative as an int, so the test compares against the mask itself rather
        // than checking for a value above zero.
        return ((flags & 0x80000000) == 0x80000000);
    }

    /**
     * check if this is a telemetry event
     *
     * @return true if this event should be a telemetry event.
     */
    public boolean isTelemetry() {
        return ((flags & 0x40000000) == 0x40000000);
    }

    /**
     * Get the ID for this event
     *
     * @return the id of the event
     */
    public int getId() {
        // XOR clears only the routing bits that are set. For example, flags 0xC0000007 and
        // 0x40000007 both give id 7.
        boolean diagnostics = isDiagnostics();
        boolean telemetry = isTelemetry();

        if (diagnostics && telemetry) {
            return flags ^ 0x80000000 ^ 0x40000000;
        }

        if (diagnostics) {
            return flags ^ 0x80000000;
        }

        if (telemetry) {
            return flags ^ 0x40000000;
        }

        return flags;
    }

    /**
     * Get the value for the specified attribute
     *
     * @param attribute the attribute key
     * @return the Object for that key
     */
    public Object getAttribute(String attribute) {
        /**
         * Note, we do not ever expect to have our values be null.
         * But technically we are able to map a null value to a string.
         * So there is ambiguity if something was not found or if
         * the value is null.
         *
         * As a result, to avoid confusion we enforce that values are non null.
         */
        if (attributes != null && attribute != null) {
            // Values are never null, so a null result means the key is absent.
            return attributes.get(attribute);
        }

        return null;
    }

    /**
     * Annotate the event with a particular value
     *
     * @param attribute the attribute key
     * @param value     data for the attribute
     */
    public void putAttribute(String attribute, Object value) {
        // A null key or null value is dropped without error, which keeps the non-null rule that
        // getAttribute relies on.
        if (attribute != null && value != null) {
            // it's unclear if there are many or a single attribute,
            // lazy load
            if (attributes == null) {
                // preserve insertion order of the attributes
                attributes = new LinkedHashMap<>();
            }

            attributes.put(attribute, value);
        }
    }

    /**
     * Get the full set of attributes
     *
     * @return the map of the event attributes
     */
    public Map<String, Object> getAttributes() {
        // Returns the live map when one exists, so callers' edits change the event. With no
        // attributes, a new empty map is returned and edits to it are lost.
        if (attributes == null) {
            return new LinkedHashMap<>();
        }
        return attributes;
    }

    public String getCreatorId() {
        // The result is always null.
        return null;
    }
}
