package com.garrobex.runtimepermissions;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.SparseArray;

import com.garrobex.concierge.Resources2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This is the class used to interact with the ApiConcierge library.
 *
 * This class can have two roles in the library;
 *   1) an user-facing API
 *   2) an internal class used to handle the RuntimePermission instances
 */
public class PermissionManager {

    /**
     * Maps request IDs from registerRequest() to live requests until removeRequest() delivers
     * their results.
     */
    private final static SparseArray<PermissionRequest> pendingRequests = new SparseArray<>();
    private static int requestCounter;
    /**
     * In-memory grant decisions for sticky permissions. They take precedence over the stored
     * preferences in isEntryGranted().
     */
    private static HashMap<String, Boolean> grantedCache = new HashMap<>();

    //=============================================================================================
    // Public API methods
    //=============================================================================================

    /**
     * Submits the given permission request to the manager.
     *
     * The permission manager will display a Notification indicating a permission request is
     * pending if the provided PermissionRequest has a pending intent.
     *
     * @param permissionRequest The PermissionRequest with details about the permissions to be
     *                          granted by the user.
    */
    public static void requestPermissions(PermissionRequest permissionRequest) {

        // Any permission status other than Unknown means the instance has been processed before.
        if (wasAlreadyRequested(permissionRequest)) {
            throw new IllegalArgumentException("RuntimePermission instances should not be reused.");
        }

        // When every permission is already granted, the listener is told straight away and no UI
        // is shown.
        if (grantIfAlreadyAllowed(permissionRequest)) {
            notifyCompleted(permissionRequest);
            return;
        }

        // A pending intent takes priority over a listener. With neither set, nothing happens.
        if (permissionRequest.getPendingIntent() != null) {
            postNotification(permissionRequest);
        } else if (permissionRequest.getListener() != null) {
            if (!permissionRequest.isEnabled()) {
                SharedPreferences settings = permissionRequest.getContext().getSharedPreferences("com.garrobex.runtimepermissions.shared_preferences", Context.MODE_PRIVATE);
                // Marks that the app has run, which postNotification() requires before it posts
                // anything.
                if (!settings.getBoolean("com.garrobex.runtimepermissions.shared_preferences.has_been_run", false)) {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("com.garrobex.runtimepermissions.shared_preferences.has_been_run", true);
                    editor.apply();
                }
            }

            // Register the request and let the request activity handle it.
            int requestId = registerRequest(permissionRequest);
            launchRequestActivity(requestId);
        }
    }

    /**
     * Displays the standard Skull and Crossbones Activity.
     *
     * @param context The app's Context.
     */
    public static void showSkullAndCrossbones(Context context) {

        Intent permissionIntent = new Intent(context, BbciSkullAndCrossbonesActivity.class);
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
        final boolean isActivity = context instanceof Activity;
        if (!isActivity) {
            permissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(permissionIntent);
    }

    /*package*/ static boolean wasAlreadyRequested(PermissionRequest request) {

        for (Permission permission : request.getPermissions()) {
            if (permission.getStatus() != Permission.PermissionStatus.Unknown) {
                return true;
            }
        }

        return false;
    }

    /**
     * Store whether a permission grant was accepted or denied in a sticky group
     *
     * @param context The app's context
     * @param permissionName The name of the permission to apply the result
     * @param grant If it is true, the permission was granted.
     * @param verifyAgain Whether the grant has to be verified again next time
     */
    public static void storeGrantState(Context context, String permissionName, boolean grant, boolean verifyAgain) {
        SharedPreferences preferences = context.getSharedPreferences("com.garrobex.runtimepermissions.shared_preferences", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        // ".verify.again" set to true makes isEntryGranted() treat the sticky permission as not
        // granted, whatever ".granted" holds.
        editor.putBoolean(permissionName + ".granted", grant).putBoolean(permissionName + ".verify.again", verifyAgain).apply();
        grantedCache.put(permissionName, grant);
    }

    private static void launchRequestActivity(int requestId) {
        PermissionRequest req = pendingRequests.get(requestId);
        Intent permissionIntent = new Intent(req.getContext(), PermissionRequestActivity.class);
        permissionIntent.putExtra("permissionRequestId", requestId);
        final boolean isActivity = req.getContext() instanceof Activity;
        if (!isActivity) {
            permissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        req.getContext().startActivity(permissionIntent);
    }

    /**
     * Marks each granted permission even when others are not. Returns true only when all are
     * granted, including for an empty list.
     */
    private static boolean grantIfAlreadyAllowed(PermissionRequest permissionRequest) {
        boolean granted = true;

        // We make a copy of the list to avoid ConcurrentModificationExceptions
        List<Permission> permissions = new ArrayList<>(permissionRequest.getPermissions());
        for (Permission perm : permissions) {
            if (isEntryGranted(permissionRequest.getContext(), perm)) {
                perm.setStatus(Permission.PermissionStatus.Granted);
            } else {
                granted = false;
            }
        }
        return granted;
    }

    /**
     * Results carried by the request's intent are delivered first. A notification is posted only
     * when no such results were found.
     */
    private static void postNotification(PermissionRequest permissionRequest) {
        Context c = permissionRequest.getContext();

        // Deliver the results of any previous request carried by the request's intent.
        PermissionRequest oldPermissionRequest =
                extractRequest(permissionRequest.getIntent(), permissionRequest.getListener()
                );

        // Only post a notification if the app's "has been run" flag is set and no old
        // permission request was found
        SharedPreferences settings = c.getSharedPreferences("com.garrobex.runtimepermissions.shared_preferences", Context.MODE_PRIVATE);
        boolean hasBeenRun = settings.getBoolean("com.garrobex.runtimepermissions.shared_preferences.has_been_run", false);

        if (hasBeenRun && oldPermissionRequest == null) {
            Intent requestIntent = new Intent(permissionRequest.getContext(), PermissionRequestActivity.class);
            requestIntent.putExtra("permissionRequest", permissionRequest);

            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent, so the
            // notification always opens the latest request. The same constant is the notification
            // ID that cancelNotification() removes.
            PendingIntent pendingIntent = PendingIntent.getActivity(permissionRequest.getContext(), 919191,
                    requestIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            String notifMessage = (permissionRequest.getMessageRes() == 0) ? c.getString(Resources2.Strings.apiconcierge_notification_default_title) : c.getString(permissionRequest.getMessageRes());
            String notifText = (permissionRequest.getLayoutRes() == 0) ?
                    String.format(c.getString(Resources2.Strings.apiconcierge_notification_default_text), c.getString(c.getApplicationInfo().labelRes))
                    : c.getString(permissionRequest.getLayoutRes());

            NotificationCompat.Builder builder = new NotificationCompat.Builder(permissionRequest.getContext())
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(c.getApplicationInfo().icon)
                    .setContentTitle(notifMessage)
                    .setContentText(notifText);

            Notification notif = builder.setStyle(new NotificationCompat.BigTextStyle().bigText(notifText)).build();
            NotificationManager notifyMgr = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            notifyMgr.notify(919191, notif);
        }
    }

    //=============================================================================================
    // Internal PermissionRequest handling methods
    //=============================================================================================

    /**
     * Stores the given request to be retrieved later on.
     * @param req the new pending permission request.
     * @return the unique ID assigned to that pending request.
     */
    /*package*/ static int registerRequest(PermissionRequest req) {
        synchronized (PermissionManager.class) {
            // IDs start at 1 and grow by one per call, e.g. the first request gets 1, so -1 is
            // never a valid ID.
            requestCounter += 1;
            pendingRequests.put(requestCounter, req);
            return requestCounter;
        }
    }

    /*package*/ static PermissionRequest getRequest(int requestId) {
        return (pendingRequests.get(requestId));
    }

    /*package*/ static void removeRequest(int requestId) {
        // Results are delivered only once; a second call with the same ID finds nothing and does
        // nothing.
        PermissionRequest pendingRequest = pendingRequests.get(requestId);
        if (pendingRequest != null) {
            pendingRequests.remove(requestId);
            deliverResults(pendingRequest);
        }
    }

    public static boolean isGranted(Context context, String permissionName) {
        return ContextCompat.checkSelfPermission(context, permissionName) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isEntryGranted(Context context, Permission permission) {
        final String permissionName = permission.getName();
        boolean isGranted = isGranted(context, permissionName);
        if (isGranted && permission.isSticky()) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("com.garrobex.runtimepermissions.shared_preferences", Context.MODE_PRIVATE);
            if (grantedCache.containsKey(permissionName)) {
                return grantedCache.get(permissionName);
            }
            if (sharedPreferences.getBoolean(permission.getName() + ".verify.again", true)) {
                isGranted = false;
            } else {
                isGranted = sharedPreferences.getBoolean(permission.getName() + ".granted", false);
            }

        }

        return isGranted;
    }

    /**
     * Checks whether the provided Intent contains an ApiConcierge result and,
     * if it does, dispatches those results to the PermissionListener and
     * returns the request extracted from the Intent.
     *
     * @param intent the Intent received by the library's user
     * @param listener the Listener implemented by the library's user
     * @return the request extracted from the Intent, or null if it doesn't
     *          contain ApiConcierge results.
     */
    /*package*/ static PermissionRequest extractRequest(Intent intent, PermissionListener listener) {
        if (intent == null) {
            return null;
        }

        // A null listener is only rejected once an intent is present.
        if (listener == null) {
            throw new IllegalArgumentException("Expect non-null listener");
        }

        if (!intent.hasExtra("permissionRequest")) {
            return null;
        }

        PermissionRequest submittedRequest = intent.getParcelableExtra("permissionRequest");
        if (submittedRequest == null) {
            return null;
        }

        // Fill the listener to be able to notify the listener with the request
        PermissionRequest request = new PermissionRequest.Builder(submittedRequest)
                .setListener(listener)
                .setPendingIntent(null)
                .build();
        deliverResults(request);

        // We return the originally-submitted request
        return submittedRequest;
    }

    private static void notifyCompleted(PermissionRequest request) {
        cancelNotification(request);
        // A request rebuilt from a parcel carries only its pending intent, with no listener.
        if (request.getListener() != null) {
            request.getListener().onRequestDismissed(request);
        }
    }

    private static void cancelNotification(PermissionRequest pendingRequest) {
        NotificationManager notifyMgr = (NotificationManager) pendingRequest.getContext().getSystemService(
                Context.NOTIFICATION_SERVICE);
        notifyMgr.cancel(919191);
    }

    private static void deliverResults(PermissionRequest pendingRequest) {
        List<Permission> deniedPermissions = new ArrayList<>();
        boolean atLeastOneRequired = false;
        boolean atLeastOneOptional = false;
        for (Permission permission : pendingRequest.getPermissions()) {
            if (!permission.isGranted()) {
                if (permission.isRequired()) {
                    atLeastOneRequired = true;
                } else {
                    atLeastOneOptional = true;
                }
                deniedPermissions.add(permission);
            }
        }

        // With a pending intent, results travel as the request inside the callback intent. The
        // notification is cancelled only when nothing was left ungranted.
        if (pendingRequest.getPendingIntent() != null) {
            Intent callback = new Intent();
            callback.putExtra("permissionRequest", pendingRequest);

            try {
                pendingRequest.getPendingIntent().send(pendingRequest.getContext(), 919191, callback);
            } catch (PendingIntent.CanceledException e) {
                Log.e("PermissionManager", e.getMessage(), e);
            }

            if (!atLeastOneRequired && !atLeastOneOptional) {
                cancelNotification(pendingRequest);
            }
        } else {
            Permission[] permissionsArray = deniedPermissions.toArray(new Permission[deniedPermissions.size()]);

            if (atLeastOneRequired) {
                pendingRequest.getListener().onPermissionsDenied(pendingRequest, permissionsArray);
            } else if (atLeastOneOptional) {
                pendingRequest.getListener().onPermissionsDenied(pendingRequest, permissionsArray);
            } else {
                cancelNotification(pendingRequest);

                // All permissions are granted, so broadcast it
                final Intent permissionsGrantedIntent = new Intent("com.garrobex.runtimepermissions.RUNTIME_PERMISSIONS_GRANTED");
                Uri data = Uri.parse("package://" + pendingRequest.getContext().getPackageName());
                permissionsGrantedIntent.setData(data);
                pendingRequest.getContext().sendBroadcast(permissionsGrantedIntent);

                pendingRequest.getListener().onRequestDismissed(pendingRequest);
            }
        }
    }
}
