/*
 * Checks that CustomEventBuilder reports an event that was never built as failed. It also checks
 * that build() rejects bad attribute keys, malformed JSON payloads, incomplete app info and
 * inconsistent funnel settings by throwing ErrorCodeException with a fixed negative code. For each
 * rule, the matching valid setup must build without throwing.
 */
package com.garrobex.telemetry.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garrobex.telemetry.errors.ErrorCodeException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventBuilderTest {

  @Test
  public void anEventThatWasNeverBuiltIsReportedAsFailed() throws Exception {
    CustomEventBuilder builder = new CustomEventBuilder(new AppInfo("Privacy Shade", "1.0"), "tapped");
    builder.addAttribute("screen", "settings");

    // sendFailed is asked before any build() call, so the builder never produced an event and must
    // still answer true.
    assertTrue(builder.sendFailed());
  }

  @Test
  public void invalidAttributesAndAppInfoFailTheBuild() throws Exception {
    // AppName and eventDesc are refused as attribute keys with one shared code. A payload must
    // parse as JSON, so the malformed value fails with a different code while the valid object
    // below builds.
    assertBuildFails(-8, custom().addAttribute("AppName", "other"));
    assertBuildFails(-8, custom().addAttribute("eventDesc", "other"));
    assertBuildFails(-5, custom().addAttribute("payload", "{not json}"));
    // Both app-info checks run with a null description, so the empty name and the null version
    // alone cause these failures.
    assertBuildFails(-2, new CustomEventBuilder(new AppInfo("", "1.0"), null));
    assertBuildFails(-3, new CustomEventBuilder(new AppInfo("Privacy Shade", null), null));

    custom().addAttribute("payload", "{\"shade\": true}").build();
  }

  @Test
  public void funnelRulesFailWithMinusSix() throws Exception {
    // An empty funnel name, a step without a name and an exit flag without a name all fail. With
    // the name set, step and exit together build.
    assertBuildFails(-6, custom().setFunnel(""));
    assertBuildFails(-6, custom().setFunnelStep(2));
    assertBuildFails(-6, custom().setFunnel("share").setFunnelExited(true));

    custom().setFunnel("share").setFunnelStep(2).setFunnelExited(true).build();
  }

  private static CustomEventBuilder custom() {
    return new CustomEventBuilder(new AppInfo("Privacy Shade", "1.0"), "tapped");
  }

  /**
   * Passes only when build() throws ErrorCodeException carrying exactly this code. A successful
   * build reaches fail(), and any other exception type escapes the catch and errors the test.
   */
  private static void assertBuildFails(int code, EventBuilder builder) {
    try {
      builder.build();
      fail("built with code " + code + " expected");
    } catch (ErrorCodeException e) {
      assertEquals(code, e.getCode());
    }
  }
}
