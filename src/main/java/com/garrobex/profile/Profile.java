/*
 * Value type that identifies a device profile by its serial number alone. Equality and hashing
 * compare only that long, and the Parcelable methods write and read just that one long, so a
 * profile can travel in an Intent or Bundle and compare equal on arrival.
 */
package com.garrobex.profile;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents a profile. Individual profiles are identified
 * by a serial number.
 */
public final class Profile implements Parcelable {
    public long serialNumber = 0L;

    private Profile() {
    }

    private Profile(Parcel in) {
        // Reads the single long that writeToParcel wrote; the two must stay in the same order and
        // type.
        serialNumber = in.readLong();
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof Profile) {
            return ((Profile)other).serialNumber == serialNumber;
        }

        return false;
    }

    public static Profile ofSerialNumber(long serialNumber) {
        Profile retVal = new Profile();
        retVal.serialNumber = serialNumber;
        return retVal;
    }

    @Override
    public int hashCode() {
        // Hashes the same long that equals compares, so equal serials give equal hashes in
        // hash-based collections.
        return Long.valueOf(serialNumber).hashCode();
    }

    @Override
    public String toString() {
        return "SerialNumber: " + String.valueOf(serialNumber);
    }

    /*
       Get Parcelable working
     */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(serialNumber);
    }

    /**
     * Creates a Profile from a parcel
     */
    public static final Creator<Profile> CREATOR
            = new Creator<Profile>() {
        public Profile createFromParcel(Parcel in) {
            return new Profile(in);
        }

        public Profile[] newArray(int size) {
            return new Profile[size];
        }
    };
}
