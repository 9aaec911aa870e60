package com.garrobex.runtimepermissions;

/**
 * Interface definition for callbacks of a {@link PermissionRequest}.
 */
public interface PermissionListener
{
    /**
     * Called when a set of permissions in the request are denied
     * by the user.
     * 
     * @param request Permission request that defines which 
     * permissions were denied.
     * 
     * @param deniedPermissions An array {@link Permission} objects
     * that were denied.
     */
    void onPermissionsDenied(
        PermissionRequest request, Permission[] deniedPermissions);
    
    /**
     * Called when a set of permissions in the request are
     * granted by the user.
     * 
     * @param request Permission request that defines which
     * permissions were granted.
     * 
     * @param permissions An array {@link Permission} objects
     * that were granted.
     */
    void onPermissionsGranted(
            PermissionRequest request, Permission[] permissions);
    
    /**
     * Called when a permission request was dismissed.
     * 
     * @param request Permission request that was dismissed.
     */
    void onRequestDismissed(PermissionRequest request);
}
