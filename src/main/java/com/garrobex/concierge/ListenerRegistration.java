/*
 * Holds a PermissionResultListener together with a required flag, both fixed by the constructor
 * and only read afterwards.
 */
package com.garrobex.concierge;

class ListenerRegistration {

  private PermissionResultListener listener;
  private boolean required;

  public ListenerRegistration(PermissionResultListener listener, boolean required) {
    this.listener = listener;
    this.required = required;
  }

  public PermissionResultListener getListener() {
    return listener;
  }

  public boolean isRequired() {
    return required;
  }
}
