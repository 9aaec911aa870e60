/*
 * Robolectric tests of the persistent notification: a boot or package-replaced broadcast posts it,
 * its content follows pref_notification_default, a locale change only renames the channel, and a
 * running shade takes it down until stopped. setUp clears process-wide state so each test starts
 * from defaults. posted reads notification id 1, so the shade's own foreground notification under
 * id 3 does not count.
 */
package com.garrobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.garrobex.concierge.HostApp;
import com.garrobex.privacyfilter.PrivacyIntents;
import com.garrobex.privacyfilter.PrivacyService;
import com.garrobex.privacyfilter.R;
import com.garrobex.privacyfilter.ToggleActivity;
import com.garrobex.redactor.RDToggleActivity;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class PersistentNotificationTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager manager = app.getSystemService(NotificationManager.class);
  private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

  @Before
  public void setUp() throws Exception {
    HostApp.reset();
    // The builder is kept for the process; an earlier test's one belongs to another application.
    Field builder = PersistentNotification.class.getDeclaredField("builder");
    builder.setAccessible(true);
    builder.set(null, null);
  }

  /**
   * Returns null when nothing is posted under id 1.
   */
  private Notification posted() {
    return shadowOf(manager).getNotification(1);
  }

  /**
   * Names the component a PendingIntent would start, read from the saved intent of its shadow.
   */
  private static String target(PendingIntent intent) {
    return shadowOf(intent).getSavedIntent().getComponent().getClassName();
  }

  private void broadcast(String action) {
    app.sendBroadcast(new Intent(action));
    // Idling the main looper runs the receivers before the assertions.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void bootPostsItWithContentPerDefaultSettingUntilTheSettingIsOff() {
    broadcast(Intent.ACTION_BOOT_COMPLETED);

    Notification notification = posted();
    assertEquals("com.garrobex.toggle", manager.getNotificationChannel(notification.getChannelId()).getId());
    assertEquals(app.getString(R.string.notification_title_off_shade), notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(ToggleActivity.class.getName(), target(notification.contentIntent));
    assertEquals(ToggleActivity.class.getName(), target(notification.actions[0].actionIntent));
    assertEquals(RDToggleActivity.class.getName(), target(notification.actions[1].actionIntent));

    // A default of "1" switches the content to the Redactor; the package-replaced broadcast posts
    // it again.
    prefs.edit().putString("pref_notification_default", "1").commit();
    broadcast(Intent.ACTION_MY_PACKAGE_REPLACED);
    notification = posted();
    assertEquals(app.getString(R.string.notification_title_off_redactor), notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(RDToggleActivity.class.getName(), target(notification.contentIntent));

    // With the setting off, a refresh leaves nothing posted under id 1.
    prefs.edit().putBoolean("pref_privacy_filter_notification", false).commit();
    PersistentNotification.refreshNotification(app);
    assertNull(posted());
  }

  @Test
  public void localeChangeRenamesTheChannelOnly() {
    // A channel named "old" is created first so the rename can be seen.
    manager.createNotificationChannel(new NotificationChannel("com.garrobex.toggle", "old", NotificationManager.IMPORTANCE_MIN));
    broadcast(Intent.ACTION_LOCALE_CHANGED);

    assertEquals(app.getString(R.string.channel_name_toggle), manager.getNotificationChannel("com.garrobex.toggle").getName());
    assertNull(posted());
  }

  @Test
  public void aRunningShadeTakesItDown() {
    PersistentNotification.refreshNotification(app);
    ShadowSettings.setCanDrawOverlays(true);
    // An out-of-range tutorial ordinal makes onCreate treat the tutorial as finished, so
    // startFilter adds no tutorial window and posts no callout task.
    prefs.edit().putInt("pref_tutorial_state", 99).commit();
    // Creates the service and delivers a start intent with start id 1.
    ServiceController<PrivacyService> shade = Robolectric.buildService(PrivacyService.class,
        PrivacyIntents.createStartServiceIntent(app, "icon")).create().startCommand(0, 1);
    try {
      assertNull(posted());
    } finally {
      // Stopping in finally keeps the static filterOn from carrying over into other tests even
      // when the assertion fails.
      shade.withIntent(PrivacyIntents.createStopServiceIntent(app, "icon")).startCommand(0, 2);
    }
    // After the stop, the notification is back with the shade-off title.
    assertEquals(app.getString(R.string.notification_title_off_shade), posted().extras.getString(Notification.EXTRA_TITLE));
  }
}
