package com.garrobex.runtimepermissions;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Permission class defines a permission request.
 * It contains basic attributes such as required permission name,
 * whether the permission is required, and so on.
 * See {@link Builder} on how to create a Permission object.
 */
public class Permission implements Parcelable
{
    /**
     * Status and requested are mutable state and are left out of equals and hashCode.
     */
    private final String name;
    private final boolean required;
    private final int flags;
    private boolean requested;
    private final String group;
    private PermissionStatus status;
    private final LearnMoreActivity.RationaleIcon learnMore;
    private boolean sticky;
    
    /**
     * Enumeration defines a permission status with the
     * following options
     *  {@link #Unknown} Initial status, no request was made
     *  {@link #Granted} Permission was granted by the user
     *  {@link #Denied} Permission was denied
     *  {@link #Blocked} Permission was blocked
     */
    enum PermissionStatus
    {
        Unknown,
        Granted,
        Denied,
        Blocked;
    };
    
    /**
     * Permission builder class
     */
    public static class Builder
    {
        private final String name;
        private boolean required;
        private boolean sticky;
        private int flags;
        private String group;
        private LearnMoreActivity.RationaleIcon learnMore;
        
        public Builder(String name)
        {
            // Name must be non-empty. Equals and hashCode call methods on it without a null check.
            if (name == null || name.isEmpty())
                throw new IllegalArgumentException("Invalid permission name");
            
            this.name = name;
        }
        
        public Builder setRequired(boolean required)
        {
            this.required = required;
            return this;
        }
        
        public Builder setSticky(boolean sticky)
        {
            this.sticky = sticky;
            return this;
        }
        
        public Permission build()
        {
            return new Permission(this);
        }
    }
    
    /**
     * Private constructor to create a {@link Permission} 
     * object from the {@link Builder}
     * 
     * @param builder Permission builder used to create this permission
     */
    private Permission(Builder builder)
    {
        this.name = builder.name;
        this.required = builder.required;
        this.flags = builder.flags;
        this.group = builder.group;
        this.learnMore = builder.learnMore;
        this.sticky = builder.sticky;
        // Every newly built permission starts as Unknown, never as Granted.
        setStatus(PermissionStatus.Unknown);
    }
    
    public String getName()
    {
        return name;
    }
    
    public boolean isRequired()
    {
        return required;
    }
    
    public int getFlags()
    {
        return flags;
    }
    
    public String getGroup()
    {
        return group;
    }
    
    /**
     * Returns a {@link LearnMoreActivity.RationaleIcon} attached to
     * the permission.
     * 
     * @return Rationale icon enum value, or null if not set.
     */
    public LearnMoreActivity.RationaleIcon getLearnMore()
    {
        return learnMore;
    }
    
    public boolean isGranted()
    {
        return getStatus() == PermissionStatus.Granted;
    }
    
    PermissionStatus getStatus()
    {
        return status;
    }
    
    void setStatus(PermissionStatus status)
    {
        this.status = status;
    }
    
    boolean isRequested()
    {
        return requested;
    }
    
    void setRequested(boolean requested)
    {
        this.requested = requested;
    }
    
    boolean isSticky()
    {
        return sticky;
    }
    
    /**
     * Permissions that differ only in status or requested compare equal.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        
        Permission that = (Permission) o;
        
        if (required != that.required) return false;
        if (flags != that.flags) return false;
        if (group == null && that.group != null) return false;
        if (group != null && !group.equals(that.group)) return false;
        if (learnMore != that.learnMore) return false;
        if (sticky != that.sticky) return false;
        return name.equals(that.name);
        // we don't compare status.
    }
    
    @Override
    public int hashCode()
    {
        // A null group or learnMore skips its step instead of adding 0. Equal objects still get
        // equal hashes.
        int result = name.hashCode();
        result = 31 * result + (required ? 1 : 0);
        result = 31 * result + flags;
        if (group != null)
            result = 31 * result + group.hashCode();
        if (learnMore != null)
            result = 31 * result + learnMore.hashCode();
        result = 31 * result + (sticky ? 1 : 0);
        return result;
    }
    
    @Override
    public int describeContents()
    {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        // The write order must match Permission(Parcel) exactly.
        parcel.writeString(name);
        parcel.writeByte((byte) (required ? 1 : 0));
        parcel.writeInt(flags);
        parcel.writeString(group);
        parcel.writeInt(status.ordinal());
        parcel.writeByte((byte) (requested ? 1 : 0));
        // The enum is written by its constant name. Renaming a constant makes valueOf throw
        // IllegalArgumentException when old data is read.
        parcel.writeString(learnMore != null ?
                learnMore.toString() :
                null);
        parcel.writeByte((byte) (sticky ? 1 : 0));
    }
    
    public static final Creator<Permission> CREATOR
            = new Creator<Permission>() {
        public Permission createFromParcel(Parcel in) {
            return new Permission(in);
        }
        
        public Permission[] newArray(int size) {
            return new Permission[size];
        }
    };
    
    private Permission(Parcel parcel) {
        this.name = parcel.readString();
        this.required = parcel.readByte() != 0;
        this.flags = parcel.readInt();
        this.group = parcel.readString();
        // An ordinal outside the enum range throws ArrayIndexOutOfBoundsException.
        this.status = PermissionStatus.values()[parcel.readInt()];
        this.requested = parcel.readByte() != 0;
        final String learnMoreString = parcel.readString();
        if (learnMoreString != null)
            this.learnMore = LearnMoreActivity.RationaleIcon.valueOf(learnMoreString);
        else
            this.learnMore = null;
        this.sticky = parcel.readByte() != 0;
    }
    
}
