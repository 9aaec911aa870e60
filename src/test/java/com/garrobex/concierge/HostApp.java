/*
 * Sets up the host package that the concierge library talks to, in Robolectric's package manager
 * and content resolver, and resets the library's singleton between tests. reset() must run before
 * a test touches ConciergeManager. install() is reset() followed by arrive(), while arrive() on
 * its own adds the host and keeps what the library has already learned. setLicense() works only
 * after arrive(), because it writes through the licensing provider that arrive() stores. It ends
 * by idling the main looper, so the broadcast and any new query have run before it returns.
 */
package com.garrobex.concierge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.garrobex.infrastructure.ConciergeServiceStandIn;
import com.garrobex.infrastructure.LicensingServiceStandIn;
import com.garrobex.infrastructure.PurchaseActivityStandIn;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays the host app com.garrobex.infrastructure for tests: installs its package (signed with a
 * certificate the concierge library cannot verify), its licensing and concierge services and its
 * purchase screen, and sets the licence the licensing service answers.
 */
public final class HostApp {

  /**
   * Set by arrive() and cleared by reset(); setLicense() throws NullPointerException while it is
   * null.
   */
  public static LicensingServiceStandIn licensing;

  private HostApp() {
  }

  /**
   * Without the host: signs the app's own package, as a device does (the concierge dialogs look
   * at its certificate), makes ConciergeManager (a process-wide singleton) forget what it learned
   * in earlier tests (a licence state other than INIT keeps the features from starting) and runs
   * its licence and permission queries inline; their results arrive when the main looper idles.
   */
  public static void reset() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // arrive() gives the host this same signature.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
        new Signature[] {new Signature("0102")};
    ConciergeManager manager = ConciergeManager.getInstance();
    // Clears every instance field whose type is a Map or a Set, so new cache fields of those kinds
    // are reset without editing this method. Static fields and fields of other types keep their
    // values.
    for (Field field : ConciergeManager.class.getDeclaredFields()) {
      if (!Modifier.isStatic(field.getModifiers())
          && (Map.class.isAssignableFrom(field.getType()) || Set.class.isAssignableFrom(field.getType()))) {
        field.setAccessible(true);
        Object value = field.get(manager);
        if (value instanceof Map) {
          ((Map<?, ?>) value).clear();
        } else {
          ((Set<?>) value).clear();
        }
      }
    }
    // The receiver of licence changes was registered with an earlier test's application.
    manager.lcsReceiver = manager.new LcsReceiver();
    // ConciergeSupport keeps the last dialog it showed; an earlier test's one has a dead looper.
    Field dialog = ConciergeSupport.class.getDeclaredField("dialog");
    dialog.setAccessible(true);
    dialog.set(null, null);
    // Async tasks now run on the calling thread, so their background part is done before the call
    // returns. Only the work they post to the main looper waits for an idle.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    licensing = null;
  }

  /** Installs the host; its licensing service answers NOT_PAID until setLicense. */
  public static void install() throws Exception {
    reset();
    arrive();
  }

  /** The host is installed now, without a reset: what the library learned so far stays. */
  public static void arrive() {
    Application app = RuntimeEnvironment.getApplication();
    ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
    PackageInfo host = new PackageInfo();
    host.packageName = "com.garrobex.infrastructure";
    host.signatures = new Signature[] {new Signature("0102")};
    // Installs the host package with the same signature that reset() gave the app's own package.
    packageManager.installPackage(host);
    ComponentName purchase = new ComponentName(host.packageName, PurchaseActivityStandIn.class.getName());
    packageManager.addActivityIfNotPresent(purchase);
    IntentFilter filter = new IntentFilter("com.garrobex.concierge.action.LICENSE_PURCHASE");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // The filter names the purchase action with the default category, so implicit purchase intents
    // resolve to this activity.
    packageManager.addIntentFilterForActivity(purchase, filter);
    // Both providers are registered under their authorities, so the library's queries reach them
    // through the content resolver.
    licensing = Robolectric.setupContentProvider(LicensingServiceStandIn.class, "com.garrobex.licensing.service");
    Robolectric.setupContentProvider(ConciergeServiceStandIn.class, "com.garrobex.concierge.service");
  }

  /** Sets the licence the host answers and announces the change, as the host does. */
  public static void setLicense(LicenseState state, int trialTimeLeft, int nagCount) {
    licensing.setLicense(state, trialTimeLeft, nagCount);
    // The broadcast names the app's package as the changed one. Idling delivers it and lets the
    // follow-up query finish before the method returns.
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.garrobex.concierge.action.LCS")
        .putExtra("com.garrobex.extra.PACKAGE_NAME", "com.garrobex.privacyfilter"));
    shadowOf(Looper.getMainLooper()).idle();
  }
}
