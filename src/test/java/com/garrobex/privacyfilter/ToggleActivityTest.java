/*
 * Checks the shade's launcher toggle and its quick-settings tile. The plain launcher intent runs
 * the dependency check, whose install dialog opens the store link and closes the activity. With
 * the "close" extra, the activity skips the check and only sends a service request. The tile reads
 * the shade state and the overlay permission: without the permission it opens the settings screen,
 * and with it the tile flips state and starts `ToggleActivity`. Adding and removing the tile
 * reports the change to the service as a "quick_setting" request.
 */
package com.garrobex.privacyfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.quicksettings.Tile;

import com.garrobex.concierge.HostApp;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class ToggleActivityTest {

  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() throws Exception {
    // Resets `HostApp` so the dependency check starts from the same state in every test.
    HostApp.reset();
  }

  @Test
  public void launcherRunsTheDependencyCheckWhoseInstallDialogOpensTheStore() {
    ToggleActivity toggle = Robolectric.buildActivity(ToggleActivity.class, new Intent(app, ToggleActivity.class)).setup().get();

    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Install Garrobex Services", shadowOf(dialog).getTitle().toString());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Advances the main looper clock by 250 ms so that work posted with a delay after the tap
    // runs.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));

    assertEquals("market://details?id=com.garrobex.infrastructure", shadowOf(app).getNextStartedActivity().getDataString());
    assertTrue(toggle.isFinishing());
    // The check has not passed, so no start request has been sent yet.
    assertNull(shadowOf(app).getNextStartedService());

    // Behind the check, with no What's New due, the toggle starts the shade.
    toggle.toggle();
    Intent start = shadowOf(app).getNextStartedService();
    assertEquals("start", start.getStringExtra("task"));
    assertEquals("icon", start.getStringExtra("type"));
  }

  @Test
  public void closeExtraOnlyReappliesTheStateAndCloses() {
    // With "close", no dependency dialog appears. The only effect is a stop request to
    // `PrivacyService`, followed by finishing.
    ToggleActivity toggle = Robolectric.buildActivity(ToggleActivity.class,
        new Intent(app, ToggleActivity.class).putExtra("close", true)).setup().get();

    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    Intent request = shadowOf(app).getNextStartedService();
    assertEquals(PrivacyService.class.getName(), request.getComponent().getClassName());
    assertEquals("stop", request.getStringExtra("task"));
    assertTrue(toggle.isFinishing());
  }

  @Test
  public void tileFollowsTheShadeAndPermissionAndTogglesThroughToggleActivity() {
    // The shade is not running and there is no overlay permission, so listening shows the tile as
    // inactive.
    PFTileService tile = Robolectric.buildService(PFTileService.class).create().get();
    tile.onStartListening();
    assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
    // Without the permission, a click opens the shade settings with `warn_permissions` set and
    // does not toggle.
    tile.onClick();
    Intent settings = shadowOf(app).getNextStartedActivity();
    assertEquals(ShadeSettingsActivity.class.getName(), settings.getComponent().getClassName());
    assertTrue(settings.getBooleanExtra("warn_permissions", false));

    ShadowSettings.setCanDrawOverlays(true);
    // With the permission, the tile shows active with the on icon at once, then starts
    // `ToggleActivity` without the "close" extra.
    tile.onClick();
    assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
    assertEquals(R.drawable.ic_shade_on_24dp, tile.getQsTile().getIcon().getResId());
    Intent toggle = shadowOf(app).getNextStartedActivity();
    assertEquals(ToggleActivity.class.getName(), toggle.getComponent().getClassName());
    assertFalse(toggle.hasExtra("close"));

    PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("pref_tutorial_state", 99).commit();
    // Starts the shade service with an "icon" start request, using flags 0 and start id 1, so the
    // tile reads a running shade.
    ServiceController<PrivacyService> shade = Robolectric.buildService(PrivacyService.class,
        PrivacyIntents.createStartServiceIntent(app, "icon")).create().startCommand(0, 1);
    try {
      tile.onStartListening();
      assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
      tile.onClick();
      assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
      assertEquals(R.drawable.ic_shade_off_24dp, tile.getQsTile().getIcon().getResId());
    } finally {
      // Stops the shade even when an assertion fails, so no running shade is left for later tests.
      shade.withIntent(PrivacyIntents.createStopServiceIntent(app, "icon")).startCommand(0, 2);
    }
  }

  @Test
  public void addingAndRemovingTheTileReportItToTheService() {
    PFTileService tile = Robolectric.buildService(PFTileService.class).create().get();
    // Adding the tile sends the service `quick_setting_tile_on` set to true.
    tile.onTileAdded();
    assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("quick_setting_tile_on", false));

    // Removing the tile starts `ToggleActivity` with "close" and sends a "quick_setting" request
    // with the flag false. Activities and services are read from separate queues.
    tile.onTileRemoved();
    assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("close", false));
    Intent removed = shadowOf(app).getNextStartedService();
    assertEquals("quick_setting", removed.getStringExtra("task"));
    assertFalse(removed.getBooleanExtra("quick_setting_tile_on", true));
  }
}
