package com.garrobex.concierge.modules;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import com.garrobex.concierge.ArtifactCoordinate;
import com.garrobex.concierge.DependencyReport.ModuleRequirement;
import com.garrobex.concierge.Resources2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class provides a registry for module information that needs
 * to be shared across the entire process.
 *
 */
public final class ModuleRegistry {

  /*
   * Concierge content provider URI.
   */
  static final Uri MODULES_URI = Uri.parse("content://com.garrobex.concierge.service/modules");

  /**
   * Provides the list of registered infrastructures.
   */
  public final Set<ModuleRequirement> infrastructures = new HashSet<ModuleRequirement>(3);
  /**
   * Provides the index containing module coordinates per each infrastructure.
   */
  public final Map<String, Pair<ArtifactCoordinate, ModuleRequirement>> moduleIndex = new HashMap<String, Pair<ArtifactCoordinate, ModuleRequirement>>(50);
  /**
   * Provides the common infrastructure.
   */
  public ModuleRequirement commonInfrastructure;
  /*
   * Provides the creation date of the module metadata.
   */
  public String createdDate;
  /*
   * The application context.
   */
  public Context context;

  /**
   * Loads the module list from the Concierge Service module content provider.
   *
   * @param context The application context.
   */
  public void load(Context context) {
    // Fails fast. The message names the argument applicationContext.
    if (context == null) throw new IllegalArgumentException("Argument 'applicationContext' cannot be null");
    this.context = context;

    Bundle moduleList = null;
    try {
      // ContentResolver.call throws IllegalArgumentException when no provider serves the URI. That
      // case falls through to the legacy lookup below.
      moduleList =
          context.getContentResolver().call(MODULES_URI, "getModuleList", null, null);
    } catch (IllegalArgumentException ex) {
      moduleList = null;
      Log.e("ModuleList", "Content resolver not found.");
    }

    /*
     * If primary option of reading the module list didn't work,
     * check the legacy location for API list to be able to detect
     * deprecated Concierge 1.0.0 service by 1.0.1 android-libs.
     */
    if (moduleList == null) {
      try {
	// The legacy result is used only to log an incompatibility. It is never read, and the method
	// returns right after either way, leaving the registry empty.
	moduleList =
	    context.getContentResolver().call(MODULES_URI, "getApiList", null, null);
	if (moduleList != null) {
	  // report interop issue:
	  Log.e("ModuleList", "apiConcierge 1.0.1+ not compatible with Concierge service 1.0.0.");
	}
      } catch (IllegalArgumentException ex) {
	// Ignore error, missing API direct dependency.
	Log.e("ModuleList", "Unexpected IllegalArgumentException.");
      }
      return;
    }

    this.createdDate = moduleList.getString("createdDate");
    String common = moduleList.getString("commonInfrastructure");
    // Without a common infrastructure id nothing else is loaded, although createdDate may already
    // be set.
    if (common == null) {
      // malformed module list.
      return;
    }

    // common and general infrastructures:
    commonInfrastructure = readInfrastructure(moduleList, common);
    this.infrastructures.add(commonInfrastructure);

    List<String> otherInfras = moduleList.getStringArrayList("otherInfrastructures");
    if(otherInfras != null) {
      for (String infraId : otherInfras) {
        this.infrastructures.add(readInfrastructure(moduleList, infraId));
      }
    }
  }

  private ModuleRequirement readInfrastructure(Bundle moduleList, String infraId) {
    // Bundle keys are the infrastructure id plus a suffix, for example "<id>.package" and
    // "<id>.modules".
    String gpPackage = moduleList.getString(infraId + ".package");
    String publicName = moduleList.getString(infraId + ".public-name");
    // This exact display name is swapped for the localized resource string. Any other name is kept
    // as given.
    if ("BlackBerry Services".equals(publicName)) {
      publicName = context.getResources().getString(Resources2.Strings.apiconcierge_blackberry_services_name);
    }
    ModuleRequirement infra = new ModuleRequirement(gpPackage, publicName, ArtifactCoordinate.parse(infraId));
    // do we have modules:
    List<String> modules = moduleList.getStringArrayList(infraId + ".modules");
    if (modules != null) {
      // yes, populate index:
      for (String coordId : modules) {
        infra.artifacts.add(ArtifactCoordinate.parse(coordId));
      }

      for (ArtifactCoordinate coord : infra.artifacts) {
        // The key joins group and artifact with no separator: group "a.b" and artifact "c" give
        // "a.bc". The index is shared across infrastructures, so the last one read wins for a
        // duplicate key.
        String lookupKey = coord.getGroupId()+coord.getArtifactId();
        moduleIndex.put(lookupKey, new Pair<ArtifactCoordinate, ModuleRequirement>(coord, infra));
      }
    }
    return infra;
  }
}
