/*
 * Keeps a connected flag that both explicit updates and the binder's death notification can
 * change, guarding every access with one lock because binderDied arrives on a binder thread.
 * updateBinder moves the death recipient from the previously watched binder to the new one, and a
 * later binderDied clears the flag until the next update.
 */
package com.garrobex.concierge;

import android.os.IBinder;

/**
 * Watches a service binder and clears the connected flag in case the binder process died.
 * This helps to account for the case when the binder connection dies before the local service
 * connection is terminated.
 *
 */
class BinderWatcher {

  private final Object lock = new Object();

  private IBinder binder;
  private boolean connected;
  private DeathRecipientImpl deathRecipient = new DeathRecipientImpl();

  /**
   * Overrides the connected state.
   *
   * @param connected the new connected state
   */
  void setConnected(boolean connected) {
    synchronized (lock) {
      this.connected = connected;
    }
  }

  /**
   * Sets a binder to watch.
   *
   * @param connected if the intended new connection state is true or false
   * @param newBinder binder to watch; if null the state becomes disconnected
   */
  void updateBinder(boolean connected, IBinder newBinder) {
    synchronized (lock) {
      // Connected only if requested and a binder is present; a null binder always ends up
      // disconnected.
      boolean stateConnected = connected && newBinder != null;
      try {
        if (stateConnected && newBinder != null) {
          // Passing the same binder again keeps its existing link instead of linking a second
          // time.
          if (binder != newBinder) {
            unlinkBinder(binder);
            newBinder.linkToDeath(deathRecipient, 0);
            binder = newBinder;
          }
        } else {
          unlinkBinder(binder);
          binder = null;
        }
      } catch (Exception e) {
        // Any failure, such as linkToDeath throwing for an already dead binder, leaves the state
        // disconnected.
        stateConnected = false;
      }

      this.connected = stateConnected;
    }
  }

  /**
   * Use this instead of checking connected directly.
   *
   * @return true if the client is connected
   */
  boolean isConnected() {
    synchronized (lock) {
      return connected;
    }
  }

  private void unlinkBinder(IBinder oldBinder) {
    if (oldBinder == null) {
      return;
    }

    try {
      oldBinder.unlinkToDeath(deathRecipient, 0);
    } catch (Exception e) {
      // silent catch
    }
  }

  /**
   * Contains the implementation of the DeathRecipient interface.
   */
  private class DeathRecipientImpl implements IBinder.DeathRecipient {
    @Override
    public void binderDied() {
      synchronized (lock) {
        connected = false;
      }
    }
  }
}
