/*
 * Runs RDToggleActivity and RDTileService under Robolectric, with the redactor's tutorial marked
 * done by RedactorDriver. The first test checks that a plain toggle intent shows the dependency
 * dialog instead of starting a service, and that the same intent with a "close" extra sends a
 * "stop" task and finishes. The second test follows the tile's state and the activity each click
 * starts, first without and then with the overlay permission.
 */
package com.garrobex.redactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.service.quicksettings.Tile;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class RDToggleTest {

  private RedactorDriver redactor;
  private Application app;

  @Before
  public void setUp() throws Exception {
    redactor = new RedactorDriver(true);
    app = redactor.app;
  }

  @After
  public void tearDown() {
    redactor.close();
  }

  /**
   * Drains the main looper after setup, so anything the activity posts, such as its dialog or a
   * service start, has happened before the caller asserts.
   */
  private Activity toggle(Intent intent) {
    Activity activity = Robolectric.buildActivity(RDToggleActivity.class, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  @Test
  public void toggleRunsTheDependencyCheckAndCloseStopsTheRedactor() {
    toggle(RedactorIntents.createToggleIntent(app));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Install Garrobex Services", shadowOf(dialog).getTitle().toString());
    // No service has been started yet, so the next check reads the stop request itself.
    assertNull(shadowOf(app).getNextStartedService());

    // Removing the tile asks the toggle to close the redactor.
    Activity close = toggle(RedactorIntents.createToggleIntent(app).putExtra("close", true));
    assertEquals("stop", shadowOf(app).getNextStartedService().getStringExtra("task"));
    assertTrue(close.isFinishing());
  }

  @Test
  public void tileFollowsTheRedactorAndAsksForTheOverlayPermission() {
    // Without the overlay permission the tile stays inactive. A click opens settings with the
    // permission warning flag instead of going through the toggle.
    ShadowSettings.setCanDrawOverlays(false);
    RDTileService tile = Robolectric.setupService(RDTileService.class);
    tile.onStartListening();
    assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());

    tile.onClick();
    Intent settings = shadowOf(app).getNextStartedActivity();
    assertEquals(RedactorSettingsActivity.class.getName(), settings.getComponent().getClassName());
    assertTrue(settings.getBooleanExtra("warn_permissions", false));

    ShadowSettings.setCanDrawOverlays(true);
    // The redactor is started through the driver, not the toggle. The tile therefore only sees it
    // when it starts listening again.
    redactor.start();
    tile.onStartListening();
    assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());

    tile.onClick();
    // An active tile goes inactive as soon as it is clicked, and the toggle activity is what it
    // starts.
    assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
    Intent toggle = shadowOf(app).getNextStartedActivity();
    assertEquals(RDToggleActivity.class.getName(), toggle.getComponent().getClassName());
  }
}
