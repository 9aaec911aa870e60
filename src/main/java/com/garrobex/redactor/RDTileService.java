package com.garrobex.redactor;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;

import com.garrobex.Utilities;
import com.garrobex.privacyfilter.R;

/**
 * The system UI Quick Settings tile - an interactive button that controls the
 * {@link RedactorService} state.
 * <p>
 * The tile will by default show the status of the privacy shield (off or on)
 * and supports only one click action: to start or stop screen filtering.
 */
@TargetApi(24)
public class RDTileService extends TileService {
    /**
     * Adding the tile only logs; its look is set when listening starts.
     */
    @Override
    public void onTileAdded() {
        Log.d("PFTileService", "onTileAdded");

    }

    /**
     * Removal launches the toggle activity with the "close" extra instead of toggling the filter.
     */
    @Override
    public void onTileRemoved() {
        Log.d("PFTileService", "onTileRemoved");
        // The tile is being removed, ask the toggle activity to close
        launchToggleToClose();
    }

    @Override
    public void onStartListening() {
        // This runs each time the tile becomes visible, so the tile picks up filter or permission
        // changes made while it was hidden.
        refreshTile();
    }

    @Override
    public void onStopListening() {
    }

    /**
     * The tile is set to the state the tap is about to produce before the toggle activity does the
     * real work. Without the overlay permission the tap opens the settings instead and leaves the
     * tile unchanged.
     */
    @Override
    public void onClick() {
        Log.d("PFTileService", "onClick");
        if (Utilities.canDrawOverlays(this)) {
            if (RedactorService.isFilterOn()) {
                // The filter is on, so the tap turns it off
                showTileInactive();
            } else {
                // The filter is off, so the tap turns it on
                showTileActive();
            }
            // Passing false means no "close" extra, so this launch toggles.
            launchToggleActivity(false);
        } else {
            // No permissions - launch the Settings Activity to let user give the permission
            startActivityAndCollapse(RedactorIntents.createSettingsIntent(this, true));
        }
    }

    private void refreshTile() {
        if (Utilities.canDrawOverlays(this)) {
            if (RedactorService.isFilterOn()) {
                // All is ok and the filter is running, show the tile as being on
                showTileActive();
            } else {
                // All is ok and the filter is not running, show the tile as being off
                showTileInactive();
            }
        } else {
            // No permissions - show the tile as being off
            showTilePermissionNeeded();
        }
    }

    private void showTileInactive() {
        Tile tile = getQsTile();
        // getQsTile can return null, and then the update is skipped. The same guard is in every
        // show method.
        if (tile != null) {
            tile.setIcon(Icon.createWithResource(this, R.drawable.ic_redactor_off_24dp));
            tile.setState(Tile.STATE_INACTIVE);
            tile.updateTile();
        }
    }

    private void showTileActive() {
        Tile tile = getQsTile();
        if (tile != null) {
            tile.setIcon(Icon.createWithResource(this, R.drawable.ic_redactor_on_24dp));
            tile.setState(Tile.STATE_ACTIVE);
            tile.updateTile();
        }
    }

    private void showTilePermissionNeeded() {
        Tile tile = getQsTile();
        if (tile != null) {
            tile.setIcon(Icon.createWithResource(this, R.drawable.ic_redactor_off_24dp));
            tile.setState(Tile.STATE_INACTIVE);
            tile.updateTile();
        }
    }

    private void launchToggleToClose() {
        launchToggleActivity(true);
    }

    private void launchToggleActivity(boolean closeFirst) {
        // Nothing is launched while no tile is available.
        if (getQsTile() != null) {
            Intent intent = new Intent(this, RDToggleActivity.class);
            if (closeFirst) intent.putExtra("close", true);
            // A service has no task of its own, so the activity has to start in a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityAndCollapse(intent);
        }
    }
}
