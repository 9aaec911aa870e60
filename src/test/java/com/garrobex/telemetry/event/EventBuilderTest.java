package com.garrobex.telemetry.event;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventBuilderTest {

  @Test
  public void anEventThatWasNeverBuiltIsReportedAsFailed() throws Exception {
    CustomEventBuilder builder = new CustomEventBuilder(new AppInfo("Privacy Shade", "1.0"), "tapped");
    builder.addAttribute("screen", "settings");

    assertTrue(builder.sendFailed());
  }
}
