/*
 * Adds start, end and duration attributes to an event when a start time has been set.
 * buildTimedEvent first runs the base EventBuilder.build with its validation. Then, when startTime
 * is not -1, it can stamp the end time and writes eventStart, eventEnd and eventDuration straight
 * onto the record, so these values bypass the reserved-name check.
 */
package com.garrobex.telemetry.event;

import android.os.SystemClock;

import com.garrobex.telemetry2.Logger;
import com.garrobex.telemetry.errors.ErrorCodeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class TimedEventBuilder extends EventBuilder {

    /**
     * -1 marks a time as unset; the end time stamped here comes from SystemClock.elapsedRealtime,
     * in milliseconds since boot.
     */
    protected long startTime = -1;
    protected long endTime = -1;
    protected long pauseTime = -1;
    protected long duration = 0;
    protected boolean endOnBuild = true;

    @Override
    public EventBuilder build() throws ErrorCodeException {
        return buildTimedEvent();
    }

    protected TimedEventBuilder(EventKinds.EventKind eventKind, AppInfo appInfo) {
        super(eventKind, appInfo);
    }

    public TimedEventBuilder buildTimedEvent() throws ErrorCodeException {
        // Calls EventBuilder.build directly; calling the virtual build would route back here
        // through the override.
        super.build();

        if (startTime != -1) {
            if (!endOnBuild) {
                endTime = SystemClock.elapsedRealtime();
                updateDuration();
            }

            eventRecord.setAttribute("eventStart", startTime);
            eventRecord.setAttribute("eventEnd", endTime);
            eventRecord.setAttribute("eventDuration", duration);
        }
        Logger.debug("apiDDT", "TimedEventBuilder  - Completed build");
        return this;
    }

    /**
     * Adds the span since the pause time if one is recorded, otherwise since start: start 1000 and
     * end 4000 add 3000, while a pause time of 3000 adds only 1000.
     */
    private void updateDuration() {
        if (pauseTime != -1) {
            duration += (endTime - pauseTime);
        } else if (startTime != -1) {
            duration += (endTime - startTime);
        }
    }

    @Override
    public List<String> getReservedAttributes() {

        // Add TimedEvent built-ins to this
        List<String> nonModifiableAttributes = Arrays.asList("eventStart".toLowerCase(),
                "eventEnd".toLowerCase(),
                "eventDuration".toLowerCase());

        // Add any inherited reserved attributes
        List<String> superNonModifiableAttributes = super.getReservedAttributes();

        // Merge
        List<String> reservedAttributes = new ArrayList<>(nonModifiableAttributes.size() + superNonModifiableAttributes.size());
        reservedAttributes.addAll(nonModifiableAttributes);
        reservedAttributes.addAll(superNonModifiableAttributes);

        Logger.verbose("apiDDT","TimedEventBuilder.getReservedAttributes()  - # Total Reserved Attributes="+reservedAttributes.size());

        return reservedAttributes;
    }

}
