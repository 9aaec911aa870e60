package com.garrobex.runtimepermissions;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A class that represents a permission request.
 * Permission {@link Builder} must be used to customize a permission
 * request.
 */
public class PermissionRequest implements Parcelable
{
    /**
     * The pending intent, intent and request code are parcelled, so they survive when a request is
     * passed between components.
     */
    private final PendingIntent pendingIntent;
    private final Intent intent;
    private final int requestCode;
    
    /**
     * Builder class that allows to customize the permission request
     */
    public static class Builder
    {
        private Context context = null;
        private boolean showRationale = false;
        private String rationale = "";
        private List<Permission> permissions = null;
        private PermissionListener listener = null;
        private PendingIntent pendingIntent = null;
        private Intent intent = null;
        private int requestCode = 0;
        private int messageRes = 0;
        private int layoutRes = 0;
        private boolean dismissOnTouch = false;
        private boolean enabled = false;
        private boolean showSettingsButton = true;
        
        /**
         * Builder constructor that takes a {@link Context}, a list
         * of {@link Permission}s and a {@link PermissionListener}.
         * 
         * @param context The context of the request.
         * @param permissions A list of permissions to request.
         * @param listener The listener for permission request responses.
         */
        public Builder(
            Context context, List<Permission> permissions, PermissionListener listener)
        {
            // Context and listener must be non-null. A null permissions list fails later, with a
            // NullPointerException, when it is copied.
            if (context == null)
                throw new IllegalArgumentException("Expect non-null context");
            if (listener == null)
                throw new IllegalArgumentException("Expect a valid listener");
            
            this.context = context;
            this.listener = listener;
            showRationale = false;
            enabled = false;
            rationale = "";
            // Copies the list, so later changes to the caller's list do not change this request.
            this.permissions = new ArrayList<>(permissions);
            requestCode = 0;
            layoutRes = 0;
            messageRes = 0;
        }
        
        /**
         * Build from a PermissionRequest
         * @param request The permission request to use
         */
        public Builder(PermissionRequest request)
        {
            // Copies the settings of an existing request. The permissions list is the same
            // instance, not a copy, so both requests see the same Permission objects. Enabled,
            // intent and showSettingsButton keep their defaults here and are not taken from the
            // request.
            this.context = request.context;
            this.listener = request.listener;
            this.showRationale = request.showRationale;
            this.rationale = request.rationale;
            this.permissions = request.permissions;
            this.pendingIntent = request.pendingIntent;
            this.requestCode = request.requestCode;
            this.messageRes = request.messageRes;
            this.layoutRes = request.layoutRes;
            this.dismissOnTouch = request.dismissOnTouch;
        }
        
        /**
         * Sets custom application context.
         * 
         * @param context Context of the request.
         * 
         * @return This {@link Builder}.
         */
        Builder setContext(Context context)
        {
            this.context = context;
            return this;
        }
        
        /**
         * Sets permission request listener
         * @param listener Permission listener
         */
        Builder setListener(PermissionListener listener)
        {
            this.listener = listener;
            return this;
        }
        
        /**
         * Sets whether a rationale should be shown for the
         * {@link Permission}s in the request list.
         * 
         * @param show boolean flag whether to show a rationale.
         * 
         * @return This {@link Builder}.
         */
        public Builder setShowRationale(boolean show)
        {
            this.showRationale = show;
            return this;
        }
        
        /**
         * Sets whether the rationale callout is dismissed when
         * the user touches it.
         * 
         * Default value is false.
         * 
         * @param dismissOnTouch Set to true to make callout to
         * dismiss when user touches it.
         * 
         * @return This {@link Builder}.
         */
        public Builder setDismissOnTouch(boolean dismissOnTouch)
        {
            this.dismissOnTouch = dismissOnTouch;
            return this;
        }
        
        /**
         * Sets a {@link PendingIntent} for the request.
         * 
         * @param pendingIntent The pending intent.
         * 
         * @return This {@link Builder}.
         */
        public Builder setPendingIntent(PendingIntent pendingIntent)
        {
            this.pendingIntent = pendingIntent;
            return this;
        }
        
        /**
         * Builds a {@link PermissionRequest} object.
         * 
         * @return Built {@link PermissionRequest} object.
         */
        public PermissionRequest build()
        {
            // The request reads the builder's fields directly, so later calls on this builder do
            // not affect a request that was already built.
            return new PermissionRequest(this);
        }
    }
    
    private final String rationale;
    private final boolean showRationale;
    private final boolean dismissOnTouch;
    private final List<Permission> permissions;
    private final int messageRes;
    private final int layoutRes;
    /**
     * Context and listener are never written to the parcel, so a request recreated from a parcel
     * has both set to null.
     */
    private Context context = null;
    private PermissionListener listener = null;
    private final boolean enabled;
    private final boolean showSettingsButton;
    
    /**
     * Private constructor that takes a permission {@link Builder}
     * 
     * @param builder {@link Builder} holding the request settings.
     */
    private PermissionRequest(Builder builder)
    {
        this.rationale = builder.rationale;
        this.context = builder.context;
        this.showRationale = builder.showRationale;
        this.enabled = builder.enabled;
        // Stores the builder's list without copying it.
        this.permissions = builder.permissions;
        this.listener = builder.listener;
        this.pendingIntent = builder.pendingIntent;
        this.intent = builder.intent;
        this.requestCode = builder.requestCode;
        this.messageRes = builder.messageRes;
        this.layoutRes = builder.layoutRes;
        this.showSettingsButton = builder.showSettingsButton;
        this.dismissOnTouch = builder.dismissOnTouch;
    }
    
    Context getContext()
    {
        return context;
    }
    
    public boolean isShowRationale()
    {
        return showRationale;
    }
    
    /**
     * Returns a list of permissions that this request object holds.
     */
    public List<Permission> getPermissions()
    {
        return permissions;
    }
    
    public PermissionListener getListener()
    {
        return listener;
    }
    
    public PendingIntent getPendingIntent()
    {
        return pendingIntent;
    }
    
    public Intent getIntent()
    {
        return intent;
    }
    
    public int getRequestCode()
    {
        return requestCode;
    }
    
    public int getMessageRes()
    {
        return messageRes;
    }
    
    public int getLayoutRes()
    {
        return layoutRes;
    }
    
    public boolean isDismissOnTouch()
    {
        return dismissOnTouch;
    }
    
    boolean isEnabled()
    {
        return enabled;
    }
    
    public boolean isShowSettingsButton()
    {
        return showSettingsButton;
    }
    
    @Override
    public int describeContents()
    {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        // The write order must match the read order in PermissionRequest(Parcel) exactly. Adding,
        // removing or reordering a field means changing both places. Booleans are written as int
        // 1/0, except enabled, which is written as a byte.
        parcel.writeInt(showRationale? 1 : 0);
        parcel.writeString(rationale);
        parcel.writeParcelable(pendingIntent, 0);
        parcel.writeParcelable(intent, 0);
        parcel.writeTypedList(permissions);
        parcel.writeInt(requestCode);
        parcel.writeInt(messageRes);
        parcel.writeInt(layoutRes);
        parcel.writeInt(showSettingsButton? 1 : 0);
        parcel.writeInt(dismissOnTouch? 1 : 0);
        parcel.writeByte((byte) (enabled ? 1 : 0));
    }
    
    public static final Creator<PermissionRequest> CREATOR
        = new Creator<PermissionRequest>() {
        public PermissionRequest createFromParcel(Parcel in) {
            return new PermissionRequest(in);
        }
        
        public PermissionRequest[] newArray(int size) {
            return new PermissionRequest[size];
        }
    };
    
    private PermissionRequest(Parcel parcel)
    {
        // Only the value 1 reads as true. Any other int reads as false.
        showRationale = parcel.readInt() == 1;
        rationale = parcel.readString();
        pendingIntent = (PendingIntent) parcel.readParcelable(PermissionRequest.class.getClassLoader());
        intent = (Intent) parcel.readParcelable(PermissionRequest.class.getClassLoader());
        // The list is always created here, so an unparcelled request never has a null permissions
        // list.
        permissions = new ArrayList<>();
        parcel.readTypedList(permissions, Permission.CREATOR);
        requestCode = parcel.readInt();
        messageRes = parcel.readInt();
        layoutRes = parcel.readInt();
        showSettingsButton = parcel.readInt() == 1;
        dismissOnTouch = parcel.readInt() == 1;
        // Enabled is the last value in the parcel. If reading it throws, enabled becomes false and
        // the request is still created.
        boolean on;
        try {
            on = parcel.readByte() != 0;
        } catch (Exception e) {
            on = false;
        }
        enabled = on;
    }
}
