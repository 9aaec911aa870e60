package com.garrobex.concierge;

/**
 * Listeners for receiving the Concierge permission result.
 */
public interface PermissionResultListener {

  /**
   * Called when a permission result is available.
   *
   * @param permissionResult The permission result
   */
  void onPermissionResult(PermissionResult permissionResult);
}
