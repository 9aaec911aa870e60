/*
 * Shared preference keys of the form prefix + "show_feature_set_" + N, N from 1 to 4, drive both
 * the static helpers and the screen. shouldShow and setAll take the prefix as a parameter for
 * callers without an instance, while the activity reads it through getPrefix, so a subclass can
 * supply its own keys and slides. A missing key reads as true, so every set counts as unseen until
 * close writes false to all of them.
 */
package com.garrobex.privacyfilter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garrobex.widget.viewCarousel.ViewCarousel;
import com.garrobex.widget.viewCarousel.ViewCarouselOverlay;

import java.util.ArrayList;
import java.util.List;

/**
 * What's New screen of Privacy Shade: a carousel with one slide for each feature set whose
 * "show_feature_set_N" preference is still true. OK, Skip and back mark all four as seen and
 * return RESULT_OK. The Redactor's screen is this one with its own preference prefix and slides.
 */
public class WhatsNewActivity extends Activity implements ViewCarousel.PageListener {

  /**
   * Number of feature sets; getSlides must return at least this many rows, with row 0 for set 1.
   */
  private static final int FEATURE_SETS = 4;

  /**
   * Checks the Shade's unprefixed keys.
   */
  public static boolean shouldShow(Context context) {
    return shouldShow(context, "");
  }

  /**
   * Marks all four Shade sets unseen, so the screen shows every slide again.
   */
  public static void reset(Context context) {
    setAll(context, "", true);
  }

  protected static boolean shouldShow(Context context, String prefix) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    for (int set = 1; set <= FEATURE_SETS; set++) {
      // A missing key counts as unseen, so a fresh install shows the screen; a single true key is
      // enough.
      if (prefs.getBoolean(prefix + "show_feature_set_" + set, true)) {
        return true;
      }
    }
    return false;
  }

  protected static void setAll(Context context, String prefix, boolean show) {
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    for (int set = 1; set <= FEATURE_SETS; set++) {
      // All keys go through one editor and one apply, so they change together.
      editor.putBoolean(prefix + "show_feature_set_" + set, show);
    }
    editor.apply();
  }

  /**
   * The prefix of this feature's "show_feature_set_N" preferences.
   */
  protected String getPrefix() {
    return "";
  }

  /**
   * Title and text of the slide of each feature set, in feature set order.
   */
  protected int[][] getSlides() {
    return new int[][] {
      {R.string.whats_new_shade_title_1, R.string.whats_new_shade_text_1},
      {R.string.whats_new_shade_title_2, R.string.whats_new_shade_text_2},
      {R.string.whats_new_shade_title_3, R.string.whats_new_shade_text_3},
      {R.string.whats_new_shade_title_4, R.string.whats_new_shade_text_4}};
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    int[][] slides = getSlides();
    List<View> views = new ArrayList<View>();
    for (int set = 1; set <= FEATURE_SETS; set++) {
      // Example: with sets 1 and 2 already seen, only rows 2 and 3 are added, the slides of sets 3
      // and 4.
      if (prefs.getBoolean(getPrefix() + "show_feature_set_" + set, true)) {
        View slide = getLayoutInflater().inflate(R.layout.whats_new_slide, null);
        ((TextView) slide.findViewById(R.id.whats_new_title)).setText(slides[set - 1][0]);
        ((TextView) slide.findViewById(R.id.whats_new_text)).setText(slides[set - 1][1]);
        views.add(slide);
      }
    }

    ViewCarousel carousel = new ViewCarousel(this);
    carousel.setOverlayOptions(ViewCarouselOverlay.DOT_NAVIGATION
      | ViewCarouselOverlay.BUTTON_OK_GOT_IT | ViewCarouselOverlay.BUTTON_SKIP);
    carousel.addCarouselListener(this);
    // The carousel takes each item of a plain Adapter as a slide view.
    carousel.setAdapter(new ArrayAdapter<View>(this, 0, views));
    setContentView(carousel);
  }

  @Override
  public void onBackPressed() {
    close();
  }

  /**
   * Action 1 is "OK, got it" and 2 is "Skip"; both close the screen the same way.
   */
  @Override
  public void onOverlayAction(int action) {
    close();
  }

  private void close() {
    // Marks every set seen, including sets whose slides were not shown this time.
    setAll(this, getPrefix(), false);
    setResult(RESULT_OK);
    finish();
  }

  /**
   * Page changes need no handling.
   */
  @Override
  public void onPageSelected(int position) {
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
  }

  @Override
  public void onPageScrollStateChanged(int state) {
  }
}
