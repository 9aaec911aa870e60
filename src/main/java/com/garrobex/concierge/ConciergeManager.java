/*
 * Checks whether an app's module dependencies are installed, enabled and signed with a known
 * certificate, asks a content-provider service about runtime permissions, and caches license state
 * per package. checkLicenses runs performLicenseCheck, which evaluates the infrastructure host
 * first and then the modules that the ModuleRegistry maps to the coordinates in the app's
 * modulerequirements resource, filling one DependencyReport. Certificate matches are cached in
 * validationCache until PackageChangeReceiver sees a package broadcast. Permission checks run one
 * PermissionCheckTask per context hash and deliver a single result to every registered listener.
 * License queries are coalesced per package through inFlight and notify state listeners when the
 * cached state changes.
 */
package com.garrobex.concierge;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.garrobex.concierge.modules.ModuleRegistry;
import com.garrobex.concierge.modules.Version;
import com.garrobex.integrity.IntegrityChecker;
import com.garrobex.platform.PlatformChecks;
import com.garrobex.profile.ProfileManager;
import com.garrobex.runtimepermissions.Permission;
import com.garrobex.runtimepermissions.PermissionManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point into the Concierge library that validates app dependencies and  the individual licensing
 * status of an app.
 *
 * This is, for most intents and purposes, a singleton.
 */
public final class ConciergeManager {

    /**
     * Constant added to the checker's hash before it is compared with the certificate hash.
     */
    private static int getCheckCode() {
        // CertLoaderRunnable adds this to the checker-derived value before comparing it with the
        // hash of the prod certificate bytes, so changing it changes which certificate bytes pass
        // that comparison.
        return 14331;
    }

    /** The name to be used in user-facing messages for Blackberry Services*/
    public static String serviceName = "BlackBerry Services";

    /**
     * Holds the single instance of the manager.
     */
    private static class InstanceHolder {
        /**
         * Holder idiom: the instance is built when getInstance first touches InstanceHolder, and
         * class initialization runs once, so concurrent first calls still get the same object.
         */
        private static final ConciergeManager instance = new ConciergeManager();
    }

    /**
     * Both ids are kept bit-inverted and must only be opened through openCertStream with
     * claimOrigin false, which inverts them again; x ^ 0xffffffff ^ 0xffffffff gives back x.
     */
    private static final int devCertResId = R.raw.bbas_dev_cert_rsa ^ 0xffffffff;
    private static final int prodCertResId =  R.raw.bbas_prod_cert_rsa ^ 0xffffffff;
    /**
     * Pending permission check tasks, keyed by the hash code of the calling context.
     */
    private HashMap<Integer, PermissionCheckTask> pendingChecks;
    /**
     * Listeners waiting for the result of the current permission check.
     */
    private HashMap<PermissionResultListener, ListenerRegistration> listenerRegistry;

    /**
     * Notified by notifyStateChanged with a package name whenever fetched license data changes;
     * always read and written under the manager's lock.
     */
    private Set<ResultCallback> stateListeners;

    boolean verified = false;
    /**
     * Handoff slot between loadProdCertificate and CertLoaderRunnable: written before the worker
     * thread starts, possibly nulled by it, read after join and cleared in the finally block.
     */
    private Object pendingCert;
    /**
     * The raw prod certificate bytes, set alongside pendingCert so the runnable can hash exactly
     * the bytes that were parsed.
     */
    private Object pendingCertBytes;
    /**
     * Hash that stands for the prod certificate: its hashCode, or the byte hash when hashCode is
     * zero, or invalidHash after a failed byte comparison; cached values and module version codes
     * are compared against it.
     */
    private int prodCertHash;
    /**
     * Weak, so the parsed certificate can be collected; a cleared reference makes the next lookup
     * reload and re-verify it.
     */
    private WeakReference<java.security.cert.X509Certificate> prodCertRef;
    /** invalid certificate hash */
    private int invalidHash;
    /** hash of dev certificate */
    private int devCertHash;
    /** weak reference for dev cert */
    private WeakReference<java.security.cert.X509Certificate> devCertRef;

    /**
     * A missing entry means no result has arrived yet; getLicenseState then reports INIT and
     * starts a fetch.
     */
    private HashMap<String, LicenseState> lastStates;
    /**
     * Filled from the query result's seats field and read by getTeaTimeLeft only while the cached
     * state is TRIAL.
     */
    private HashMap<String, Integer> lastTeaTimes;
    /**
     * Filled from the query result's trialDaysLeft and read by getNagIntent to choose between the
     * nag and prompt variants.
     */
    private HashMap<String, Integer> nagCounts;
    /**
     * Null until a license result arrives; then holds the result's valid flag, and EtQueryTask
     * sets it to true when its query finishes.
     */
    Boolean lastResultFlag;
    /**
     * Present only while a query for the package is running; true means no further request
     * arrived, false means at least one more fetch was asked for and must run after the current
     * one completes.
     */
    private HashMap<String, Boolean> inFlight;
    /** counter used to name the permission check threads */
    private final AtomicInteger threadCounter;

    /**
     * Maps a package name to the certificate hash it matched, plus the special key
     * is_def_ignored_allowed written by verifySignatures; only negative results are never stored.
     */
    private Map<String, Integer> validationCache = null;

    /**
     * Its registration state decides whether validationCache is used at all; its broadcasts empty
     * the cache.
     */
    private PackageChangeReceiver packageReceiver = null;

    /**
     * Held as Object and cast back to CertLoaderRunnable when the verification thread is created.
     */
    private Object certLoader;

    /**
     * Package-private so EtQueryTask can register it before its own query.
     */
    LcsReceiver lcsReceiver = null;

    /**
     * Once it reports connected, checkPermissionsViaService answers true without calling the
     * service.
     */
    private BinderWatcher permissionCache = null;

    /**
     * Private constructor used only to initialize the singleton instance.
     */
    private ConciergeManager() {
        pendingChecks = new HashMap<Integer, PermissionCheckTask>();
        listenerRegistry = new HashMap<PermissionResultListener, ListenerRegistration>();
        stateListeners = new HashSet<ResultCallback>();
        lastStates = new HashMap<String, LicenseState>();
        lastTeaTimes = new HashMap<String, Integer>();
        nagCounts = new HashMap<String, Integer>();
        lastResultFlag = null;
        inFlight = new HashMap<String, Boolean>();
        threadCounter = new AtomicInteger(1);
        // Synchronized because PackageChangeReceiver clears it on the thread that delivers
        // broadcasts while certificate checks may run on the caller's thread.
        validationCache = Collections.synchronizedMap(new HashMap<String, Integer>());
        packageReceiver = new PackageChangeReceiver();
        certLoader = new CertLoaderRunnable();
        lcsReceiver = new LcsReceiver();

        permissionCache = new BinderWatcher();
    }


    public static ConciergeManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Determine whether the current application can run without external dependencies.
     *
     * @param applicationContext the context to use for the check; its application context is used.
     * @return a <code>DepencencyReport</code> object with a satisfied value of true if all
     * dependencies are met; false otherwise
     */
    public DependencyReport checkLicenses(Context applicationContext) {
        if(applicationContext == null) {
            throw new IllegalArgumentException("Argument 'applicationContext' cannot be null");
        }
        // From here on the application context is used, so the resource lookups and the report
        // refer to the app rather than to an activity.
        applicationContext = applicationContext.getApplicationContext();
        // The static serviceName is refreshed from resources on every call, so it follows a locale
        // change on the next check.
        serviceName = applicationContext.getResources().getString(R.string.apiconcierge_blackberry_services_name) ;


        // Any exception from the full check turns into an unsatisfied report instead of reaching
        // the caller.
        try {
            return performLicenseCheck(applicationContext);
        } catch(Exception e) {
            Log.e("Concierge", "Unexpected exception. Fail-safe exception handler engaged", e);
            try {
                // The fail-safe report names the host and lists every required coordinate under
                // it, so the caller still sees what must be provided; if even this throws, a bare
                // unsatisfied report is returned.
                DependencyReport.ModuleRequirement hostInfo = new DependencyReport.ModuleRequirement("com.garrobex.infrastructure", applicationContext.getResources().getString(R.string.apiconcierge_blackberry_services_name),ArtifactCoordinate.parse("com.garrobex:bbci"));
                hostInfo.artifacts.addAll(loadRequiredModules(applicationContext));
                DependencyReport brokenReport = new DependencyReport(false);
                brokenReport.modulesByPackage.put(hostInfo.primaryArtifact.toString(), hostInfo);
                return brokenReport;
            } catch(Exception e2) {
                return new DependencyReport(false);
            }
        }

    }

    /**
     * Register a listener that is notified with the result of the runtime permission check.
     *
     * @param applicationContext usually the application context.
     * @param listener the listener to notify with the result.
     */
    public void addListener(Context applicationContext, PermissionResultListener listener) {
        if(applicationContext == null) {
            throw new IllegalArgumentException("Argument 'applicationContext' cannot be null");
        }
        // Normalizing here gives every call through this overload the same pendingChecks key,
        // because that map is keyed by the context's hashCode.
        applicationContext = applicationContext.getApplicationContext();
        addListener(applicationContext, listener, false);
    }

    /**
     * Register a listener that is notified with the result of the runtime permission check and
     * start the check if none is pending for this context.
     *
     * @param applicationContext usually the application context.
     * @param listener the listener to notify with the result.
     * @param required set to true if the permissions are required; if they are not granted the
     *                 permission manager is asked to show its error screen.
     */
    public void addListener(Context applicationContext, PermissionResultListener listener, boolean required) {
        if(applicationContext == null) {
            throw new IllegalArgumentException("Argument 'applicationContext' cannot be null");
        }
        if(listener == null) {
            throw new IllegalArgumentException("Argument 'listener' cannot be null");
        }

        // Add the listener.
        if (registerListener(listener, required) && !this.pendingChecks.containsKey(applicationContext.hashCode())) { // If listener is added
            // Only if the request isn't pending, start another request
            if (checkPermissionsViaService(applicationContext)) {
                notifyCallbacks(applicationContext, new PermissionResult(true));
            } else {
                startPermissionCheck(applicationContext, new Bundle());
            }
        } else { // If the listener was already registered or if a request is already pending
            // Duplicate listener or pending check: no new check is started, the service is only
            // asked to bring its pending permission request to the front.
            Uri service = Uri.parse("content://com.garrobex.concierge.service");
            try {
                applicationContext.getContentResolver()
                        .call(service, "com.garrobex.concierge.MOVE_PERMISSION_TO_FRONT",
                                null, null);
            } catch(Exception e) {
                Log.e("Concierge", "error calling runtime permission check in service",e);
            }
        }
    }

    /**
     * Register a listener for a runtime permission check that is flagged as independent in the
     * request sent to the service.
     *
     * @param applicationContext the application or activity context in which the check is performed.
     * @param listener the independent listener
     */
    public void addIndependentListener(Context applicationContext, PermissionResultListener listener) {
        if(applicationContext == null) {
            throw new IllegalArgumentException("Argument 'applicationContext' cannot be null");
        }
        if(listener == null) {
            throw new IllegalArgumentException("Argument 'listener' cannot be null");
        }

        // Add the listener.
        Bundle parameters = new Bundle();
        // Sent with both the check request and the move-to-front call, so the service can tell
        // this request apart from a plain addListener check.
        parameters.putBoolean("com.garrobex.concierge.BUNDLE_INDEPENDENT", true);

        // Unlike addListener there is no synchronous service query first; a new listener always
        // leads to an asynchronous check when none is pending.
        if (registerListener(listener, false) && !this.pendingChecks.containsKey(applicationContext.hashCode())) { // If listener is added
            // Only if the request isn't pending, start another request
            Log.d("Concierge", "checkCCL, addingListener, calling");
            startPermissionCheck(applicationContext, parameters);
        } else { // If the listener was already registered or if a request is already pending
            Log.d("Concierge", "checkCCL, listener already added, movingToFront");
            Uri service = Uri.parse("content://com.garrobex.concierge.service");
            try {
                applicationContext.getContentResolver()
                        .call(service, "com.garrobex.concierge.MOVE_PERMISSION_TO_FRONT", null, parameters);
            } catch(Exception e) {
                Log.e("Concierge", "error calling runtime permission check in service",e);
            }
        }
    }

    /**
     * Returns true when the infrastructure package or the calling app is signed with the dev
     * certificate, and caches that outcome under is_def_ignored_allowed until the next package
     * broadcast, so later calls skip the certificate work; a false result is never cached and is
     * recomputed each time.
     */
    public boolean verifySignatures(Context applicationContext) {
        // The cache is only consulted while the package receiver is registered, since only then
        // would a package change have cleared it.
        if (!packageReceiver.isRegistered()) {
            // Without the package receiver the cache can't be trusted, so drop it.
            validationCache.clear();
        } else {
            if (validationCache.containsKey("is_def_ignored_allowed"))
                return true;
        }

        if (applicationContext == null)
            throw new IllegalArgumentException("ApplicationContext cannot be null.");

        // A NullPointerException from getApplicationContext is reported the same way as a null
        // argument.
        try {
            applicationContext.getApplicationContext();
        } catch (NullPointerException npe) {
            throw new IllegalArgumentException("ApplicationContext cannot be null.");
        }

        applicationContext = applicationContext.getApplicationContext();

        // May be null when the dev certificate cannot be parsed; getSignatureHash then never finds
        // a match and both checks below fail.
        X509Certificate devCert = loadDevCertificate(applicationContext);
        // Check whether BBI is signed with the dev certificate
        int isBBInfluenceOkay = getSignatureHash(applicationContext, "com.garrobex.infrastructure", devCert);
        // getSignatureHash returns the reference certificate's hashCode on a match, so a non-zero
        // value is treated as the infrastructure package being dev-signed.
        if (!hasZeroValue(isBBInfluenceOkay)) {
            // Cache the result until the next package broadcast and report that signature
            // checking is ignored.
            logState(12);
            validationCache.put("is_def_ignored_allowed", 1);
            // Registering marks the cache as valid from now on and makes any later package
            // broadcast clear it.
            packageReceiver.register(applicationContext);
            return true;
        }

        // Check whether the current package is signed with the dev certificate
        String currentHost = applicationContext.getPackageName();
        int isDevCertAllowed = getSignatureHash(applicationContext, currentHost, devCert);
        if (!hasZeroValue(isDevCertAllowed)) {
            logState(13, currentHost);
            validationCache.put("is_def_ignored_allowed", 1);
            packageReceiver.register(applicationContext);
            return true;
        }

        return false;
    }

    /**
     * Get the cached license state code for this application. <code>INIT</code> if still
     * loading, in which case a query to the licensing service is started.
     *
     * @param applicationContext the context used to check and cache the code
     * @param packageName the package name to use for the code, which should generally be the same as
     *                    the package name for the application context.
     * @return the current licensing status
     */
    public LicenseState getLicenseState(final Context applicationContext, String packageName) {
        // Returns INIT until the asynchronous fetch stores a state; callers learn of the real
        // state through listeners added with addStateListener.
        LicenseState lastKnown = lastStates.get(packageName);
        if(lastKnown == null) {
            lastKnown = LicenseState.INIT;
            fetchLicenseState(applicationContext, packageName);
        }
        Log.i("Concierge", "Last known code: " + lastKnown.ordinal());
        return lastKnown;
    }

    /**
     * Add a listener that is called with the package name whenever the cached license state of a
     * package changes.
     *
     * @param listener the state listener to register
     */
    public void addStateListener(final ResultCallback listener) {
        // Add to a set so we can be sure to only add once
        synchronized(this) {
            stateListeners.add(listener);
        }
    }

    /**
     * Remove a listener previously registered using <code>addStateListener</code>.
     *
     * @param listener the listener that was registered
     */
    public void removeStateListener(final ResultCallback listener) {
        // Remove the reference
        synchronized(this) {
            stateListeners.remove(listener);
        }
    }

    /**
     * Returns the cached time left until an application in a trial mode expires.
     *
     * @param applicationContext the context used to check and cache the tea time
     * @param packageName the package name to use for the tea time, which should generally be
     *                    the same as the package name for the application context.
     * @return <code>-1</code> if the code is not currently trial or the time is not known yet.
     * The time left otherwise.
     */
    public int getTeaTimeLeft(final Context applicationContext, String packageName) {
        // Example: cached TRIAL with no stored time returns -1 and starts a fetch; any non-TRIAL
        // state, including no state at all, returns -1 without fetching.
        LicenseState lastState = lastStates.get(packageName);
        if(lastState == LicenseState.TRIAL) {
            Integer lastKnown = lastTeaTimes.get(packageName);
            if(lastKnown == null) {
                lastKnown = -1;
                fetchLicenseState(applicationContext, packageName);
            }
            Log.i("Concierge", "Last known tea time: " + lastKnown);
            return lastKnown.intValue();
        } else
            return -1;
    }

    /**
     * Get an intent to start a nagging activity. The intent depends on the cached license state,
     * the trial time left and the number of nags already shown.
     *
     * @param applicationContext the Android application <code>Context</code> for this call.
     * @param packageName the package to check for nagging
     * @param displayAds whether or not the user should be prompted like they'll see ads in the UI.
     * @return an <code>Intent</code> to start a nagging activity or null if there should be no nag.
     */
    public Intent getNagIntent(final Context applicationContext, final String packageName, final boolean displayAds) {
        // Determine the current mode of this app just in case we can avoid talking to the service
        LicenseState lastKnown = getLicenseState(applicationContext, packageName);
        // getLicenseState may itself start a fetch, so a first call returns null and a later call
        // can produce an intent.
        if((lastKnown == LicenseState.INIT) || (lastKnown == LicenseState.PAID)) {
            // Don't bother talking to the service in these states
            return null;
        }

        int teaTime = this.getTeaTimeLeft(applicationContext, packageName);
        int nagCount = nagCounts.get(packageName);
        Intent nagIntent = null;
        // The three predicates are tried in order and the first true one wins. Example: TRIAL, 10
        // time left, nag count 0 fails the not-paid test, passes the trial test, giving purchase
        // mode 1 and nag state 2 since 10 <= 15; with 20 left the state would be 1.
        if(isNotPaidNag(lastKnown, teaTime, nagCount, displayAds)) {
            nagIntent = buildPurchaseIntent(packageName, displayAds, 2);
            nagIntent.putExtra("com.garrobex.exra.UPDATED_NAG_STATE", 3);
        } else if(isTrialNag(lastKnown, teaTime, nagCount)) {
            nagIntent = buildPurchaseIntent(packageName, displayAds, 1);
            nagIntent.putExtra("com.garrobex.exra.UPDATED_NAG_STATE", teaTime <= 15 ? 2 : 1);
        } else if(isTrialPrompt(lastKnown, teaTime, nagCount)) {
            nagIntent = buildPurchaseIntent(packageName, displayAds, 2);
            nagIntent.putExtra("com.garrobex.exra.UPDATED_NAG_STATE", 2);
        }

        return nagIntent;
    }

    /**
     * @param lastKnown the last known code (hopefully cached)
     * @param teaTime the teaTime left to use
     * @param nagCount the number of times nags have been shown
     * @param supportAds whether or not this can show an ad
     * @return whether the user should be nagged about not having paid
     */
    private boolean isNotPaidNag(final LicenseState lastKnown, final int teaTime, final int nagCount, final boolean supportAds) {
        // NOT_PAID nags every time when ads are off, but with ads only while the count is below 3;
        // TRIAL nags here once the time left reaches zero or less.
        return (((lastKnown == LicenseState.NOT_PAID) && (!supportAds || (nagCount < 3)))
                || ((lastKnown == LicenseState.TRIAL) && (teaTime <= 0)));
    }

    /**
     * @param lastKnown the last known code (hopefully cached)
     * @param teaTime the teaTime left to use
     * @param nagCount the number of times nags have been shown
     * @return whether the user should receive nagging about the trial
     */
    private boolean isTrialNag(final LicenseState lastKnown, final int teaTime, final int nagCount) {
        // Only a trial with time left and a count of 0 gets this nag.
        return ((lastKnown == LicenseState.TRIAL) && (teaTime > 0)
                && (nagCount < 1));
    }

    /**
     * @param lastKnown the last known code (hopefully cached)
     * @param teaTime the teaTime left to use
     * @param nagCount the number of times nags have been shown
     * @return whether the user should be prompted about the trial ending soon
     */
    private boolean isTrialPrompt(final LicenseState lastKnown, final int teaTime, final int nagCount) {
        // Only a count of exactly 1 with at most 15 left triggers the prompt; a count of 2 or more
        // gets no trial prompt.
        return ((lastKnown == LicenseState.TRIAL) && (teaTime <= 15)
                && (nagCount == 1));
    }

    /**
     * Get an intent for explicitly launching the purchase activity.
     *
     * @param applicationContext the application context
     * @param packageName the package name to check for
     * @param displayAds notify users their experience will include ads
     * @return the intent that starts the purchase activity, or null in the INIT and PAID states
     */
    public Intent getPurchaseIntent(final Context applicationContext, final String packageName, final boolean displayAds) {
        // Determine the current mode of this app just in case we can avoid talking to the service
        LicenseState lastKnown = getLicenseState(applicationContext, packageName);
        if((lastKnown == LicenseState.INIT) || (lastKnown == LicenseState.PAID)) {
            // Don't bother launching the flow in these states - nothing to do
            return null;
        }
        // Mode 3 marks an explicit purchase, distinct from modes 1 and 2 used by the nag intents.
        return buildPurchaseIntent(packageName, displayAds, 3);
    }

    /**
     * Build an intent to launch the purchase activity
     *
     * @param packageName the package name of the app that we're purchasing
     * @param displayAds whether it will display ads after purchase
     * @param type the type of purchase we want
     * @return an Intent ready to be launched
     */
    private Intent buildPurchaseIntent(String packageName, boolean displayAds, int type) {
        // Build an intent to start the PurchaseActivity
        Intent purchaseIntent = new Intent("com.garrobex.concierge.action.LICENSE_PURCHASE");
        // Only an action is set, no component, so the system resolves whichever activity handles
        // that action.
        purchaseIntent.putExtra("com.garrobex.extra.PACKAGE_NAME", packageName);
        purchaseIntent.putExtra("com.garrobex.extra.SUPPORTS_ADS", displayAds);
        purchaseIntent.putExtra("com.garrobex.extra.PURCHASE_MODE", type);
        return purchaseIntent;
    }

    /**
     * Helper method to load the required modules from the modulerequirements raw resource
     *
     * @param applicationContext the application context
     * @return all required modules (could be empty)
     */
    Set<ArtifactCoordinate> loadRequiredModules(final Context applicationContext) {

        if(applicationContext == null)
            throw new IllegalArgumentException("applicationContext cannot be null");

        // Read the required modules from a JSON file
        Resources resources = applicationContext.getResources();
        // Looked up by name in the calling app's own package, so each app supplies its own
        // requirement list.
        int resId = resources.getIdentifier("modulerequirements", "raw",
                applicationContext.getPackageName());

        // getIdentifier returns 0 when no such resource exists, and that is treated as fatal.
        if(resId == 0) {
            // If this isn't found, then we can't possibly do anything good, so let's bomb out
            Log.e("Concierge", "Unable to obtain 'modulerequirements.json' resource");
            throw new Resources.NotFoundException("Unable to obtain 'modulerequirements.json' resource");
        }

        // true means the id is used as is, unlike the certificate ids which are stored inverted.
        InputStream is = openCertStream(resources, true, resId);
        Set<ArtifactCoordinate> requiredModules = new HashSet<ArtifactCoordinate>();

        StringBuilder moduleConfig = new StringBuilder();
        BufferedReader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(is));
            String s;
            // Lines are joined without separators, which is enough for JSON text.
            while ((s = r.readLine()) != null) {
                moduleConfig.append(s);
            }
        } catch (IOException e) {
            Log.e("Concierge", "Exception: " + e.getClass().getSimpleName(), e);
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (Exception e) {
                    Log.e("Concierge", "Exception: " + e.getClass().getSimpleName(), e);
                }
            }
        }

        try {
            // Expects an object whose required-modules array holds coordinate strings in the same
            // form as com.garrobex:bbci.
            JSONObject config = new JSONObject(moduleConfig.toString());
            JSONArray raw = config.getJSONArray("required-modules");
            for (int i=0; i<raw.length(); i++) {
                ArtifactCoordinate ac = ArtifactCoordinate.parse(raw.getString(i));
                requiredModules.add(ac);
            }
        } catch(JSONException e2) {
            Log.e("Concierge", "Exception: " + e2.getClass().getSimpleName(), e2);
        }

        return requiredModules;
    }

    /**
     * Evaluates the installed, signature and outdated status of the host.
     * If the host is not required it is added to the dependency report, which is then no longer
     * satisfied.
     *
     * @param applicationContext the application context
     * @param hostInfo the host requirement to evaluate
     * @param version the number of modules in the registry
     * @param depReport the report to update
     */
    private void evaluateModule(Context applicationContext, DependencyReport.ModuleRequirement hostInfo, int version, DependencyReport depReport) {
        // Stored as 1 or 0 so hasZeroValue can test it together with the other numeric fields.
        hostInfo.installed = ConciergeSupport.isPackageInstalled(applicationContext, "com.garrobex.infrastructure") ? 1 : 0;
        if (hasZeroValue(hostInfo.installed)) {
            logState(2);
            hostInfo.required = true;
        } else {
            // Sets versionCode to prodCertHash or devCertHash when a certificate matches,
            // otherwise leaves it unchanged.
            checkCertificates(applicationContext, hostInfo);

            // The subtraction makes equal prod and dev hashes count as a zero value too.
            if(hasZeroValue(hostInfo.versionCode, prodCertHash, prodCertHash - devCertHash)) {
                logState(1);
            }

            // Holds 0 when the user disabled the package and 2 otherwise; only the zero case
            // matters to the checks.
            int canDisable = ConciergeSupport.isDisabledByUser(applicationContext, "com.garrobex.infrastructure") ? 0 : 2;
            hostInfo.outdated = canDisable;
            if(hasZeroValue(hostInfo.outdated)) {
                logState(3);
            }
            // An empty registry passes version 0 here, which alone makes required false.
            hostInfo.required = hostInfo.isInstalled() && !hostInfo.isUpToDate() && version > 0;
        }

        // The host is added to the report and the report marked unsatisfied whenever isRequired is
        // false.
        if(!hostInfo.isRequired()) {
            depReport.satisfied = false;
            depReport.modulesByPackage.put(hostInfo.primaryArtifact.toString(), hostInfo);
        }
    }


    /**
     * Checks the host and, if it has a problem, adds it with all required modules to the
     * dependency report.
     *
     * @param required the required modules
     * @param depReport the report to update
     * @param hostInfo the host requirement
     */
    private void checkRequiredModule(Set<ArtifactCoordinate> required, DependencyReport depReport, DependencyReport.ModuleRequirement hostInfo) {
        // The host is not installed, not signed with a known certificate or disabled
        boolean needToValidate = hasZeroValue(hostInfo.installed, prodCertHash, prodCertHash - devCertHash, hostInfo.versionCode, hostInfo.outdated) ||
                !hasZeroValue(prodCertHash - hostInfo.versionCode, devCertHash - hostInfo.versionCode);

        // True when any of installed, prodCertHash, the prod-dev difference, versionCode or
        // outdated is zero, or when versionCode equals neither the prod nor the dev hash; a
        // versionCode equal to devCertHash makes the second part false.
        if (needToValidate) {
            // Reported when the host is missing or disabled, or, for other failures, only when
            // isHijackAppPresent returns false; every required coordinate is then attached to the
            // host entry.
            if(hasZeroValue(hostInfo.installed, hostInfo.outdated) || !PlatformChecks.isHijackAppPresent()) {
                depReport.satisfied = false;
                depReport.modulesByPackage.put(hostInfo.primaryArtifact.toString(), hostInfo);
                hostInfo.artifacts.addAll(required);
            }
        }
    }

    /**
     * Resolves the modules that provide the required artifact coordinates and adds every
     * coordinate that can't be satisfied to the dependency report, under the module that
     * should provide it.
     *
     * @param moduleRegistry the registry of known modules
     * @param required the required artifact coordinates
     * @param hostInfo the host requirement, used when no module provides a coordinate
     * @param depReport the report to update
     * @param available the primary artifacts of modules that failed their checks
     */
    private void resolveModules(ModuleRegistry moduleRegistry, Set<ArtifactCoordinate> required, DependencyReport.ModuleRequirement hostInfo, DependencyReport depReport, Set<ArtifactCoordinate> available) {
        for (ArtifactCoordinate coordinate : required) {
            // The index key is groupId and artifactId joined without a separator;
            // performLicenseCheck builds the same key.
            Pair<ArtifactCoordinate, DependencyReport.ModuleRequirement> best = moduleRegistry.moduleIndex.get(coordinate.getGroupId() + coordinate.getArtifactId());

            DependencyReport.ModuleRequirement module = best == null ? null : best.second;
            // found stays set unless an acceptable provider is confirmed below, and a non-null
            // found is what gets reported.
            ArtifactCoordinate found = coordinate;

            if (module == null) {
                // No module provides this coordinate, report it under the host
                logState(7, coordinate.getArtifactId());
                // Coordinates no module provides are reported under the host entry.
                module = hostInfo;
            } else if (available.contains(module.primaryArtifact)) {
                // The providing module failed its checks
                logState(8, module, coordinate);
            } else {
                // Compare the required version with the provided one
                Version v1 = coordinate.getClassifier();
                Version v2 = best.first.getClassifier();
                // A missing version on either side counts as unresolved, as does a required
                // version newer than the provided one.
                if (v1 == null || v2 == null || v1.isNewerThan(v2)) {
                    logState(9, coordinate, v2, v1);
                } else {
                    found = null;
                }
            }

            // If we cannot resolve a suitable dependency, add it to the dependency report
            if (found != null) {
                depReport.satisfied = false;
                // One report entry per providing module, keyed by its primary artifact string,
                // collects every coordinate it fails to satisfy.
                String key = module.primaryArtifact.toString();
                DependencyReport.ModuleRequirement moduleRequirement = depReport.modulesByPackage.get(key);
                if(moduleRequirement == null) {
                    // Created with a new coordinate built from the module's primary artifact
                    // instead of sharing the module's own object.
                    moduleRequirement = new DependencyReport.ModuleRequirement(module.packageName, module.label, new ArtifactCoordinate(module.primaryArtifact));
                    depReport.modulesByPackage.put(key, moduleRequirement);
                }
                moduleRequirement.artifacts.add(found);
            }
        }
    }

    /**
     * Evaluates whether the package is signed with the prod or dev certificate and stores the
     * matching hash as the module's version code.
     */
    private void checkCertificates(Context context, DependencyReport.ModuleRequirement module){
        // Same rule as verifySignatures: without the receiver a cached hash could be stale, so the
        // cache is emptied.
        if (!packageReceiver.isRegistered()) {
            // Without the package receiver the cache can't be trusted, so drop it.
            validationCache.clear();
        }

        String packageName = module.getPackageName();
        // A hit restores the hash matched earlier without touching PackageManager or the
        // certificate files.
        Integer possibleCache = validationCache.get(packageName);
        if (possibleCache != null) {
            // We've already checked this package and there is a cache for it.
            module.versionCode = possibleCache;
            return;
        }

        // Null when parsing failed or the byte check in CertLoaderRunnable rejected the
        // certificate; getSignatureHash then cannot match it.
        java.security.cert.X509Certificate prodCert = loadProdCertificate(context);


        if (prodCert == null) {
            logLongDelay(1);
        }

        // Verify the individual certificate of each package
        int certHash = getSignatureHash(context, packageName, prodCert);

        // If the hash is okay, then we're fine
        if(!hasZeroValue(certHash, invalidHash - certHash)) {
            // The cached and stored value is prodCertHash, which differs from certHash when the
            // certificate's hashCode was zero and the byte hash replaced it.
            validationCache.put(packageName, prodCertHash);
            packageReceiver.register(context);
            module.versionCode = prodCertHash;
            return;
        }

        // Try the dev certificate
        prodCert = loadDevCertificate(context);

        if (prodCert == null) {
            logLongDelay(2);
        }

        // Verify the individual certificate of each package
        certHash = getSignatureHash(context, packageName, prodCert);

        // If the hash is okay, then we're fine
        if(!hasZeroValue(certHash, invalidHash - certHash)) {
            logLongDelay(3);
            validationCache.put(packageName, devCertHash);
            packageReceiver.register(context);
            // When neither certificate matches, nothing is cached and versionCode keeps its
            // previous value, so the next check repeats the work.
            module.versionCode = devCertHash;
        }
    }

    /** check the package's signing certificates and return the hash of the reference cert if one matches, else invalidHash */
    @SuppressLint("PackageManagerGetSignatures")
    private int getSignatureHash(final Context context, final String packageName, X509Certificate referenceCert) {

        // Grab an instance of the PackageManager and try to find our signing certificate
        PackageManager packageManager = context.getPackageManager();

        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            // GET_SIGNATURES yields the package's signing certificates; each is parsed as X.509
            // and compared with the reference by equals, which for certificates compares their
            // encoded form.
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            for (Signature signature : packageInfo.signatures) {
                byte[] certBytes = signature.toByteArray();
                InputStream certInputStream = new ByteArrayInputStream(certBytes);
                X509Certificate cert = (X509Certificate) certificateFactory.generateCertificate(certInputStream);
                if(referenceCert != null && referenceCert.equals(cert)) {
                    // Returning the reference's hashCode lets callers see which reference
                    // certificate matched, since the prod and dev certificates normally have
                    // different hashes.
                    return referenceCert.hashCode();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // An uninstalled package falls through to invalidHash, like a package with no matching
            // certificate.
            logState(10, packageName);
        } catch (CertificateException e) {
            logState(11);
        }
        return invalidHash;
    }

    /** Loads the prod certificate and verifies its bytes on a separate thread */
    private synchronized X509Certificate loadProdCertificate(Context context) {

        // Synchronized so only one load uses the shared pendingCert handoff at a time; a
        // still-reachable certificate skips loading and verification.
        X509Certificate prodCert = (this.prodCertRef != null) ? prodCertRef.get() : null;
        if(prodCert == null) {
            InputStream certStream = null;

            try {
                Resources resources = context.getResources();
                certStream = openCertStream(resources, false, prodCertResId);

                // Load the certificate into a byte array
                final byte[] certBytes = readAllBytes(certStream);

                ByteArrayInputStream bIS = new ByteArrayInputStream(certBytes);

                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                // Parsed before the byte comparison; the runnable may still discard it.
                pendingCert = certificateFactory.generateCertificate(bIS);
                pendingCertBytes = certBytes;
                Thread certLoadThread = new Thread((CertLoaderRunnable)certLoader);
                certLoadThread.start();
                // Started and joined at once, so the comparison completes before this method
                // continues, and join makes the runnable's writes to pendingCert and prodCertHash
                // visible here.
                certLoadThread.join();

                prodCert = (X509Certificate)pendingCert;
                // The reference is replaced even when verification nulled the certificate, so the
                // next call loads and verifies again.
                prodCertRef = new WeakReference<X509Certificate>(prodCert);

                if(prodCert != null) {
                    prodCertHash = prodCert.hashCode();

                    // A zero hash is replaced by a hash of the certificate bytes
                    if(hasZeroValue(prodCertHash)) {
                        final byte[] diffBytes = certBytes;
                        // Example: bytes {1, 2} hash to 16467, so a zero hashCode never reaches
                        // the zero checks elsewhere.
                        this.prodCertHash = HashChecker.hashBytes(diffBytes);
                    }
                }

            } catch (CertificateException e) {
                logLongDelay(4);
            } catch (IOException e) {
                logLongDelay(14);
            } catch(InterruptedException e) {
                // An interrupt returns null without updating prodCertRef; the finally block still
                // clears the handoff fields.
                return null;
            } finally {
                closeQuietly(certStream);
                // Clearing the handoff fields keeps the certificate bytes from being held after
                // loading.
                pendingCert = null;
                pendingCertBytes = null;
            }
        }

        return prodCert;
    }

    /** Loads the dev certificate */
    private synchronized X509Certificate loadDevCertificate(Context context) {
        // Unlike the prod certificate, this one gets no byte comparison and its hash is taken from
        // hashCode alone, with no zero replacement.
        X509Certificate devCert = (this.devCertRef != null) ? devCertRef.get() : null;
        if(devCert == null) {
            InputStream certStream = null;
            try {
                Resources resources = context.getResources();
                certStream = openCertStream(resources, false, devCertResId);

                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                devCert = (X509Certificate) certificateFactory.generateCertificate(certStream);
                devCertRef = new WeakReference<X509Certificate>(devCert);
                devCertHash = devCert.hashCode();
            } catch (CertificateException e) {
                logLongDelay(5);
            } finally {
                closeQuietly(certStream);
            }
        }
        return devCert;
    }


    /** closes an input stream and logs a warning if that fails */
    private static void closeQuietly(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException ioe) {
                Log.w("Concierge", "Failed to close stream", ioe);
            }
        }
    }

    /**
     * Asks the Concierge service whether the permissions are granted without requesting them.
     * The result is cached in the permission cache.
     *
     * @param applicationContext the context to call the service with
     * @return true if the permissions are granted
     */
    private boolean checkPermissionsViaService(Context applicationContext) {

        // A connected cache short-circuits the service call for all later checks.
        if (permissionCache.isConnected())
            return true;

        // The infrastructure package with every permission granted answers locally and marks the
        // cache connected.
        if(canSkipPermissionCheck(applicationContext)) {
            permissionCache.setConnected(true);
            return true;
        }

        boolean result = false;
        Uri service = Uri.parse("content://com.garrobex.concierge.service");
        try {
            // A null bundle makes the next line throw, which the catch turns into a false result.
            Bundle data = applicationContext.getContentResolver().call(service, "com.garrobex.concierge.ACTION_CHECK_PERMISSIONS_DO_NOT_REQUEST", null, null);
            result = data.getBoolean("com.garrobex.extra.EXTRA_RESULT", false);
            permissionCache.updateBinder(result, data.getBinder("binder"));
        } catch(Exception e) {
            Log.e("Concierge", "error calling runtime permission check in service",e);
        }

        return result;
    }

    /**
     * True if this is the BBI package and all of its permissions are already granted.
     *
     * @param applicationContext the context to check
     * @return whether the service check can be skipped
     */
    private boolean canSkipPermissionCheck(Context applicationContext) {
        // Only the infrastructure package itself can skip the service query.
        if(!applicationContext.getPackageName().equals("com.garrobex.infrastructure")) {
            return false;
        }

        String[] knownPermissions = ConciergeContract.ALL_PERMISSIONS;
        for(String knownPermission : knownPermissions) {
            if(!PermissionManager.isGranted(applicationContext, knownPermission)) {
                return false;
            }
        }

        // Besides the listed permissions, either Google services must be enabled or the required
        // sticky INTERNET entry must be granted.
        return PlatformChecks.isGoogleServicesEnabled() || PermissionManager.isEntryGranted(applicationContext,new Permission.Builder("android.permission.INTERNET").setRequired(true).setSticky(true).build());
    }

    /**
     * Interpret the result bundle that comes back from the method as a result.
     *
     * @param resultBundle the bundle returned from the content provider call
     * @return the result object
     */
    private PermissionResult parseResult(Bundle resultBundle) {
        PermissionResult result;
        if(resultBundle != null) {
            // Missing result keys default to false, so an incomplete bundle reports denied
            // permissions.
            result = new PermissionResult(resultBundle.getBoolean("com.garrobex.extra.EXTRA_RESULT", false));
        } else {
            // In case we get called back with nothing
            result = new PermissionResult(false);
        }
        return result;
    }

    /**
     * Interpret a bundle as a result and send it along to its listeners.
     *
     * @param resultBundle the input from the method call
     */
    private void dispatchResult(Context applicationContext, Bundle resultBundle) {
        notifyCallbacks(applicationContext, parseResult(resultBundle));
    }

    /**
     * When a result is determined, call all of the registered listeners and clear the registry.
     *
     * @param result the result to pass along to interested parties.
     */
    private void notifyCallbacks(Context applicationContext, final PermissionResult result) {
        // Listeners run while the manager's lock is held, so a slow listener blocks registration
        // and new checks.
        synchronized(this) {
            boolean showSkullAndCrossbones = false;
            for(ListenerRegistration value : listenerRegistry.values()) {
                // Iterate through the listeners list and notify each of the result
                try {
                    value.getListener().onPermissionResult(result);
                    // The error screen is shown at most once per dispatch, and only when a
                    // listener registered as required gets a result that is not all granted.
                    if(!showSkullAndCrossbones && value.isRequired() && !result.isAllGranted()) {
                        showSkullAndCrossbones = true;
                        PermissionManager.showSkullAndCrossbones(applicationContext);
                    }
                } catch(Exception e2) {
                    Log.e("Concierge", "at callback ", e2);
                }
            }
            listenerRegistry.clear();
            // Dropping the pending key lets the next addListener for this context start a fresh
            // check.
            pendingChecks.remove(applicationContext.hashCode());
        }
    }

    /**
     * Add a new listener to the registry if it has not already been added.
     *
     * @param listener a new listener to add to the registry for callback upon completion
     * @return true if this is new and has now been added
     */
    private boolean registerListener(PermissionResultListener listener, boolean required) {
        boolean added = false;
        synchronized(this) {
            // Keyed by the listener itself, so registering it again keeps its original required
            // flag and returns false.
            if (!listenerRegistry.containsKey(listener)) {
                listenerRegistry.put(listener, new ListenerRegistration(listener, required));
                added = true;
            }
        }
        return added;
    }

    /**
     * Start an async call to the permission check service for this device, or do nothing if one is
     * already pending for this context.
     *
     * @param applicationContext the application context in which the call is being performed
     */
    private void startPermissionCheck(Context applicationContext, Bundle parameters) {
        synchronized(this) {
            Integer hashCode = applicationContext.hashCode();
            // At most one task per context hash; a second call while one is pending does nothing.
            if(!this.pendingChecks.containsKey(hashCode)) {
                Log.d("Concierge", "Calling executePermissionCheck in service at content://com.garrobex.concierge.service");
                PermissionCheckTask task = new PermissionCheckTask(applicationContext);
                pendingChecks.put(hashCode, task);
                // THREAD_POOL_EXECUTOR lets the check run in parallel with other AsyncTasks
                // instead of queueing on the serial default executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parameters);
            }
        }
    }

    /**
     * Queries the licensing service for the license of a package.
     */
    private Bundle queryLicenseService(final Context applicationContext, String packageName) {
        // Registering on the first query makes later license broadcasts trigger refetches.
        if(!lcsReceiver.isRegistered()) {
            Context applContext = applicationContext.getApplicationContext();
            lcsReceiver.register(applContext);
        }

        Bundle result = null;
        try {
            Uri licenseService = Uri.parse("content://com.garrobex.licensing.service");
            // Method 1 with the package name, sent under the active profile's serial number;
            // EtQueryTask sends method 2 without a package.
            result =ProfileManager.callProvider(applicationContext, ProfileSelector.getActiveProfile(applicationContext).serialNumber, licenseService, Integer.toString(1),packageName,null);
        } catch(Exception e) {
            Log.e("Concierge", "error calling GLI in service");
        }
        return result;
    }

    /**
     * Starts an asynchronous query of the license state. If a query for the package is already
     * running it is repeated once it completes.
     *
     * @param applicationContext the context used to query
     * @param packageName the package name to use for the query, which should generally be the same as
     *                    the package name for the application context.
     */
    private void fetchLicenseState(final Context applicationContext, final String packageName) {

        synchronized(this) {
            // Coalesces requests: any number of calls during a running query only flip the flag to
            // false. Example: A starts with true, B and C set false, A finishes, remove returns
            // false, and exactly one follow-up query runs.
            if(inFlight.containsKey(packageName)) {
                inFlight.put(packageName, false);
                return;
            } else {
                inFlight.put(packageName, true);
            }
        }

        AsyncTask<Void, Void, Bundle> asyncLicenseQuery = new AsyncTask<Void, Void, Bundle>() {

            @Override
            protected Bundle doInBackground(Void... params) {
                return runQuery(params);
            }

            @Override
            protected void onPostExecute(Bundle resultBundle) {
                handleResult(resultBundle);
            }

            protected Bundle runQuery(Void... params) {
                return queryLicenseService(applicationContext, packageName);
            }

            protected void handleResult(Bundle resultBundle) {
                // A null result clears the in-flight entry without a follow-up, even if another
                // fetch was requested meanwhile.
                if(resultBundle == null) {
                    synchronized(ConciergeManager.this) {
                        inFlight.remove(packageName);
                    }
                    return;
                }
                boolean notifyState = false;
                boolean requestCompleted = false;
                synchronized(ConciergeManager.this) {
                    try {
                        // Needed so parcelable values inside the nested bundle can be unmarshalled
                        // with this library's classes.
                        resultBundle.setClassLoader(getClass().getClassLoader());
                        Bundle resultPayload = resultBundle.getBundle("com.garrobex.extra.EXTRA_RESULT");
                        if(resultPayload != null) {
                            ConciergeContract.ConciergeLicenseQueryResult result = ConciergeContract.ConciergeLicenseQueryResult.fromBundle(resultPayload);
                            lastResultFlag = result.valid;
                            nagCounts.put(packageName, result.trialDaysLeft);
                            // On the first result lastStates has no entry, so the first comparison
                            // is already true and lastTeaTimes is not read.
                            if( (lastStates.get(packageName) != result.licenseState)
                                    || (lastTeaTimes.get(packageName).intValue() != result.seats)) {
                                lastStates.put(packageName, result.licenseState);
                                lastTeaTimes.put(packageName, result.seats);
                                notifyState = true;
                            }
                        } else {
                            Log.e("Concierge", "Null bundle parsing result from service");
                        }
                        // False if another request came in while this one was running
                        requestCompleted = inFlight.remove(packageName);
                    } catch(Exception e) {
                        // A parse error drops the in-flight entry with no follow-up and suppresses
                        // notification.
                        inFlight.remove(packageName);
                        Log.e("Concierge", "Error parsing result from service: " + e.toString());
                        notifyState = false;
                    }
                }

                if(notifyState) {
                    // Called after the lock is released, so listeners can call back into the
                    // manager.
                    notifyStateChanged(packageName);
                }
                if(!requestCompleted) {
                    // Query again to get the most up to date state
                    fetchLicenseState(applicationContext, packageName);
                }
            }
        };
        // execute runs on the default executor, unlike the permission task which uses the thread
        // pool.
        asyncLicenseQuery.execute();
    }

    /**
     * Notify registered listeners that results may have changed.
     *
     * @param packageName the packageName that possibly changed
     */
    private void notifyStateChanged(final String packageName) {
        // Make a copy of this list in code under lock, then notify as we don't want to be holding the lock
        List<ResultCallback> copy = null;
        synchronized(this) {
            copy = new ArrayList<ResultCallback>(stateListeners);
        }
        for(ResultCallback listener : copy){
            // Iterating a copy lets a listener add or remove listeners during its callback without
            // disturbing this loop.
            listener.onResult(packageName);
        }
    }

    public static class HashChecker {
        /**
         * Utility method for hashing bytes.
         *
         * @param certBytes the certificate bytes.
         * @return the hash value of this byte array.
         */
        public static int hashBytes(Object certBytes) {
            // A null array returns this fixed value instead of failing.
            int hc = -0xD;
            if(certBytes == null) {
                return hc;
            }
            hc = 0xC;
            final byte[] byteArray = (byte[]) certBytes;
            for (byte b : byteArray) {
                // Seeds with 12, then multiplies by 37 and adds each signed byte, letting int
                // overflow wrap; bytes {1, 2} give 12*37+1 = 445, then 445*37+2 = 16467, and a
                // byte 0xFF adds -1.
                hc *= 37;
                hc += b;
            }
            return hc;
        }
    }

    /**
     * Private runnable that compares the checker's hash with the hash of the pending certificate
     * bytes and drops the pending certificate on a mismatch.
     */
    private class CertLoaderRunnable implements Runnable {
        private IntegrityChecker checker = new IntegrityChecker();
        @Override
        public void run() {
            // A string length is never negative, so toHash is always checker.hashCode() times
            // 100000, with overflow wrapping.
            int toHash = checker.toString().length() >= 0 ? checker.hashCode() * 100000 : 0xFF93;
            int runnableHash = toHash + getCheckCode();
            final byte[] certBytes = (byte[])pendingCertBytes;
            // Hashes exactly the bytes that loadProdCertificate parsed, read from the shared
            // handoff field.
            int hc = HashChecker.hashBytes(certBytes);

            if(runnableHash != hc) {
                // Nulling pendingCert makes loadProdCertificate return null, and prodCertHash
                // falls to invalidHash so cached prod hashes stop matching.
                pendingCert = null;
                prodCertHash = invalidHash;
                logLongDelay(7);
                checker.onMismatch();
            } else {
                logLongDelay(6);
            }
        }
    }

    /**
     * Private method for logging an internal state to the system loggers.
     *
     * @param state the state to log.
     */
    private void logState(final int state, final Object... additionalMetadata) {
        if(additionalMetadata != null && additionalMetadata.length > 0) {
            // Each metadata object is turned to text and joined with spaces after the state
            // number.
            Log.i("Concierge", String.valueOf(state) + " " + TextUtils.join(" ", additionalMetadata));
        } else {
            Log.i("Concierge", String.valueOf(state));
        }
    }

    /**
     * Logs a warning whose delay value encodes the given state.
     *
     * @param state the state to log.
     */
    private void logLongDelay(int state) {
        // The hundreds carry the state and the last two digits come from the clock: state 3 at a
        // millisecond count ending in 47 logs 347ms.
        int delay = (int)(System.currentTimeMillis()%100)+state*100;
        Log.w("Concierge", "Long delay in library loading " + delay + "ms");
    }

    /**
     * Reads all the bytes from an input stream into a byte array.
     *
     * @param inputStream the stream to be read. Must not be null.
     * @return all of the bytes from the stream in a byte array.
     * @throws IOException if reading fails.
     */
    public static byte[] readAllBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        copyStream(inputStream, buffer);

        return buffer.toByteArray();
    }

    /**
     * Copy an input stream to an output stream.
     *
     * @param input the stream to read from.
     * @param output the stream to write to.
     * @return the number of bytes. If over <code>Integer.MAX_VALUE</code> -1 is returned.
     * @throws IOException if reading or writing fails.
     */
    public static int copyStream(InputStream input, OutputStream output) throws IOException {
        long size = copyStreamLong(input, output);
        int result = -1;
        // Counts beyond Integer.MAX_VALUE, such as a 3 GB stream, report -1 even though all bytes
        // were copied.
        if(size <= Integer.MAX_VALUE) {
            result = (int)size;
        }
        return result;
    }

    /**
     * Copy an input stream to an output stream.
     *
     * @param input the stream to read from.
     * @param output the stream to write to.
     * @return the number of bytes.
     * @throws IOException if reading or writing fails.
     */
    public static long copyStreamLong(InputStream input, OutputStream output) throws IOException {
        long count = 0;
        byte[] buffer = new byte[4096];
        int  read = 0;

        while(true) {
            // Copies in 4096-byte chunks until read returns -1; the streams are left open for the
            // caller.
            read = input.read(buffer);
            if(-1 == read) {
                break;
            }
            output.write(buffer, 0, read);
            count += read;
        }
        return count;
    }

    /**
     * Opens a raw resource whose id may be stored bit-inverted.
     *
     * @param resources the resources to open the raw resource from.
     * @param claimOrigin true if the id is used as is; false if it is stored bit-inverted.
     * @param attestId the resource id, possibly bit-inverted.
     * @return an input stream ready to read the resource.
     */
    private InputStream openCertStream(Resources resources, boolean claimOrigin, int attestId) {
        int certId = attestId;
        if(!claimOrigin) {
            // XOR with all ones is a bitwise NOT, undoing the inversion applied to the certificate
            // ids.
            certId = attestId ^ 0xFFFFFFFF;
        }
        return openResource(resources, certId);
    }

    /**
     * Wrapper to open a raw resource.
     *
     * @param resources the resources to open the raw resource from.
     * @param certId the resource ID to open.
     * @return an input stream ready to read the resource.
     */
    private InputStream openResource(Resources resources, int certId) {
        return resources.openRawResource(certId);
    }

    /**
     * Convenience method to detect null or zero elements in an array.
     *
     * @param o the array to iterate over.
     * @return whether or not there was a value that is null or equal to zero
     */
    private boolean hasZeroValue(Number... o) {
        boolean result = false;
        // No arguments or a null array count as having no zero; e.g. hasZeroValue(5, 0) is true
        // and hasZeroValue() is false.
        if(o != null && o.length != 0) {
            for(Number value : o) {
                if(value == null || value.intValue() == 0) {
                    result = true;
                    break;
                }
            }
        } else {
            result = false;
        }
        return result;
    }


    /**
     * Checks the host and the modules that provide the required artifacts.
     *
     * @param applicationContext the application context.
     * @return a report on the state of things.
     */
    private DependencyReport performLicenseCheck(Context applicationContext) {

        // Perform an initial load of the module registry
        ModuleRegistry moduleRegistry = new ModuleRegistry();
        // The registry is loaded anew on every check, so newly installed modules are seen without
        // a restart.
        moduleRegistry.load(applicationContext);

        // Retrieve the expected modules from the modulerequirements resource
        Set<ArtifactCoordinate> required = loadRequiredModules(applicationContext);

        // Create an entry for BBI
        DependencyReport.ModuleRequirement bbiInfo = new DependencyReport.ModuleRequirement("com.garrobex.infrastructure", applicationContext.getResources().getString(R.string.apiconcierge_blackberry_services_name),ArtifactCoordinate.parse("com.garrobex:bbci"));

        // Report containing a "satisfied" attribute and a list of missing "modules".
        // Each module we report on outlines the artifact(s) the host is missing and which hosts are responsible for providing that artifact
        DependencyReport report = new DependencyReport(true);

        // The registry size is passed as the version argument, which evaluateModule only tests for
        // being above zero.
        evaluateModule(applicationContext, bbiInfo, moduleRegistry.moduleIndex.size(), report);
        // Each stage returns early, so later stages only run once the host has passed.
        if (!report.isSatisfied()) {
            return report;
        }


        checkRequiredModule(required, report, bbiInfo);
        if (!report.isSatisfied()) {
            return report;
        }

        // A set, so a module that the index returns for several coordinates is checked once.
        Set<DependencyReport.ModuleRequirement> modulesToCheck = new HashSet<DependencyReport.ModuleRequirement>();
        modulesToCheck.add(bbiInfo);

        // For every required artifact coordinate, find the providing module in the registry.
        for (ArtifactCoordinate ac : required) {
            Pair<ArtifactCoordinate, DependencyReport.ModuleRequirement> best = moduleRegistry.moduleIndex.get(ac.getGroupId() + ac.getArtifactId());
            if (best != null) {
                modulesToCheck.add(best.second);
            }
        }

        Set<ArtifactCoordinate> available = new HashSet<ArtifactCoordinate>();
        for (DependencyReport.ModuleRequirement hostInfo : modulesToCheck) {
            // The host's fields were already filled by evaluateModule and must not be overwritten
            // here.
            if (hostInfo == bbiInfo) {
                // we've already loaded BBI's info
            } else {
                hostInfo.installed = ConciergeSupport.isPackageInstalled(applicationContext, hostInfo.packageName) ? 1 : 0;
                if (hasZeroValue(hostInfo.installed)) {
                    logState(5, hostInfo.label);
                } else {
                    checkCertificates(applicationContext, hostInfo);
                    if (hasZeroValue(prodCertHash - devCertHash, hostInfo.versionCode)) {
                        logState(4, hostInfo.label);
                    }

                    // Other modules use 1 for not disabled where the host uses 2; only zero is
                    // meaningful to the checks.
                    hostInfo.outdated = ConciergeSupport.isDisabledByUser(applicationContext, hostInfo.packageName) ? 0 : 1;
                    if (hasZeroValue(hostInfo.outdated)) {
                        logState(6, hostInfo.label);
                    }
                }
            }

            // Collected when installed, versionCode or outdated is zero; a module whose only
            // problem is its certificate is collected only when isHijackAppPresent returns false.
            if (hasZeroValue(hostInfo.installed, hostInfo.versionCode, hostInfo.outdated)
                && (hasZeroValue(hostInfo.installed, hostInfo.outdated) || !PlatformChecks.isHijackAppPresent())) {
                    // Despite its name, this set holds modules that failed, and resolveModules
                    // reports the coordinates they provide.
                    available.add(hostInfo.primaryArtifact);
            }
        }

        resolveModules(moduleRegistry, required, bbiInfo, report, available);
        return report;

    }



    public class PackageChangeReceiver extends BroadcastReceiver {

        private boolean registered = false;

        /**
         * Register this receiver for package broadcasts, once.
         *
         * @param context the context to register with
         */
        public synchronized void register(Context context) {
            if (!registered) {
                // The flag is set before registering and never reset in this class, so
                // registration happens once per process.
                registered = true;

                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
                intentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
                intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
                intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
                intentFilter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
                intentFilter.addAction(Intent.ACTION_INSTALL_PACKAGE);
                intentFilter.addAction(Intent.ACTION_UNINSTALL_PACKAGE);

                // Package broadcasts carry a package: data URI
                intentFilter.addDataScheme("package");

                context.registerReceiver(this, intentFilter);
            }
        }

        /**
         * Get whether the receiver has been registered.
         *
         * @return true if registered
         */
        public synchronized boolean isRegistered() {
            return registered;
        }


        @Override
        public void onReceive(Context context, Intent intent) {
            // Any package broadcast empties the whole cache, not just the changed package, so
            // every package's certificates are checked again on next use.
            ConciergeManager.this.validationCache.clear();
        }

    }

    /**
     * Task that asks the Concierge service to check the runtime permissions.
     */
    private class PermissionCheckTask extends AsyncTask<Bundle,Void,Bundle> {

        private Context context = null;

        protected PermissionCheckTask(Context applicationContext) {
            this.context = applicationContext;
        }

        @Override
        protected Bundle doInBackground(Bundle... params) {
            return checkPermissions(params);
        }

        @Override
        protected void onPostExecute(Bundle bundle) {
            handleResult(bundle);
        }

        protected Bundle checkPermissions(Bundle... parameters) {
            Log.d("Concierge", "starting Async task");

            String origName = Thread.currentThread().getName();
            // Pool threads are reused, so the original name is restored in the finally block.
            Thread.currentThread().setName("DoRuntimePermissionCheck #" + threadCounter.getAndIncrement());
            Uri service = Uri.parse("content://com.garrobex.concierge.service");
            Bundle resultBundle = null;
            try {
                // parameters[0] is the bundle passed by startPermissionCheck, carrying the
                // independent flag when set.
                resultBundle = context.getContentResolver().call(service, "com.garrobex.concierge.CHECK_PERMISSIONS", null, parameters[0]);
            } catch(Exception e) {
                Log.e("Concierge", "error calling runtime permission check in service",e);
            } finally {
                Thread.currentThread().setName(origName);
            }
            return resultBundle;
        }


        protected void handleResult(Bundle result) {
            // onPostExecute runs this on the main thread; a null bundle from a failed call is
            // delivered as not granted.
            ConciergeManager.this.dispatchResult(context, result);
        }

    }

    public class LcsReceiver extends BroadcastReceiver {

        private boolean registered = false;

        /**
         * Register this receiver for license change broadcasts, once.
         *
         * @param context the context to register with
         */
        public synchronized void register(Context context) {
            if (!registered) {
                // Registered at most once, like PackageChangeReceiver.
                registered = true;

                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("com.garrobex.concierge.action.LCS");

                context.registerReceiver(this, intentFilter);
            }
        }

        /**
         * Get whether the receiver has been registered.
         *
         * @return true if registered
         */
        public synchronized boolean isRegistered() {
            return registered;
        }


        @Override
        public void onReceive(Context context, Intent intent) {
            final String packageName = intent.getStringExtra("com.garrobex.extra.PACKAGE_NAME");
            // The broadcast refetches the named package's license, coalescing with any query
            // already running for it.
            ConciergeManager.this.fetchLicenseState(context, packageName);
        }


    }

}
