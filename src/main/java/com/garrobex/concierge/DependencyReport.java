/*
 * Carries the outcome of a dependency check: an overall satisfied flag plus one ModuleRequirement
 * per package, each listing the artifacts that package provides and its install, freshness and
 * required state. Fields are package-private, so the report is filled in from within the package
 * and read through the public getters.
 */
package com.garrobex.concierge;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Report of API Concierge checks for dependencies for a package.
 *
 */
public final class DependencyReport {

  boolean satisfied;
  /**
   * Keyed by package name; LinkedHashMap keeps the order modules were added, which getModules
   * exposes.
   */
  final LinkedHashMap<String, ModuleRequirement> modulesByPackage = new LinkedHashMap<>(0);

  /**
   * This class represents the check result for a module.
   *
   */
  public static final class ModuleRequirement {

    /**
     * Defaults to true; a false value makes DependencyCheck show the services prompt and stop
     * walking modules.
     */
    boolean required = true;
    String label;
    String packageName;
    int versionCode;
    /**
     * Int flags read as booleans: any nonzero installed counts as installed, and only outdated ==
     * 0 counts as up to date.
     */
    int installed;
    int outdated;
    /**
     * getArtifacts hands out a read-only view backed by this set, so later additions show through
     * it.
     */
    public final Set<ArtifactCoordinate> artifacts = new HashSet<>();
    ArtifactCoordinate primaryArtifact;

    public ModuleRequirement(String packageName, String label, ArtifactCoordinate primaryArtifact) {
      this.packageName = packageName;
      this.label = label;
      this.primaryArtifact = primaryArtifact;
    }

    /**
     * Returns the package name of the module.
     *
     * @return the package name
     */
    public String getPackageName() {
      return packageName;
    }

    /**
     * Returns whether the module apk is installed on the device.
     *
     * @return true if the module is installed
     */
    public boolean isInstalled() {
      return installed != 0;
    }

    /**
     * Returns whether the installed APK is up to date or not.
     *
     * @return true if the installed module is up to date
     */
    public boolean isUpToDate() {
      return outdated == 0;
    }

    /**
     * Returns whether the module apk is necessary or not.
     *
     * @return true if the module is required
     */
    public boolean isRequired() {
      return required;
    }

    /**
     * Returns the artifacts provided by this module.
     *
     * @return artifacts provided by the module.
     */
    public Set<ArtifactCoordinate> getArtifacts() {
      return Collections.unmodifiableSet(artifacts);
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder(packageName);
      sb.append("\n");
      for (final ArtifactCoordinate a : artifacts) {
        sb.append("   \u2022 ");
        sb.append(a);
        sb.append("\n");
      }
      return sb.toString();
    }
  }

  DependencyReport(boolean status) {
    this.satisfied = status;
  }

  /**
   * Returns whether the application has all its dependencies satisfied.
   *
   * @return true if the application's dependencies are satisfied
   */
  public boolean isSatisfied() {
    return satisfied;
  }

  /**
   * Returns all modules this application needs or has, in insertion order.
   *
   * @return a set of module requirements.
   */
  public LinkedHashSet<ModuleRequirement> getModules() {
    // Returns a fresh copy, so callers may modify it without touching the report.
    return new LinkedHashSet<>(modulesByPackage.values());
  }
}
