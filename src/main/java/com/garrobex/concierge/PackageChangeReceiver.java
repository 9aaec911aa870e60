/*
 * Filters package broadcasts down to one package name and fans matching ones out to registered
 * listeners. onReceive takes the scheme-specific part of the Intent's data URI, which for package:
 * URIs is the package name, and calls each listener in registration order on a match.
 */
package com.garrobex.concierge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.util.Preconditions;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * The PackageChangeReceiver broadcast receiver receives intents about a package change.
 *
 *
 * @hide
 */
public class PackageChangeReceiver extends BroadcastReceiver {

  private final String packageName;
  private List<PackageChangeListener> listeners = new ArrayList<PackageChangeListener>();

  public PackageChangeReceiver(String packageName) {
    // A null or empty name fails the precondition with IllegalArgumentException.
    Preconditions.checkArgument(!TextUtils.isEmpty(packageName));
    this.packageName = packageName;
  }

  public void addListener(PackageChangeListener listener) {
    // Duplicates by equals are ignored, so a listener is notified once per broadcast.
    if (!this.listeners.contains(listener))
      this.listeners.add(listener);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    Uri data = intent.getData();
    if (data != null) {
      String packageName = data.getEncodedSchemeSpecificPart();
      if (TextUtils.equals(this.packageName, packageName)) {
        for (PackageChangeListener listener : this.listeners) {
          listener.onPackageChanged(packageName);
        }
      }
    }
  }

  public interface PackageChangeListener {
    void onPackageChanged(String packageName);
  }
}
