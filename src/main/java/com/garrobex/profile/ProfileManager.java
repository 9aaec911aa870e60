/*
 * Tracks the device's user profiles and the cross-profile communication state for the calling
 * process, and routes content provider calls to the right profile. Profile data comes from
 * UserManager and DevicePolicyManager. The profile list is cached under lock only when no device
 * or profile owner admin is active, and a receiver for managed-profile add and remove broadcasts
 * drops that cache. Cross-profile state is fetched through HybridContentResolver, cached under the
 * class monitor, and queried again after a second when it is DISABLED_RECHECK;
 * resetCrossProfileState forces the next query. A change of that state is posted to the main
 * thread and delivered to every observer added with addObserver.
 */
package com.garrobex.profile;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Log;

import com.garrobex.hybridagentclient.CrossProfileState;
import com.garrobex.hybridagentclient.HybridContentResolver;
import com.garrobex.hybridagentclient.HybridUris;
import com.garrobex.platform.util.DebugLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class ProfileManager {
    private static final String TAG = "ProfileManager";

    /**
     * Filled lazily by getCurrentProfile under the class monitor; it stays null, and is retried on
     * the next call, when UserManager could not be reached.
     */
    private static Profile currentProfile = null;
    /**
     * Profile list reused by getProfiles; guarded by lock and set back to null by the profile
     * change receiver so that the next call enumerates again.
     */
    private static Profile [] cachedProfiles = null;
    /**
     * Tri-state flag: 0 means not yet checked, -1 means a device or profile owner admin exists so
     * nothing is cached, 1 means none exists so caching is allowed. It is computed once and never
     * reset.
     */
    private static byte profileOwnerCacheState = 0;

    /**
     * A ConcurrentHashMap, so the main-thread notification loop can iterate while other threads
     * add or remove entries without a ConcurrentModificationException.
     */
    private static Map<String, ObserverEntry> observers = new ConcurrentHashMap<String, ObserverEntry>();

    /**
     * Last known cross-profile state; read and written only under the ProfileManager.class
     * monitor.
     */
    private static CrossProfileState crossProfileState = CrossProfileState.UNKNOWN;
    private static final Executor executor = Executors.newCachedThreadPool();
    /**
     * Guards cachedProfiles, profileOwnerCacheState and profileChangeReceiver; it is separate from
     * the class monitor used for currentProfile and the cross-profile state.
     */
    private static final Object lock = new Object();

    private static BroadcastReceiver profileChangeReceiver = null;

    /**
     * Wall-clock time in ms of the last cross-profile query; drives the one-second recheck window.
     */
    private static long lastCheckTime = 0;

    /**
     * Private constructor to prevent instantiation
     */
    private ProfileManager() {
    }

    /**
     * Gets the profile associated with the calling application process.
     *
     * @param context Application context
     * @return the current profile
     */
    public static synchronized Profile getCurrentProfile(Context context) {
        // Static synchronized, so this shares the ProfileManager.class monitor with the
        // cross-profile state methods.
        if (currentProfile == null) {
            // Not yet retrieved
            UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);

            if (userManager != null) {
                currentProfile = Profile.ofSerialNumber(userManager.getSerialNumberForUser(Process.myUserHandle()));
            }
            else {
                Log.e(TAG, "Could not access user service");
            }
        }

        // A serial of -1 is only logged: it is still cached and returned. Null is returned when
        // UserManager was unavailable.
        if (currentProfile == null || currentProfile.serialNumber == -1) {
            Log.e(TAG, "The current profile is not valid: " + currentProfile);
        }

        return currentProfile;
    }

    /**
     * Indicates whether or not a given profile is the profile of the calling code.
     *
     * @param context Application context
     * @param profile Profile to check
     * @return true if the current running code is in that profile
     */
    public static boolean isCurrentProfile(Context context, Profile profile) {

        Profile current = getCurrentProfile(context);

        // When the current profile cannot be determined, no profile counts as current.
        if (current != null) {
            return current.equals(profile);
        }

        return false;
    }

    /**
     * Gets the profiles associated with the device.
     *
     * @param context Application context
     * @return profiles associated with the device
     */
    public static Profile[] getProfiles(Context context) {

        synchronized (lock) {

            // Caching applies only when no device or profile owner admin is active; otherwise
            // every call falls through to a fresh enumeration below.
            if (isProfileOwnerCached(context)) {
                Profile[] profiles = cachedProfiles;

                if (profiles == null) {
                    // The receiver is registered on the first miss, so later profile additions or
                    // removals clear the cache.
                    registerProfileReceiver(context);

                    profiles = enumerateProfiles(context);
                    cachedProfiles = profiles;
                }

                if (profiles == null) {
                    return null;
                }

                // Copies each Profile as well as the array, because serialNumber is a public
                // mutable field and callers must not alter the cached entries.
                Profile[] clone = profiles.clone();

                int ix = 0;

                for (Profile p : profiles) {
                    clone[ix++] = Profile.ofSerialNumber(p.serialNumber);
                }

                return clone;
            }
        }

        return enumerateProfiles(context);
    }

    private static Profile[] enumerateProfiles(Context context) {

        ArrayList<Profile> serials = new ArrayList<>();

        UserHandle myUserHandle = Process.myUserHandle();

        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);

        if (userManager != null) {

            for  (UserHandle userHandle : userManager.getUserProfiles()) {

                // The caller's own handle is always kept; any other handle whose hashCode is 100
                // or more is skipped.
                if (!myUserHandle.equals(userHandle) && isExcludedProfile(userHandle)) {

                    DebugLog.debug(TAG, "User profile excluded from enumeration: %s", userHandle);
                    continue;
                }

                serials.add(Profile.ofSerialNumber(userManager.getSerialNumberForUser(userHandle)));
            }
        }

        // Yields an empty array, not null, when UserManager is unavailable.
        return serials.toArray(new Profile[serials.size()]);
    }

    private static boolean isExcludedProfile(UserHandle userHandle) {

        return userHandle.hashCode() >= 100;
    }

    private static boolean isProfileOwnerCached(final Context context) {
        // Its only caller, getProfiles, holds lock, which keeps this check-then-set consistent
        // across threads.
        if (profileOwnerCacheState == 0) {
            profileOwnerCacheState = (byte) (hasProfileOwnerAdmin(context) ? -1 : 1);
        }

        return (profileOwnerCacheState == 1);
    }

    private static void registerProfileReceiver(Context context) {

        // Called under lock, so at most one receiver is registered; it is never unregistered.
        if (profileChangeReceiver != null) {
            // Already registered
            return;
        }

        profileChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                Log.i(TAG, "onReceive: profiles changed; " + intent);

                synchronized (lock) {
                    // Only the list is cleared; profileOwnerCacheState keeps its first value.
                    cachedProfiles = null;
                }
            }
        };

        // Registering on the application context keeps the receiver alive beyond the component
        // whose context was passed in.
        final Context ctx = context.getApplicationContext();

        IntentFilter intf = new IntentFilter();
        intf.addAction("android.intent.action.MANAGED_PROFILE_ADDED");
        intf.addAction("android.intent.action.MANAGED_PROFILE_REMOVED");

        ctx.registerReceiver(profileChangeReceiver, intf);
    }

    /**
     * Gets a value indicating if there is at least one active admin that is
     * a device owner or profile owner.
     * @param context   The <code>Context</code> of the application.
     * @return True if there is at least one active device or profile owner admin.
     */
    public static boolean hasProfileOwnerAdmin(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        if (dpm == null) {
            return false;
        }

        List<ComponentName> activeAdmins = dpm.getActiveAdmins();

        if (activeAdmins != null) {
            // Returns at the first active admin whose package is a device owner or a profile
            // owner.
            for (ComponentName item : activeAdmins) {
                String admin = item.getPackageName();

                if (dpm.isDeviceOwnerApp(admin) ||
                    dpm.isProfileOwnerApp(admin)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns an indication of whether the specified profile is a managed (BlackBerry Balance) profile.
     *
     * @param context Application context
     * @param profile Profile to check
     *
     * @return true if the profile is a managed profile, false otherwise.
     */

    public static boolean isManagedProfile(Context context, Profile profile) {

        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        boolean isCurrent = isCurrentProfile(context, profile);

        List<ComponentName> activeAdmins = dpm.getActiveAdmins();

        if (activeAdmins != null) {
            for (ComponentName item : activeAdmins) {

                String admin = item.getPackageName();

                if (dpm.isDeviceOwnerApp(admin)) {
                    // Any active device owner makes the profile count as managed.
                    return true;
                }

                // A profile owner marks only the caller's own profile as managed, since these
                // checks describe the calling process.
                if (isCurrent && dpm.isProfileOwnerApp(admin)) {
                    return true;
                }
            }
        }

        // Fallback when no admin decides: the profile must be one of the enumerated profiles.
        Profile[] allProfiles = getProfiles(context);

        if (Arrays.asList(allProfiles).contains(profile)) {
            // The highest serial number will be the corp profile
            // The managed profile(s) will always be created after a personal profile
            long maxSerial = profile.serialNumber;

            for (Profile p : allProfiles) {
                maxSerial = Math.max(maxSerial, p.serialNumber);
            }

            // Example: serials {0, 10} give true for 10 and false for 0; a single profile {0}
            // gives false because the length is 1.
            return allProfiles.length > 1 && (profile.serialNumber == maxSerial);
        }

        // A profile missing from the enumeration, such as an excluded one, is reported as
        // unmanaged.
        Log.e(TAG, "Cannot determine managed state for profile: " + profile);
        return false;
    }

    /**
     *
     * Returns the oldest profile ID. This is the lowest assigned serial number.
     *
     * @param context Application context
     * @return Oldest profile ID
     */

    public static Profile getOldestProfile(Context context) {

        Profile retVal = null;

        long minVal = Long.MAX_VALUE;

        for (Profile p : getProfiles(context)) {

            // A profile replaces the pick only when its serial is strictly smaller, so on ties the
            // first one seen wins. Example: serials 10, 0, 0 pick the second profile.
            long chk = Math.min(minVal, p.serialNumber);

            if (chk != minVal) {

                retVal = p;
                minVal = p.serialNumber;
            }
        }

        // Null when getProfiles yields no profiles.
        return retVal;
    }

    /**
     * Calls a provider method directly when the serial is this process's profile, or through
     * HybridContentResolver for another profile when cross-profile communication is enabled.
     * Returns null when no provider client is found, communication is disabled, or the remote side
     * throws SecurityException.
     */
    @SuppressWarnings("PMD.EmptyCatchBlock")
    public static Bundle callProvider(
            Context context,
            long serialNumber,
            Uri url,
            String method,
            String arg,
            Bundle extras) throws RemoteException {

        long startTime = SystemClock.uptimeMillis();

        Bundle retVal = null;

        if (isCurrentProfile(context, Profile.ofSerialNumber(serialNumber))) {
            ContentProviderClient client = null;

            try {
                // An unstable client lets the provider process die without killing this one; the
                // resulting DeadObjectException is logged and rethrown.
                client = context
                        .getContentResolver()
                        .acquireUnstableContentProviderClient(url);

                if (client != null) {
                    retVal = client.call(method,
                            arg,
                            extras);
                }
            } catch (DeadObjectException e) {

                Log.e(TAG, "exception in call() of " + method, e);
                throw e;
            } finally {
                // Release runs on every path, including the rethrow, so the client is never held
                // after the call.
                if (client != null) {
                    client.release();
                }
            }
        } else {
            if (isCrossProfileEnabled(context)) {
                try {
                    // Forwards the calling UID; outside a binder transaction Binder.getCallingUid
                    // returns this process's own UID.
                    retVal = HybridContentResolver.callProvider(url, method, arg, extras, context, Binder.getCallingUid());
                } catch (SecurityException ex) {
                    // ignore
                }
            }
        }

        Log.i(TAG,
                "(profile " + serialNumber + ") " +
                        "CALL " + url + "; method " + method);

        // Elapsed time is computed only when DEBUG logging is on for this tag, and it covers the
        // cross-profile check as well as the call.
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            long elapsed = SystemClock.uptimeMillis() - startTime;

            Log.d(TAG,
                    "(profile " + serialNumber + ") " +
                            "CALL " + url + "; method " + method +
                            "; elapsed time: " + elapsed + " ms");
        }

        return retVal;
    }

    public static boolean isCrossProfileEnabled(Context context) {
        // May query the hybrid agent and notify observers as a side effect.
        CrossProfileState state = updateCrossProfileState(context);

        return state == CrossProfileState.ENABLED;
    }

    static void resetCrossProfileState() {
        // Afterwards the next isCrossProfileEnabled call always queries, and because the stored
        // state is then UNKNOWN, any other result counts as a change and notifies observers.
        synchronized (ProfileManager.class) {
            Log.i(TAG, "Reset cross-profile state");
            crossProfileState = CrossProfileState.UNKNOWN;
        }
    }

    private static CrossProfileState updateCrossProfileState(Context context) {
        CrossProfileState curState;
        boolean notify = false;

        synchronized (ProfileManager.class) {
            curState = crossProfileState;
            long curTime = System.currentTimeMillis();
            // Only UNKNOWN, or DISABLED_RECHECK older than 1000 ms, triggers a query; other states
            // are kept until reset. Example: last checked at 5000 ms, a call at 5800 returns the
            // cached state and a call at 6200 queries again.
            boolean refresh = curState == CrossProfileState.UNKNOWN;

            if (curState == CrossProfileState.DISABLED_RECHECK &&
                    (curTime - lastCheckTime) > 1000) {
                // If its been more than 1 second since our last check, we'll recheck.
                refresh = true;
            }

            if (refresh) {
                int otherId = HybridUris.getOtherProfileId(context);
                int uid = Binder.getCallingUid();

                Log.i(TAG, "Updating cross-profile state");
                // The query runs while holding the class monitor, so concurrent callers of this
                // method, resetCrossProfileState and getCurrentProfile wait for it.
                curState = HybridContentResolver.getCrossProfileState(otherId, context, uid);

                if (curState != crossProfileState) {
                    crossProfileState = curState;
                    notify = true;
                    Log.i(TAG, "Cross-profile state changed to " + crossProfileState);
                }

                // Stamped after the query returns, so the recheck window starts when the answer
                // arrives.
                lastCheckTime = System.currentTimeMillis();
            }
        }

        // Notification happens after the monitor is released and on the main thread, so observers
        // never run while this thread holds the lock.
        if (notify) {
            // 1: communication allowed, 2: communication not allowed
            final int state = curState == CrossProfileState.ENABLED ? 1 : 2;

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    for (Map.Entry<String, ObserverEntry> entry : observers.entrySet()) {
                        Log.d(TAG, "communicationChanged observer: " + entry.getKey());

                        ObserverEntry o = entry.getValue();

                        // Each observer is isolated: anything it throws is logged and the loop
                        // continues with the rest.
                        try {
                            o.observer.onCommunicationChanged(state, o.identity);
                        } catch (Throwable t) {
                            Log.w(TAG, "ProfileCommunicationObserver error, identity:" + entry.getKey(), t);
                        }
                    }
                }
            });
        }

        return curState;
    }

    /**
     * Adds an observer of cross-profile communication changes under a key; identity is passed
     * back to it on every notification.
     */
    public static void addObserver(String key, CommunicationObserver observer, Object identity) {
        // Reusing a key replaces the earlier entry; a null key makes ConcurrentHashMap throw.
        ObserverEntry entry = new ObserverEntry();
        entry.observer = observer;
        entry.identity = identity;
        observers.put(key, entry);
    }

    /**
     * Removes the observer added under this key.
     */
    public static void removeObserver(String key) {
        // An unknown key is a no-op.
        observers.remove(key);
    }

    /**
     * Pairs an observer with the identity object handed back to it on each notification.
     */
    private static class ObserverEntry {
        public CommunicationObserver observer;
        public Object identity;
    }
}
