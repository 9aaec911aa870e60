/*
 * Connects BaseToggleActivity to the privacy filter. The filter's state is read from
 * PrivacyService, start and stop requests go through PrivacyIntents tagged "icon", and
 * WhatsNewActivity is the screen shown while it still needs showing.
 */
package com.garrobex.privacyfilter;

import com.garrobex.BaseToggleActivity;

public class ToggleActivity extends BaseToggleActivity {

  @Override
  protected boolean isEnabled() {
    return PrivacyService.isFilterOn();
  }

  @Override
  protected void toggle() {
    PrivacyIntents.sendStartService(this, "icon");
  }

  @Override
  protected void applyCurrentState() {
    PrivacyIntents.sendStopService(this, "icon");
  }

  @Override
  protected boolean needsPermission() {
    return WhatsNewActivity.shouldShow(this);
  }

  @Override
  protected Class<?> getPermissionActivity() {
    return WhatsNewActivity.class;
  }

}
