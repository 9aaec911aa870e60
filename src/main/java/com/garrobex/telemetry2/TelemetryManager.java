package com.garrobex.telemetry2;

import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.os.RemoteException;
import android.os.UserHandle;
import android.provider.Settings;

import com.garrobex.profileowner.ProfileOwnerChecker;

import java.util.HashMap;
import java.util.Map;

/**
 * Static entry point that routes events to a per-user TelemetryAgent and to the shared
 * DiagnosticsSender. Every public entry point is synchronized on the class.
 */
public final class TelemetryManager {

    private static boolean managed;
    private static Context context;
    private static String buildType = "unknown";
    private static DiagnosticsSender diagnosticsSender;
    private static Map<Integer, TelemetryAgent> agents = new HashMap<>();

    /**
     * Start telemetry: keeps the application context, reads the build type, and creates the
     * default user's agent and the diagnostics sender for the host's telemetry service.
     *
     * @param aContext any context of the application
     */
    public static synchronized void init(Context aContext) {
        context = aContext.getApplicationContext();
        buildType = Build.TYPE;
        // The agents bind to the service themselves (TelemetryAgent.bind) and consent is checked
        // before every send.
        managed = true;
        agents.put(Integer.MAX_VALUE, new TelemetryAgent(context, managed));
        // The same agent serves sendEvent(event, user) for the user the app runs as.
        agents.put(Process.myUserHandle().hashCode(), agents.get(Integer.MAX_VALUE));
        diagnosticsSender = new DiagnosticsSender(context);
    }

    /**
     * Check whether this is a userdebug or eng build
     *
     * @return true is this is a build that should show debug info
     */
    protected static boolean isDebugBuild() {
        // The comparison ignores case. Any other buildType, including the initial "unknown",
        // counts as a release build.
        return "userdebug".equalsIgnoreCase(buildType)
                || "eng".equalsIgnoreCase(buildType);
    }

    /**
     * Send a telemetry event
     * This event is sent through the agent of the default user.
     *
     * @param event the {@link TelemetryEvent} to send
     * @return {@link ResultCode} for the send
     */
    public static synchronized ResultCode sendEvent(TelemetryEvent event) throws RemoteException {
        // Integer.MAX_VALUE is the key of the default user's agent. isTelemetryEnabled looks up
        // the same key.
        return dispatchEvent(event, Integer.MAX_VALUE);
    }

    /**
     * Send a telemetry event associated with a particular UserHandle
     * Events sent using this method are associated with the Agent for the specified UserHandle
     *
     * @param event the {@link TelemetryEvent} to send
     * @param user  the UserHandle of the user's agent
     * @return {@link ResultCode} for the send
     */
    public static synchronized ResultCode sendEvent(TelemetryEvent event, UserHandle user) throws RemoteException {
        // Agents are looked up by the handle's hashCode, so the map must be filled using that same
        // key for the user.
        return dispatchEvent(event, user.hashCode());
    }

    private static ResultCode missingEventError() {
        Logger.info("apiDDT", "Event is null. " + ResultCode.EVENT_DATA_ERROR.getMessage());
        return ResultCode.EVENT_DATA_ERROR;

    }

    /**
     * This only logs. Whether a handler is present is decided separately by dispatchEvent.
     */
    private static void logMissingHandlers(int userId) {
        // Check that there is an agent for the user
        if (agents == null || agents.get(userId) == null) {
            Logger.error("apiDDT", "Telemetry " + ResultCode.EVENT_HANDLER_ERROR.getMessage() + " userId: " + userId);
        }

        // check if diagnostics is available
        if (diagnosticsSender == null) {
            Logger.error("apiDDT", "Diagnostics " + ResultCode.EVENT_HANDLER_ERROR.getMessage());
        }
    }

    private static ResultCode sendTelemetryEvent(TelemetryAgent agent, TelemetryEvent event) {
        ResultCode resultcode = ResultCode.NO_ERROR;
        resultcode.setDestination(ResultCode.Destination.TELEMETRY);
        // Managed agents check consent before every send. Unmanaged agents never reach
        // isTelemetryEnabled, because that method throws for them.
        if (managed && !isTelemetryEnabled()) {
            if (managed) {
                resultcode = ResultCode.TELEMETRY_CONSENT_NOT_GRANTED;
                Logger.debug("apiDDT", "Telemetry Event not sent - " + resultcode.getMessage());
                resultcode.setDestination(ResultCode.Destination.TELEMETRY);
            }
        } else {
            // A queued event returns NO_ERROR; actual delivery happens later on the agent's
            // executor.
            resultcode = agent.send(event);
            if (resultcode.isError()) {
                Logger.error("apiDDT", "Failed to send Telemetry Event - " + resultcode.getMessage());
                resultcode.setDestination(ResultCode.Destination.TELEMETRY);
            }
        }
        return resultcode;
    }

    /**
     * Any Throwable from the sender, not only an Exception, becomes SEND_EVENT_ERROR, so the
     * caller always gets a code.
     */
    private static ResultCode sendDiagnosticsEvent(TelemetryEvent event) {
        ResultCode result;
        try {
            result = diagnosticsSender.send(event);
        } catch (Throwable err) {
            Logger.error("apiDDT", "Failed to send dianostics event" + err.toString());
            result = ResultCode.SEND_EVENT_ERROR;
        }

        if (result.isError()) {
            Logger.error("apiDDT", "Failed to send dianostics event" + result.getMessage());
            result.setDestination(ResultCode.Destination.DIAGNOSTICS);
        } else {
            Logger.info("apiDDT", "Done send diag event creator id " + event.getCreatorId());
        }
        return result;
    }

    /**
     * Steps run in this order: null check, telemetry, then diagnostics. A telemetry error returns
     * before diagnostics is tried. When both paths succeed, the diagnostics result is the one
     * returned.
     */
    private static synchronized ResultCode dispatchEvent(TelemetryEvent event, int userId) {
        // verify that we have a valid TelemetryEvent
        if (event == null) {
            return missingEventError();
        }
        logMissingHandlers(userId);

        // get the correct TelemetryAgent
        TelemetryAgent agent = agents == null ? null : agents.get(userId);

        ResultCode resultcode = ResultCode.NO_ERROR;

        // send telemetry if this is a telemetry event and there is an agent to send it to
        boolean handled = agent != null && event.isTelemetry();

        //    if the event is handled through telemetry return the result code
        if (handled) {
            // ensure that the event can be sent
            if (!(agent.isAuthorized())) {
                Logger.error("apiDDT", "Not authorized to send telemetry events");
                return ResultCode.SEND_SECURITY_EXCEPTION_ERROR;
            }

            // Attempt to send the telemetry event
            resultcode = sendTelemetryEvent(agent, event);
            // return the result code
            if (resultcode.isError()) {
                return resultcode;
            }
        }

        // send diagnostics event if there is a diagnosticsSender
        if (diagnosticsSender != null && event.isDiagnostics()) {
            resultcode = sendDiagnosticsEvent(event);
            if (resultcode.isError()) {
                return resultcode;
            }
            handled = true;
        }

        // if the event was not added, let the caller know that we were unable to deliver it
        if (!handled) {
            // Reached when no path took the event: no matching flag, no agent for the user, or no
            // diagnostics sender.
            Logger.info("apiDDT", "Event was not a valid handled Event: " + ResultCode.EVENT_DATA_ERROR.getMessage());
            resultcode = ResultCode.EVENT_DATA_ERROR;
        }

        return resultcode;
    }

    /**
     * Check if the telemetry consent setting allows us to send telemetry
     *
     * @return true if the consent setting allows sending telemetry
     */
    public static synchronized boolean isTelemetryEnabled() {
        // An unmanaged setup gets an exception here, never a false.
        if (!managed) {
            throw new IllegalStateException("API only available for managed telemetry agents");
        }

        // agent is not inited
        if (context == null) {
            // Before init there is no context to read settings from, so consent counts as off.
            Logger.info("apiDDT", "init DDT to query status");
            return false;
        }

        boolean result = false;

        // Consent is always read from the default user's agent, whatever user sent the event.
        TelemetryAgent agent = agents == null ? null : agents.get(Integer.MAX_VALUE);

        // A missing or restricted agent leaves the result false.
        if (agent == null) {
            Logger.error("apiDDT", "There is no agent for the DEFAULT_USER");
        } else if (!(agent.isRestricted())) {
            // check if the user has accessed their telemetry consent setting
            int consentAccess = Settings.Secure.getInt(context.getContentResolver(), "bbry_telemetry_consent_accessed", 0);

            // With a profile owner, managed consent is always required. Once the user has opened
            // the consent setting (value 1), unmanaged consent must also be on.
            if (ProfileOwnerChecker.hasProfileOwnerApp(context)) {
                Logger.debug("apiDDT", "Checking if telemetry is enabled for a managed profile");
                if (consentAccess == 1) {
                    result = agent.isUnmanagedEnabled() && agent.isManagedEnabled();
                } else {
                    result = agent.isManagedEnabled();
                }
            } else {
                Logger.debug("apiDDT", "Checking if telemetry is enabled for an un-managed profile");
                result = agent.isUnmanagedEnabled();
            }
        }

        Logger.debug("apiDDT", "Telemetry enabled = " + result);
        return result;
    }
}
