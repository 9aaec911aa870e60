/*
 * Checks ViewCarousel's overlay controls and adapter replacement under Robolectric. One test walks
 * a three-page carousel with the next arrow, a dot and the previous arrow. At each step it checks
 * the current page and which of previous, next, Skip and OK are shown. The other test swaps in a
 * two-page adapter under an Arabic default locale and checks that the pager holds only the new
 * pages. click() replaces a drawing pass, so each page change finishes before it is checked.
 */
package com.garrobex.widget.viewCarousel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewCarouselTest {

  /**
   * Each test assigns this before calling click(), which steps this carousel's pager.
   */
  private ViewCarousel carousel;

  /**
   * Robolectric draws nothing, so the pager's smooth scroll is stepped here as drawing would.
   */
  private void click(View view) {
    view.performClick();
    // Advancing the clock a second lets delayed work run and lets the smooth scroll's time run
    // out. The first computeScroll then jumps to the end position, and the second finds the scroll
    // finished and completes the page change. The last idle runs anything those calls posted.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    carousel.getViewPager().computeScroll();
    carousel.getViewPager().computeScroll();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void arrowsAndDotsMoveBetweenPagesAndTheEndsShowSkipOrOk() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    carousel = new ViewCarousel(activity);
    carousel.setOverlayOptions(0x1f); // both arrows, dots, OK and Skip
    carousel.setAdapter(new ArrayAdapter<View>(activity, 0,
      Arrays.<View>asList(new TextView(activity), new TextView(activity), new TextView(activity))));
    activity.setContentView(carousel);
    // The idle lets the first layout run before the overlay's views are looked up and their states
    // read.
    shadowOf(Looper.getMainLooper()).idle();
    View next = carousel.findViewById(R.id.slidesOverlayButtonNext);
    View previous = carousel.findViewById(R.id.slidesOverlayButtonPrevious);
    View ok = carousel.findViewById(R.id.slidesOverlayButtonOkGotIt);
    View skip = carousel.findViewById(R.id.slidesOverlayButtonSkip);
    ViewGroup dots = carousel.findViewById(R.id.slidesOverlayDots);

    // One dot per adapter item. On the first page there is nothing to go back to, so previous is
    // INVISIBLE and keeps its space, Skip is offered and OK is GONE.
    assertEquals(3, dots.getChildCount());
    assertEquals(View.INVISIBLE, previous.getVisibility());
    assertEquals(View.VISIBLE, skip.getVisibility());
    assertEquals(View.GONE, ok.getVisibility());

    click(next);
    assertEquals(1, carousel.getCurrentPage());
    assertEquals(View.VISIBLE, previous.getVisibility());
    // Leaving the first page hides Skip but keeps its space.
    assertEquals(View.INVISIBLE, skip.getVisibility());

    // Dots are children in page order, so child 2 jumps straight to the last page. There next is
    // GONE and OK takes its place.
    click(dots.getChildAt(2));
    assertEquals(2, carousel.getCurrentPage());
    assertEquals(View.GONE, next.getVisibility());
    assertEquals(View.VISIBLE, ok.getVisibility());

    // Going back from the last page hides OK again, so the end controls follow the current page in
    // both directions.
    click(previous);
    assertEquals(1, carousel.getCurrentPage());
    assertEquals(View.GONE, ok.getVisibility());
  }

  @Test
  public void aNewAdapterWithFewerPagesReplacesTheShownPagesInRtl() {
    Locale locale = Locale.getDefault();
    // The default locale is JVM-wide, so it is set before the activity and carousel are created
    // and restored in finally to keep it out of later tests.
    Locale.setDefault(new Locale("ar"));
    try {
      Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
      carousel = new ViewCarousel(activity);
      carousel.setAdapter(new ArrayAdapter<View>(activity, 0,
        Arrays.<View>asList(new TextView(activity), new TextView(activity), new TextView(activity))));
      activity.setContentView(carousel);
      shadowOf(Looper.getMainLooper()).idle();

      TextView first = new TextView(activity);
      carousel.setAdapter(new ArrayAdapter<View>(activity, 0, Arrays.<View>asList(first, new TextView(activity))));
      shadowOf(Looper.getMainLooper()).idle();
      // The replacement has two items where the old adapter had three. After the idle, the pager
      // must hold exactly two children, with none left over from the first adapter.
      assertEquals(2, carousel.getViewPager().getChildCount());
      // Each page view sits in one container inside the pager, so the pager is the new first
      // item's grandparent, not its parent.
      assertSame(carousel.getViewPager(), first.getParent().getParent());
    } finally {
      Locale.setDefault(locale);
    }
  }
}
