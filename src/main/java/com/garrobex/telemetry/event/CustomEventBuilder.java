/*
 * Builds a custom telemetry event that can carry a description. Both build entry points route to
 * buildCustomEvent, which runs the timed and base validation first and only then adds the
 * eventDesc attribute. The builder's own value is therefore written after the reserved-name check,
 * while a caller who sets eventDesc through addAttribute is rejected as reserved.
 */
package com.garrobex.telemetry.event;

import com.garrobex.telemetry2.Logger;
import com.garrobex.telemetry.errors.ErrorCodeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CustomEventBuilder extends TimedEventBuilder {

    private String eventDescription = null;

    @Override
    public TimedEventBuilder buildTimedEvent() throws ErrorCodeException {
        return this.buildCustomEvent();
    }

    @Override
    public EventBuilder build() throws ErrorCodeException {
        return buildCustomEvent();
    }

    public CustomEventBuilder(AppInfo appInfo, String eventDescription) {
        super(EventKinds.EventKind.CUSTOM, appInfo);
        this.eventDescription = eventDescription;
    }

    public CustomEventBuilder buildCustomEvent() throws ErrorCodeException {
        // Called through super so it reaches TimedEventBuilder's version rather than this class's
        // override, which would call back into buildCustomEvent endlessly.
        super.buildTimedEvent();

        if (eventDescription != null) {
            this.addAttribute("eventDesc", eventDescription);
        }

        Logger.debug("apiDDT", "CustomEventBuilder  - Completed build");

        return this;
    }

    @Override
    public List<String> getReservedAttributes() {

        // Add CustomEvent built-ins to this
        List<String> nonModifiableAttributes = Arrays.asList("eventDesc".toLowerCase());

        // Add any inherited reserved attributes
        List<String> superNonModifiableAttributes = super.getReservedAttributes();

        // Merge
        List<String> reservedAttributes = new ArrayList<>(nonModifiableAttributes.size() + superNonModifiableAttributes.size());
        reservedAttributes.addAll(nonModifiableAttributes);
        reservedAttributes.addAll(superNonModifiableAttributes);

        Logger.verbose("apiDDT","CustomEventBuilder.getReservedAttributes()  - # Total Reserved Attributes="+reservedAttributes.size());

        return reservedAttributes;
    }

}
