package com.garrobex.privacyfilter;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;

import com.garrobex.Utilities;

/**
 * TileService exists only from API 24.
 */
@TargetApi(24)
public class PFTileService extends TileService {

  public static final String TAG = "PFTileService";

  @Override
  public void onTileAdded() {
    Log.d(TAG, "onTileAdded");
    PrivacyIntents.sendQuickSettingTile(this, true);
  }

  @Override
  public void onTileRemoved() {
    Log.d(TAG, "onTileRemoved");
    // This runs before the tile-off request reaches the service. It relaunches ToggleActivity with
    // the "close" extra.
    closeToggleActivity();
    PrivacyIntents.sendQuickSettingTile(this, false);
  }

  @Override
  public void onStartListening() {
    syncTileState();
  }

  @Override
  public void onStopListening() {
  }

  @Override
  public void onClick() {
    Log.d(TAG, "onClick");
    // Without draw-over-apps permission the filter cannot be toggled. Settings opens with
    // warn_permissions set, which makes the settings screen show the permission dialog.
    if (Utilities.canDrawOverlays(this)) {
      // The tile is set to the state the filter will have after the toggle, before ToggleActivity
      // runs.
      if (PrivacyService.isFilterOn()) {
        showShadeOffTile();
      } else {
        showShadeOnTile();
      }
      launchToggleActivity(false);
    } else {
      // Collapse the quick settings drop-down and open the settings page asking for the
      // draw-over-apps permission.
      startActivityAndCollapse(PrivacyIntents.createShadeSettingsIntent(this, true));
    }
  }

  /**
   * Sync the state of the tile with whether or not Shade is currently active.
   *
   * onStartListening is called by the system whenever the drop-down for Quick Settings
   * is displayed. This gives us an ideal time to display the last known state of the tile.
   * For the privacy filter case, this is simply whether or not the filter is currently active.
   */
  private void syncTileState() {
    // If permission is missing, the tile shows off whatever the filter state.
    if (Utilities.canDrawOverlays(this)) {
      if (PrivacyService.isFilterOn()) {
        showShadeOnTile();
      } else {
        showShadeOffTile();
      }
    } else {
      showDefaultOffTile();
    }
  }

  private void showShadeOffTile() {
    // When no tile is available, the update is skipped.
    Tile tile = getQsTile();
    if (tile != null) {
      tile.setIcon(Icon.createWithResource(this, R.drawable.ic_shade_off_24dp));
      tile.setState(Tile.STATE_INACTIVE);
      tile.updateTile();
    }
  }

  private void showShadeOnTile() {
    Tile tile = getQsTile();
    if (tile != null) {
      tile.setIcon(Icon.createWithResource(this, R.drawable.ic_shade_on_24dp));
      tile.setState(Tile.STATE_ACTIVE);
      tile.updateTile();
    }
  }

  /**
   * Setup the default tile state when Shade does not have draw-over-apps permission.
   */
  private void showDefaultOffTile() {
    // This looks the same as showShadeOffTile: off icon, inactive state.
    Tile tile = getQsTile();
    if (tile != null) {
      tile.setIcon(Icon.createWithResource(this, R.drawable.ic_shade_off_24dp));
      tile.setState(Tile.STATE_INACTIVE);
      tile.updateTile();
    }
  }

  /**
   * Launches the {@link ToggleActivity} so that it closes immediately.
   */
  private void closeToggleActivity() {
    launchToggleActivity(true);
  }

  /**
   * Launches the ToggleActivity and collapses the quick settings drop-down.
   *
   * @param closeActivity If true, the ToggleActivity will be immediately closed after launch
   */
  private void launchToggleActivity(boolean closeActivity) {
    Tile tile = getQsTile();
    // With no tile, nothing is launched, including the close request sent from onTileRemoved.
    if (tile != null) {
      Intent intent = new Intent(this, ToggleActivity.class);
      if (closeActivity) {
        intent.putExtra("close", true);
      }
      // NEW_TASK is needed because the launch comes from a service, not an activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivityAndCollapse(intent);
    }
  }
}
