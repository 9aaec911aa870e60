/*
 * Runs TelemetryManager against an in-process service whose binder is registered for the agent's
 * service intent, then checks what that service received. Custom events arrive as Bundles in
 * host.events. Each diagnostics event arrives as one formatted string in host.diagnostics, and an
 * append event extends an earlier string, found through the id returned by the first send. Every
 * test relies on the setup binding the service before init and idling the main looper, so the
 * connection exists before any send.
 */
package com.garrobex.telemetry2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;

import com.garrobex.ddt.telemetry.service.TelemetryServiceStandIn;
import com.garrobex.telemetry.event.AppInfo;
import com.garrobex.telemetry.event.CustomEventBuilder;
import com.garrobex.telemetry.event.EventBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TelemetryManagerTest {

  private TelemetryServiceStandIn host;

  @Before
  public void startTelemetryAgainstTheHost() {
    Application application = RuntimeEnvironment.getApplication();
    host = Robolectric.setupService(TelemetryServiceStandIn.class);
    // The binder is registered for the exact component of the agent's intent, so a bindService for
    // that component is handed this service's binder.
    shadowOf(application).setComponentNameAndServiceForBindService(
        TelemetryAgent.createServiceIntent().getComponent(), host.onBind(null));
    TelemetryManager.init(application);
    // Robolectric delivers service connections through the main looper, so this idle completes the
    // binding before a test sends anything.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void aCustomEventReachesTheService() throws Exception {
    // sendFailed being false only shows the build succeeded. The bundle is awaited before
    // host.events is read, so the test never assumes the send is synchronous.
    assertFalse(tapped().addAttribute("screen", "settings").build().sendFailed());

    waitFor(() -> !host.events.isEmpty());
    Bundle sent = host.events.get(0);
    assertEquals("Privacy Shade", sent.getString("appname"));
    assertEquals("1.0", sent.getString("appversion"));
    Map<?, ?> data = (Map<?, ?>) sent.getSerializable("event_data");
    assertEquals("settings", data.get("screen"));
    assertEquals("tapped", data.get("eventDesc"));
    assertEquals("onCustomEvent", data.get("eventid"));

    // The app's own user has the default user's agent; another user has none.
    assertEquals(ResultCode.NO_ERROR, tapped().build().send(Process.myUserHandle()));
    waitFor(() -> host.events.size() == 2);
    // waitFor returns silently when time runs out, so this assertion is what fails if the second
    // bundle never arrives.
    assertEquals(2, host.events.size());
    assertEquals(ResultCode.EVENT_DATA_ERROR, tapped().build().send(UserHandle.of(10)));
  }

  @Test
  public void consentWithdrawnByTheServiceStopsTheNextSend() throws Exception {
    // Only the unmanaged consent is withdrawn, which makes the service's submitBundle refuse the
    // bundle without recording it. The first send still reports NO_ERROR, and the manager is
    // expected to turn telemetry off once that refusal comes back.
    host.setUnmanagedConsent(false);

    assertEquals(ResultCode.NO_ERROR, tapped().build().send(null));
    waitFor(() -> !TelemetryManager.isTelemetryEnabled());

    // With telemetry disabled, the next send is refused with the consent code, and neither of the
    // two sends left a recorded event.
    assertEquals(ResultCode.TELEMETRY_CONSENT_NOT_GRANTED, tapped().build().send(null));
    assertEquals(0, host.events.size());
  }

  @Test
  public void diagnosticsEventsAreSentAndAppended() throws Exception {
    // The expected strings show the service receiving 7 as the event id, so the bit OR-ed in here
    // is not passed on as part of the id.
    TelemetryEvent event = new TelemetryEvent(0x80000000 | 7);
    event.putAttribute("details", new ArrayList<>(Arrays.asList(1, 2, 3, 4)));
    event.putAttribute("cmds", "dumpsys");
    ResultCode sent = TelemetryManager.sendEvent(event);
    assertEquals(ResultCode.NO_ERROR, sent);

    TelemetryEvent append = new TelemetryEvent(0x80000000 | 7);
    // The first send's message holds the id the service returned, 1 here as the first entry.
    // Parsed back to a long and put under euid, it makes the second send extend that entry, so
    // diagnostics still holds a single string.
    append.putAttribute("euid", Long.parseLong(sent.getMessage()));
    append.putAttribute("cmds", "logcat");
    assertEquals(ResultCode.NO_ERROR, TelemetryManager.sendEvent(append));

    assertEquals(Arrays.asList("7 [1, 2, 3, 4] com.garrobex.privacyfilter dumpsys logcat"), host.diagnostics);
  }

  @Test
  public void diagnosticsDetailsShorterThanFourEntriesAreSentWithZeros() throws Exception {
    TelemetryEvent event = new TelemetryEvent(0x80000000 | 7);
    event.putAttribute("details", new ArrayList<>(Arrays.asList(5)));
    assertEquals(ResultCode.NO_ERROR, TelemetryManager.sendEvent(event));

    // A single detail fills the first of the four ids and the other three go as 0. With no cmds
    // attribute, the command reaches the service as null and is printed that way.
    assertEquals(Arrays.asList("7 [5, 0, 0, 0] com.garrobex.privacyfilter null"), host.diagnostics);
  }

  @Test
  public void aSendOnAnotherThreadLeavesThisSendsEventId() throws Exception {
    // The ResultCode returned here must still carry this send's id 1 after another thread's send
    // got id 2; a later send elsewhere must not overwrite it.
    ResultCode sent = TelemetryManager.sendEvent(new TelemetryEvent(0x80000000 | 7));
    Thread other = new Thread(() -> {
      try {
        TelemetryManager.sendEvent(new TelemetryEvent(0x80000000 | 8));
      } catch (Exception e) {
        // The AssertionError only ends the other thread, and join does not rethrow it. A failure
        // there therefore shows up as a diagnostics size of 1 in the check below.
        throw new AssertionError(e);
      }
    });
    other.start();
    other.join();

    assertEquals(2, host.diagnostics.size());
    assertEquals("1", sent.getMessage());
  }

  private static EventBuilder tapped() {
    return new CustomEventBuilder(new AppInfo("Privacy Shade", "1.0"), "tapped");
  }

  /** Runs the main looper, where the service connects, until the condition holds or 5 s pass. */
  private static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // 500 rounds of idle plus a 10 ms sleep make up the time limit, and the condition is tested
    // before each round, so a condition that already holds costs no wait.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
  }
}
