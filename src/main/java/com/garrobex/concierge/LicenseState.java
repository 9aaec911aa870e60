/*
 * Lists license states, each tied to a fixed int code from 0 to 3.
 */
package com.garrobex.concierge;

/**
 *
 * This enumeration contains the Concierge license state.
 *
 * @hide
 */
public enum LicenseState {
  INIT(0),
  TRIAL(1),
  PAID(2),
  NOT_PAID(3);

  private int value;

  LicenseState(int value) {
    this.value = value;
  }
}
