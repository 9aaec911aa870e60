/*
 * Carries the single allGranted flag across processes by wrapping it in a Bundle under a fixed
 * key, both in writeToParcel and in the Parcel constructor, so the two must use the same key.
 */
package com.garrobex.concierge;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The result of an API Concierge permission request
 */
public final class PermissionResult implements android.os.Parcelable {

  /**
   * createFromParcel delegates to the Parcel constructor, which reads back the Bundle written by
   * writeToParcel.
   */
  public static final Parcelable.Creator CREATOR =
      new Parcelable.Creator<PermissionResult>() {
        @Override
        public PermissionResult[] newArray(int size) {
          return new PermissionResult[size];
        }

        @Override
        public PermissionResult createFromParcel(Parcel source) {
          return new PermissionResult(source);
        }
      };

  protected boolean allGranted;

  /**
   * Constructor of PermissionResult.
   */
  public PermissionResult(boolean allGranted) {
    this.allGranted = allGranted;
  }

  /**
   * @return if all required permissions requested are granted
   */
  public boolean isAllGranted() {
    return allGranted;
  }

  public PermissionResult(Parcel in) {
    Bundle bundle = in.readBundle(getClass().getClassLoader());
    // A Bundle missing the key yields false, so an incomplete result reads as not all granted.
    allGranted = bundle.getBoolean(
        "com.garrobex.concierge.BUNDLE_HAS_ALL_PERMISSIONS", false);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    Bundle bundle = new Bundle();
    bundle.putBoolean(
        "com.garrobex.concierge.BUNDLE_HAS_ALL_PERMISSIONS",
        allGranted);

    dest.writeBundle(bundle);
  }
}
