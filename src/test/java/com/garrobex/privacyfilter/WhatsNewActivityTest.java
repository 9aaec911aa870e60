/*
 * Checks the What's New slides for the shade and the redactor, and the action that turns off both
 * tutorials. Each screen shows one slide per feature set still due. The screen is closed with
 * RESULT_OK through OK, Skip or back, and closing marks its sets as seen. The shade screen also
 * decides whether `ToggleActivity` still needs to send the user there first. `reset` and
 * `resetSeen` make the sets due again. `DisableTutorialActivity` writes preferences only for its
 * own action.
 */
package com.garrobex.privacyfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrobex.DisableTutorialActivity;
import com.garrobex.redactor.RedactorService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WhatsNewActivityTest {

  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * Opens the screen with a plain intent and drains the looper so the slides and dots are built
   * before they are read.
   */
  private Activity open(Class<? extends Activity> screen) {
    Activity activity = Robolectric.buildActivity(screen, new Intent(context, screen)).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  /**
   * Reads the title view of each child of the pager. Every due slide must be a child at the same
   * time for this list to be complete.
   */
  private List<String> slideTitles(Activity activity) {
    ViewGroup pager = activity.findViewById(R.id.slides_pager);
    List<String> titles = new ArrayList<String>();
    for (int i = 0; i < pager.getChildCount(); i++) {
      titles.add(((TextView) pager.getChildAt(i).findViewById(R.id.whats_new_title)).getText().toString());
    }
    return titles;
  }

  @Test
  public void toggleShowsTheDueSlidesUntilOkThenResetMakesThemDueAgain() {
    // Built but not created, so only its queries run: a What's New is due, and `WhatsNewActivity`
    // is the screen sent first.
    ToggleActivity toggle = Robolectric.buildActivity(ToggleActivity.class).get();
    assertTrue(toggle.needsPermission());
    assertEquals(WhatsNewActivity.class, toggle.getPermissionActivity());

    // Turning off feature set 2 leaves slides 1, 3 and 4, with one dot for each.
    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_feature_set_2", false).apply();
    Activity screen = open(WhatsNewActivity.class);
    assertEquals(Arrays.asList(context.getString(R.string.whats_new_shade_title_1),
      context.getString(R.string.whats_new_shade_title_3), context.getString(R.string.whats_new_shade_title_4)),
      slideTitles(screen));
    assertEquals(3, ((ViewGroup) screen.findViewById(R.id.slidesOverlayDots)).getChildCount());
    View ok = screen.findViewById(R.id.slidesOverlayButtonOkGotIt);
    assertEquals(View.GONE, ok.getVisibility());

    ((ViewGroup) screen.findViewById(R.id.slidesOverlayDots)).getChildAt(2).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(View.VISIBLE, ok.getVisibility());
    ok.performClick();

    assertTrue(screen.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    // Pressing OK marked the due sets as seen, so the toggle no longer needs to send the user to
    // What's New.
    assertFalse(toggle.needsPermission());

    WhatsNewActivity.reset(context);
    assertTrue(WhatsNewActivity.shouldShow(context));
  }

  @Test
  public void redactorSkipAndBackMarkOnlyItsOwnSetsSeen() {
    // In a fresh test all four redactor sets are due, so there are four dots and the first title
    // is redactor title 1.
    Activity screen = open(com.garrobex.redactor.WhatsNewActivity.class);
    assertEquals(context.getString(R.string.whats_new_redactor_title_1), slideTitles(screen).get(0));
    assertEquals(4, ((ViewGroup) screen.findViewById(R.id.slidesOverlayDots)).getChildCount());
    screen.findViewById(R.id.slidesOverlayButtonSkip).performClick();

    assertTrue(screen.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    // Skip marks only the redactor sets as seen; the shade's What's New is still due.
    assertFalse(com.garrobex.redactor.WhatsNewActivity.shouldShow(context));
    assertTrue(WhatsNewActivity.shouldShow(context));

    com.garrobex.redactor.WhatsNewActivity.resetSeen(context);
    assertTrue(com.garrobex.redactor.WhatsNewActivity.shouldShow(context));
    screen = open(com.garrobex.redactor.WhatsNewActivity.class);
    // Back closes the screen and marks the sets as seen, just as Skip does.
    screen.onBackPressed();
    assertTrue(screen.isFinishing());
    assertFalse(com.garrobex.redactor.WhatsNewActivity.shouldShow(context));
  }

  @Test
  public void disableTutorialActionCompletesBothTutorialsAndAnyOtherChangesNothing() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // Any other action finishes without writing a single preference.
    assertTrue(Robolectric.buildActivity(DisableTutorialActivity.class, new Intent("com.garrobex.OTHER")).create().get().isFinishing());
    assertTrue(prefs.getAll().isEmpty());

    // The disable action, taken from a string resource, completes both tutorials and marks both
    // What's New screens as seen.
    assertTrue(Robolectric.buildActivity(DisableTutorialActivity.class,
      new Intent(context.getString(R.string.disableTutorialAction))).create().get().isFinishing());

    assertFalse(WhatsNewActivity.shouldShow(context));
    assertFalse(com.garrobex.redactor.WhatsNewActivity.shouldShow(context));
    assertEquals(PrivacyService.TutorialState.TUTORIAL_COMPLETE_V2.ordinal(), prefs.getInt("pref_tutorial_state", -1));
    assertEquals(RedactorService.TutorialStage.TUTORIAL_COMPLETE_V1.ordinal(), prefs.getInt("pref_redactor_tutorial_state", -1));
  }
}
