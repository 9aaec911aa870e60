/*
 * Holds values both sides of the client–platform channel must agree on: a Parcelable license query
 * result and index-aligned tables of permissions, rationale message string ids and rationale
 * icons. Each permission table has message and icon tables of the same length, so entry i of
 * ALL_PERMISSIONS is explained by entry i of ALL_PERMISSION_MESSAGES and drawn with entry i of
 * ALL_CATEGORIES.
 */
package com.garrobex.concierge;

import android.Manifest;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrobex.runtimepermissions.LearnMoreActivity.RationaleIcon;

/**
 * Communication contract that is shared between the API Concierge client SDK library and the API
 * Concierge platform.
 *
 * @hide
 */
public final class ConciergeContract {

  /**
   * License query result passed as a Parcelable between API Concierge client SDK and platform
   * APKs.
   *
   * @hide
   */
  public static final class ConciergeLicenseQueryResult implements Parcelable {

    public static final Creator<ConciergeLicenseQueryResult> CREATOR =
        new Creator<ConciergeLicenseQueryResult>() {
          @Override
          public ConciergeLicenseQueryResult[] newArray(int size) {
            return new ConciergeLicenseQueryResult[size];
          }

          @Override
          public ConciergeLicenseQueryResult createFromParcel(Parcel source) {
            return new ConciergeLicenseQueryResult(source);
          }
        };

    public String licenseKey;
    public LicenseState licenseState;
    public int seats;
    public boolean valid;
    public int trialDaysLeft;

    public ConciergeLicenseQueryResult() {
    }

    public static ConciergeLicenseQueryResult fromBundle(Bundle bundle) {
      // Looks the result up under a fixed extra key; Bundle.getParcelable returns null when the
      // key is absent.
      return bundle.getParcelable("com.garrobex.extra.EXTRA_RESULT");
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      // Field order here must match the Parcel constructor exactly, since Parcel values are read
      // back by position.
      dest.writeString(licenseKey);
      // The enum travels as its name and valueOf turns it back; LicenseState has no toString
      // override, so toString yields the name, and licenseState must be non-null when writing.
      dest.writeString(licenseState.toString());
      dest.writeInt(seats);
      // The boolean is encoded as 1 or 0; reading treats any nonzero int as true.
      dest.writeInt(valid ? 1 : 0);
      dest.writeInt(trialDaysLeft);
    }

    private ConciergeLicenseQueryResult(Parcel in) {
      this.licenseKey = in.readString();
      this.licenseState = LicenseState.valueOf(in.readString());
      this.seats = in.readInt();
      this.valid = in.readInt() != 0;
      this.trialDaysLeft = in.readInt();
    }

    @Override
    public int describeContents() {
      return 0;
    }
  }

  /**
   * Eleven entries; reordering or inserting here needs the same change in ALL_PERMISSION_MESSAGES
   * and ALL_CATEGORIES.
   */
  public static final String[] ALL_PERMISSIONS =
      new String[]{
        Manifest.permission.READ_CALENDAR,
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.WRITE_CONTACTS,
        Manifest.permission.GET_ACCOUNTS,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.CALL_PHONE,
        Manifest.permission.READ_CALL_LOG,
        Manifest.permission.WRITE_CALL_LOG,
        Manifest.permission.READ_SMS,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
      };

  public static final String[] PHONE_PERMISSIONS =
      new String[]{Manifest.permission.READ_PHONE_STATE};

  public static final String[] LOCATION_PERMISSIONS =
      new String[]{
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION
      };

  /**
   * Index-aligned with ALL_PERMISSIONS, e.g. index 3 (GET_ACCOUNTS) maps to the contacts message
   * and index 4 (READ_PHONE_STATE) to the phone message.
   */
  public static final int[] ALL_PERMISSION_MESSAGES =
      new int[]{
        Resources2.Strings.apiconcierge_needs_calendar,
        Resources2.Strings.apiconcierge_needs_contacts,
        Resources2.Strings.apiconcierge_needs_contacts,
        Resources2.Strings.apiconcierge_needs_contacts,
        Resources2.Strings.apiconcierge_needs_phone,
        Resources2.Strings.apiconcierge_needs_phone,
        Resources2.Strings.apiconcierge_needs_phone,
        Resources2.Strings.apiconcierge_needs_phone,
        Resources2.Strings.apiconcierge_needs_sms,
        Resources2.Strings.apiconcierge_needs_storage,
        Resources2.Strings.apiconcierge_needs_storage
      };

  /**
   * Single entry paired with PHONE_PERMISSIONS.
   */
  public static final int[] PHONE_CCL_MESSAGE =
      new int[]{Resources2.Strings.apiconcierge_needs_phone_ccl};

  /**
   * Coarse then fine, in the same order as LOCATION_PERMISSIONS.
   */
  public static final int[] LOCATION_MESSAGES =
      new int[]{
        Resources2.Strings.apiconcierge_needs_coarse_location,
        Resources2.Strings.apiconcierge_needs_fine_location
      };

  public static final RationaleIcon[] ALL_CATEGORIES =
      new RationaleIcon[]{
        RationaleIcon.CALENDAR,
        RationaleIcon.CONTACTS,
        RationaleIcon.CONTACTS,
        RationaleIcon.CONTACTS,
        RationaleIcon.PHONE,
        RationaleIcon.PHONE,
        RationaleIcon.PHONE,
        RationaleIcon.PHONE,
        RationaleIcon.SMS,
        RationaleIcon.STORAGE,
        RationaleIcon.STORAGE
      };

  public static final RationaleIcon[] PHONE_CATEGORIES =
      new RationaleIcon[]{RationaleIcon.PHONE};

  /**
   * Two entries so each location permission has its own icon slot.
   */
  public static final RationaleIcon[] LOCATION_CATEGORIES =
      new RationaleIcon[]{RationaleIcon.LOCATION, RationaleIcon.LOCATION};
}
