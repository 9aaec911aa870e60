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
import android.preference.PreferenceManager;
import android.service.quicksettings.Tile;

import com.garrobex.concierge.HostApp;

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
public class RDToggleTest {

  private Application app;

  @Before
  public void setUp() throws Exception {
    HostApp.reset();
    app = RuntimeEnvironment.getApplication();
  }

  private Activity toggle(Intent intent) {
    Activity activity = Robolectric.buildActivity(RDToggleActivity.class, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  @Test
  public void toggleRunsTheDependencyCheckAndStopsARunningRedactor() {
    toggle(RedactorIntents.createToggleIntent(app));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Install Garrobex Services", shadowOf(dialog).getTitle().toString());
    assertNull(shadowOf(app).getNextStartedService());

    // Removing the tile asks the toggle to close the redactor.
    Activity close = toggle(RedactorIntents.createToggleIntent(app).putExtra("close", true));
    assertEquals("stop", shadowOf(app).getNextStartedService().getStringExtra("task"));
    assertTrue(close.isFinishing());
  }

  @Test
  public void tileFollowsTheRedactorAndAsksForTheOverlayPermission() {
    RDTileService tile = Robolectric.setupService(RDTileService.class);
    tile.onStartListening();
    assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());

    tile.onClick();
    Intent settings = shadowOf(app).getNextStartedActivity();
    assertEquals(RedactorSettingsActivity.class.getName(), settings.getComponent().getClassName());
    assertTrue(settings.getBooleanExtra("warn_permissions", false));

    ShadowSettings.setCanDrawOverlays(true);
    PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("pref_redactor_tutorial_state",
        RedactorService.TutorialStage.TUTORIAL_COMPLETE_V1.ordinal()).commit();
    ServiceController<RedactorService> redactor = Robolectric.buildService(RedactorService.class,
        RedactorIntents.createStartServiceIntent(app)).create().startCommand(0, 1);
    try {
      tile.onStartListening();
      assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());

      tile.onClick();
      assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
      Intent toggle = shadowOf(app).getNextStartedActivity();
      assertEquals(RDToggleActivity.class.getName(), toggle.getComponent().getClassName());
    } finally {
      redactor.withIntent(RedactorIntents.createStopServiceIntent(app)).startCommand(0, 2);
    }
  }
}
