/*
 * Follows a rationale-mode request from its first dialog into LearnMoreActivity and checks the
 * rows listed there. Three host permissions are requested. Two share the text "Reads meetings",
 * and the third has no text, only a flags value that is a string resource. All three are marked
 * for a system rationale, and the learn-more button's started intent builds the activity. Entries
 * with the same text collapse into one row that keeps the first one's icon. An entry with no icon
 * shows the app icon, and its text comes from the flags resource.
 */
package com.garrobex.runtimepermissions;

import static com.garrobex.runtimepermissions.PermissionRequestActivityTest.hostPermission;
import static com.garrobex.runtimepermissions.PermissionRequestActivityTest.openRequestActivity;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.concierge.Resources2;
import com.garrobex.runtimepermissions.LearnMoreActivity.RationaleIcon;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LearnMoreActivityTest {

  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void learnMoreFromTheRationaleDialogListsEachRationaleOnceWithItsIcon() {
    // The hostPermission arguments are name, required, sticky, flags, group and icon.
    // READ_CONTACTS passes a string resource as flags and leaves both group and icon null.
    PermissionRequest request = new PermissionRequest.Builder(app, Arrays.asList(
        hostPermission(Manifest.permission.READ_CALENDAR, true, false, 0, "Reads meetings", RationaleIcon.CALENDAR),
        hostPermission(Manifest.permission.WRITE_CALENDAR, false, false, 0, "Reads meetings", null),
        hostPermission(Manifest.permission.READ_CONTACTS, false, false,
            Resources2.Strings.apiconcierge_needs_contacts, null, null)),
        new PermissionRequestActivityTest.Recorder()).setShowRationale(true).build();
    PermissionManager.requestPermissions(request);
    // All three names get shouldShowRequestPermissionRationale set to true before the activity
    // starts.
    openRequestActivity(app, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
        Manifest.permission.READ_CONTACTS);

    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Privacy Shade needs some permissions to work. Allow them on the next screens.",
        shadowOf(dialog).getMessage().toString());
    // The learn-more button starts LearnMoreActivity instead of answering the request.
    dialog.findViewById(Resources2.Ids.permission_dialog_learn_more_button).performClick();
    Intent learnMore = shadowOf(app).getNextStartedActivity();
    LearnMoreActivity activity = Robolectric.buildActivity(LearnMoreActivity.class, learnMore).setup().get();
    shadowOf(Looper.getMainLooper()).idle();

    TextView header = activity.findViewById(Resources2.Ids.apiconcierge_learn_more_activity_message);
    assertEquals("Privacy Shade needs these permissions:", header.getText().toString());
    LinearLayout rows = activity.findViewById(Resources2.Ids.apiconcierge_learn_more_activity_rationale_layout);
    // Two rows rather than three: WRITE_CALENDAR repeats READ_CALENDAR's text, so it adds no row.
    assertEquals(2, rows.getChildCount());
    assertRow(rows, 0, "Reads meetings", Resources2.Drawables.apiconcierge_calendar_icon);
    // With no group text and no icon, the row takes its text from the flags resource and shows the
    // application's own icon.
    assertRow(rows, 1, "Access to your contacts", app.getApplicationInfo().icon);
  }

  private static void assertRow(LinearLayout rows, int index, String text, int iconResId) {
    TextView message = rows.getChildAt(index).findViewById(Resources2.Ids.apiconcierge_learn_more_rationale_message);
    ImageView icon = rows.getChildAt(index).findViewById(Resources2.Ids.apiconcierge_learn_more_rationale_icon);
    assertEquals(text, message.getText().toString());
    // Compares the resource id the drawable was loaded from, since drawables themselves cannot be
    // compared for equality.
    assertEquals(iconResId, shadowOf(icon.getDrawable()).getCreatedFromResId());
  }
}
