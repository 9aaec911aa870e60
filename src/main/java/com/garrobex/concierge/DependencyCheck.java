/*
 * Drives a licensing and dependency check for an app and turns its outcome into user prompts and
 * callbacks. check asks ConciergeManager for a DependencyReport; a satisfied report leads to a
 * permission listener ending in onAllAvailable or onCheckFailed, while an unsatisfied one is
 * walked by checkDependencies, which sorts missing artifacts into hard and soft groups for
 * reportMissing to show one install, update or enable dialog. The awaitingInstall flag records
 * whether the current prompt concerns a hard dependency, and dialog callbacks read it to decide
 * whether cancelling or confirming ends in onCheckFailed.
 */
package com.garrobex.concierge;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.garrobex.runtimepermissions.PermissionManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Abstract class which performs the API Concierge license and dependency checks and prompts the
 * user to install, enable or update missing modules.
 */
public abstract class DependencyCheck implements ConciergeSupport.ConciergeListener {

  /**
   * May be null, in which case every missing artifact is handled as a hard dependency.
   */
  private final Set<String> softDependencySpecs;
  private final Context context;
  private final String logTag;
  /**
   * Lazily built from softDependencySpecs by isSoftDependency, holding only group:artifact pairs.
   */
  private Set<String> softDependencies;
  /**
   * True while a prompt for a hard dependency is showing; cancelling such a dialog then fails the
   * check.
   */
  private boolean awaitingInstall;

  /**
   * Constructor.
   * @param context the application context
   * @param packageName the base package name used as the log tag prefix
   * @param softDependencySpecs an optional list of (group:artifact) coordinates
   */
  public DependencyCheck(Context context, String packageName, Set<String> softDependencySpecs) {
    if (context == null || packageName == null) {
      throw new IllegalArgumentException("context and logTag cannot be null.");
    }

    // For example a packageName of "com.example.app" gives the tag
    // "com.example.app.ConciergeSimpleCheck".
    this.logTag = packageName + ".ConciergeSimpleCheck";
    this.context = context;
    this.softDependencySpecs = softDependencySpecs;
    this.awaitingInstall = false;
  }

  /**
   * Performs licensing and dependency checks.
   *
   * <p>If all dependencies are satisfied, waits for the permission result. Otherwise, it informs
   * the user of the problem and offers to install, enable or update the missing module.
   */
  public final void check() {
    DependencyReport result = ConciergeManager.getInstance().checkLicenses(context);

    if (result.isSatisfied()) {
      // No dialog is needed here; the outcome now depends only on the permission result delivered
      // to this listener.
      ConciergeManager.getInstance().addIndependentListener(context, createPermissionListener());
    } else {
      checkDependencies(result);
    }
  }

  private PermissionResultListener createPermissionListener() {
    return new PermissionResultListener() {
      @Override
      public void onPermissionResult(PermissionResult result) {
        if (result.isAllGranted()) {
          Log.i(logTag, "All dependencies and permissions met");
          DependencyCheck.this.onAllAvailable();
        } else {
          // A partial grant shows PermissionManager's failure notice and then reports the failed
          // check.
          PermissionManager.showSkullAndCrossbones(context);
          onCheckFailed();
        }
      }
    };
  }

  /**
   * Handles the case when BlackBerry Services has not been updated yet.
   */
  protected void onServicesOutdated(ArtifactCoordinate coordinate) {
    // Routes to ensureModule for the infrastructure package, which picks install, enable or update
    // from the package's current state.
    Log.i(logTag, "BlackBerry Services must be updated. (Hard dependency:  " + coordinate.getGroupId() + ":" + coordinate.getArtifactId() + ")");
    ensureModule(
        "com.garrobex.infrastructure",
        context.getResources().getString(Resources2.Strings.apiconcierge_blackberry_services_name));
  }

  /**
   * Cancelling finishes the host when the context is an Activity; confirming opens a settings
   * screen and likewise finishes it.
   */
  protected final void promptForServices() {
    ConciergeSupport.showStartupDialog(
        context,
        "com.garrobex.infrastructure",
        context.getResources().getString(Resources2.Strings.apiconcierge_blackberry_services_name),
        new ConciergeSupport.NoOpListener() {

          @Override
          public void onCancel() {
            if (context instanceof Activity) {
              ((Activity) context).finish();
            }
          }

          @Override
          public void onIgnore() {
            DependencyCheck.this.onIgnore();
          }

          @Override
          public void onConfirm(String packageName) {
            try {
              // If no activity resolves for the vendor-specific component, the manage-applications
              // screen is started instead.
              if (buildOemSettingsIntent().resolveActivityInfo(context.getPackageManager(), 0) != null) {
                context.startActivity(buildOemSettingsIntent());
              } else {
                context.startActivity(buildAppSettingsIntent());
              }
            } catch (ActivityNotFoundException ignored) {
              // Should starting either screen fail, the generic settings screen is the last
              // fallback.
              context.startActivity(buildGeneralSettingsIntent());
            }
            if (context instanceof Activity) {
              ((Activity) context).finish();
            }
          }
        });
  }

  /**
   * Chooses a vendor autostart or background-launch settings component from Build.BRAND, and for
   * one brand also Build.DEVICE; unlisted brands get the manage-applications intent directly.
   */
  private Intent buildOemSettingsIntent() {
    Intent intent = new Intent();

    if (Build.BRAND.equalsIgnoreCase("xiaomi")) {
      intent.setComponent(new ComponentName(
          "com.miui.securitycenter",
          "com.miui.permcenter.autostart.AutoStartManagementActivity"));
    } else if (Build.BRAND.equalsIgnoreCase("oneplus")) {
      if (Build.DEVICE.equalsIgnoreCase("oneplus3") || Build.DEVICE.equalsIgnoreCase("oneplus3t")) {
        intent.setComponent(new ComponentName(
            "com.oneplus.security",
            "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"));
      } else {
        intent.setComponent(new ComponentName(
            "com.android.settings",
            "com.android.settings.Settings$BgOptimizeSwitchActivity"));
      }
    } else if (Build.BRAND.equalsIgnoreCase("oppo")) {
      intent.setComponent(new ComponentName(
          "com.colorossafecenter",
          "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
    } else if (Build.BRAND.equalsIgnoreCase("vivo")) {
      intent.setComponent(new ComponentName(
          "com.vivo.permissionmanager",
          "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
    } else {
      return buildAppSettingsIntent();
    }
    return intent;
  }

  private Intent buildAppSettingsIntent() {
    Intent intent = new Intent();

    intent.setAction(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);

    return intent;
  }

  private Intent buildGeneralSettingsIntent() {
    Intent intent = new Intent();
    intent.setAction(Settings.ACTION_SETTINGS);
    return intent;
  }

  @Override
  public void onIgnore() {
    // user ignored
  }

  @Override
  public void onConfirm(String packageName) {
    ConciergeSupport.openMarketListing(context, packageName);
  }

  @Override
  public void onCancel() {
    // Cancelling a soft dependency prompt leaves the check running; only a pending hard one turns
    // into onCheckFailed, and the flag is cleared first so a second cancel does nothing.
    if (awaitingInstall) {
      awaitingInstall = false;
      onCheckFailed();
    }
  }

  /**
   * Optionally override to decide what happens when a hard dependency is missing.
   *
   * @param coordinate a description of the missing artifact coordinate for info purposes
   * @return true to prompt the user for the module, false to fail the dependency check
   */
  protected boolean isArtifactAvailable(ArtifactCoordinate coordinate) {
    // The default lets every missing hard artifact be prompted; returning false makes
    // checkDependencies log it and call onCheckFailed at once.
    return true;
  }

  /**
   * Optionally override to receive a callback when all dependencies and permissions are met.
   */
  protected void onAllAvailable() {
  }

  /**
   * Optionally override to decide what happens when a soft dependency is missing.
   *
   * <p>If true, the user is prompted for the module without failing the check; otherwise the
   * missing coordinate is only logged.
   *
   * @param coordinate a description of the missing artifact coordinate for info purposes
   */
  protected boolean isArtifactOptional(ArtifactCoordinate coordinate) {
    // By default missing soft artifacts are only collected into the log line written by
    // reportMissing.
    return false;
  }

  /**
   * Called if any of the necessary dependency checks fail.
   */
  protected abstract void onCheckFailed();

  private void checkDependencies(DependencyReport result) {
    final Set<DependencyReport.ModuleRequirement> missingHard = new HashSet<>();
    final Set<DependencyReport.ModuleRequirement> missingSoft = new HashSet<>();
    final StringBuilder optionalMissing = new StringBuilder();

    // getModules keeps insertion order, so modules are visited in the order the report added them,
    // and the first early return wins.
    for (DependencyReport.ModuleRequirement module : result.getModules()) {
      // A module marked not required stops the whole walk and shows the services startup prompt
      // instead of any per-artifact handling.
      if (!module.isRequired()) {
          promptForServices();
          return;
      }

      for (final ArtifactCoordinate a : module.getArtifacts()) {
        // Softness is keyed on group:artifact only, so a version in the coordinate never affects
        // the match.
        if (softDependencySpecs != null && isSoftDependency(a.getGroupId() + ":" + a.getArtifactId())) {
          if (isArtifactOptional(a)) {
            missingSoft.add(module);
          } else {
            optionalMissing.append(a.getGroupId())
                .append(':')
                .append(a.getArtifactId())
                .append(' ');
          }
        } else {
          // A hard artifact of the infrastructure package takes priority: it marks a pending hard
          // install and bypasses reportMissing entirely.
          if ("com.garrobex.infrastructure".equals(module.packageName)) {
            awaitingInstall = true;
            this.onServicesOutdated(a);
            return;
          }

          if (isArtifactAvailable(a)) {
            // The sets hold the module, not the artifact, so a module with several missing
            // artifacts is added once; ModuleRequirement keeps Object identity equality.
            missingHard.add(module);
          } else {
            /* no provider is available for this dependency! */
            Log.e(logTag, "Cannot igornore missing hard dependency: " + a.getGroupId() + "." + a.getArtifactId());
            this.onCheckFailed();
            return;
          }
        }
      }
    }

    // Reached only when no early return fired.
    reportMissing(missingHard, missingSoft, optionalMissing);
  }

  private void reportMissing(
      final Set<DependencyReport.ModuleRequirement> missingHard,
      final Set<DependencyReport.ModuleRequirement> missingSoft,
      final StringBuilder optionalMissing) {
    final DependencyReport.ModuleRequirement moduleToPrompt;

    // Hard modules win over soft ones; among several candidates, iterator().next() on a HashSet
    // picks one with no defined order, and only that module is prompted per check.
    if (!(missingSoft.isEmpty() && missingHard.isEmpty())) {
      if (missingHard.isEmpty()) {
        awaitingInstall = false;
        moduleToPrompt = missingSoft.iterator().next();
      } else {
        awaitingInstall = true;
        moduleToPrompt = missingHard.iterator().next();
      }

      // Installation is checked before freshness, and a module that is installed and up to date is
      // treated as needing to be enabled.
      if (!moduleToPrompt.isInstalled()) {
        Log.i(logTag, "An APK needs to be installed. (" + moduleToPrompt.packageName + ")");
        ConciergeSupport.showInstallDialog(
            context, moduleToPrompt.packageName, moduleToPrompt.label, this);
      } else if (!moduleToPrompt.isUpToDate()) {
        Log.i(logTag, "An APK needs to be updated. (" + moduleToPrompt.packageName + ")");
        ConciergeSupport.showUpdateDialog(
            context, moduleToPrompt.packageName, moduleToPrompt.label, this);
      } else {
        Log.i(logTag, "An APK needs to be enabled. (" + moduleToPrompt.packageName + ")");
        ConciergeSupport.showEnableDialog(
            context,
            moduleToPrompt.packageName,
            moduleToPrompt.label,
            new ConciergeSupport.NoOpListener() {
              @Override
              public void onConfirm(String packageName) {
                // Confirming the enable dialog for a pending hard module clears the flag and
                // reports onCheckFailed; for a soft module it does nothing.
                if (awaitingInstall) {
                  awaitingInstall = false;
                  onCheckFailed();
                }
              }
            });
      }
    } else if (optionalMissing.length() > 0) {
      // Only non-optional soft artifacts are missing, so the app continues; if nothing at all is
      // missing, no dialog, log or callback happens.
      Log.i(
          logTag,
          "Missing support for one or more modules, application can continue to run. Missing: " + optionalMissing.toString());
    }
  }

  /**
   * Unlike reportMissing, state is read straight from ConciergeSupport: absent means install,
   * disabled by the user means enable, anything else means update.
   */
  protected final void ensureModule(String packageName, String label) {
    if (!ConciergeSupport.isPackageInstalled(context, packageName)) {
      ConciergeSupport.showInstallDialog(context, packageName, label, this);
    } else if (ConciergeSupport.isDisabledByUser(context, packageName)) {
      ConciergeSupport.showEnableDialog(
          context,
          packageName,
          label,
          new ConciergeSupport.NoOpListener() {
            @Override
            public void onIgnore() {
              DependencyCheck.this.onIgnore();
            }

            @Override
            public void onConfirm(String packageName) {
              if (awaitingInstall) {
                awaitingInstall = false;
                onCheckFailed();
              }
            }
          });
    } else {
      ConciergeSupport.showUpdateDialog(context, packageName, label, this);
    }
  }

  /**
   * The first call builds the set and throws IllegalArgumentException for a spec with fewer than
   * two parts; callers must ensure softDependencySpecs is non-null.
   */
  private boolean isSoftDependency(String spec) {
    if (softDependencies == null) {
      softDependencies = new HashSet<>();

      for (final String s : softDependencySpecs) {
        String[] parts = s.split("\\:");
        if (parts.length < 2) {
          throw new IllegalArgumentException("Invalid soft dependency string found. Must be specified as group:name.");
        }
        // Extra parts are dropped, e.g. "com.x:lib:1.2" is stored as "com.x:lib".
        final String candidate = parts[0] + ':' + parts[1];
        softDependencies.add(candidate);
      }
    }
    return softDependencies.contains(spec);
  }
}
