package com.garrobex.concierge;

/**
 * A callback containing the result of an asynchronous operation.
 *
 * @hide
 */
public interface ResultCallback {

  /**
   * Called once the asynchronous operation is complete.
   *
   * @param result the result of the operation
   */
  void onResult(String result);
}
