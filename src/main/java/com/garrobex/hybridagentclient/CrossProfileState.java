/*
 * A plain enum of four constants with no fields or methods, so each state is just its identity and
 * name.
 */
package com.garrobex.hybridagentclient;

/**
 * The state of calls across profiles, as the hybrid agent reports it. Enums are Serializable, so
 * the state travels as a Serializable in a Bundle.
 */
public enum CrossProfileState {
  UNKNOWN,
  ENABLED,
  DISABLED,
  /**
   * Disabled for now; the state is asked for again after a while.
   */
  DISABLED_RECHECK
}
