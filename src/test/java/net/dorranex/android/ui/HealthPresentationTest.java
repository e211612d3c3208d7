/*
 * Checks how HealthPresentation turns a parsed GatewayHealth into summary lines, a details text
 * and an action, and how it maps failures to an action and a message. text joins each line as
 * label, colon and value, so whole lists compare at once.
 */
package net.dorranex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.dorranex.android.core.GatewayException;
import net.dorranex.android.core.GatewayHealth;
import net.dorranex.android.core.GatewayUrl;
import net.dorranex.android.core.Json;
import org.junit.Test;

public class HealthPresentationTest {

  @Test
  public void readyShowsOnlyReportedFieldsInTheLocaleAndPutsChecksAndPlatformsInDetails() throws Exception {
    Locale saved = Locale.getDefault();
    // A German default locale makes the formatting visible: dots group thousands and a comma marks
    // decimals.
    Locale.setDefault(Locale.GERMANY);
    try {
      HealthPresentation full = HealthPresentation.ready(GatewayHealth.parse(Json.parseObject("{"
          + "\"status\":\"ok\",\"version\":\"3.4\",\"gateway_state\":\"running\",\"updated_at\":\"2025-01-02T03:04:05Z\","
          + "\"active_agents\":2,\"api_server\":{\"active_runs\":0},"
          + "\"metrics_today\":{\"requests\":1234,\"messages\":56,\"tokens\":7654321,\"latency_p95_ms\":812.5},"
          + "\"readiness\":{\"checks\":{\"api_server\":{\"status\":\"ok\",\"active_api_runs\":1},\"disk\":{\"status\":\"warn\"}}},"
          + "\"platforms\":{\"telegram\":{\"state\":\"disconnected\",\"needs_attention\":true}}}")));
      assertEquals(HealthPresentation.Action.NONE, full.action);
      // Only reported fields appear, in a fixed order. Readiness checks and platforms go to the
      // details, not the lines.
      assertEquals(List.of("Status: ok", "Version: 3.4", "Gateway state: running",
          "Updated at: 2025-01-02T03:04:05Z", "Active agents: 2", "Active runs: 0", "Requests today: 1.234",
          "Messages today: 56", "Tokens today: 7.654.321", "p95 latency: 812,5 ms"), text(full));
      assertTrue(full.hasDetails());
      // details takes its own locale. Keys become capitalized words with spaces, and a count of
      // one reads as 1 active run.
      assertEquals("Readiness\nApi server: ok \u00b7 1 active run\nDisk: warn\n\n"
          + "Platforms\nTelegram: disconnected \u00b7 needs attention", full.details(Locale.ROOT));

      HealthPresentation bare = HealthPresentation.ready(GatewayHealth.parse(Json.parseObject(
          "{\"status\":\"degraded\",\"version\":\" \",\"metrics_today\":{\"requests\":0}}")));
      // The blank version is dropped, while a zero request count is still shown.
      assertEquals(List.of("Status: degraded", "Requests today: 0"), text(bare));
      assertFalse(bare.hasDetails());
    } finally {
      Locale.setDefault(saved);
    }
  }

  @Test
  public void failuresOfferRepairOrRetry() {
    // An invalid URL asks for repair rather than retry, and the presentation is visible.
    HealthPresentation url = HealthPresentation.failure(new GatewayUrl.InvalidUrlException("bad"));
    assertEquals(HealthPresentation.Action.REPAIR, url.action);
    assertTrue(url.visible);

    // An unreachable gateway and an HTTP 500 both offer retry, each with its own message constant.
    HealthPresentation offline = HealthPresentation.failure(GatewayException.unreachable());
    assertEquals(HealthPresentation.Action.RETRY, offline.action);
    assertEquals(HealthPresentation.OFFLINE_MESSAGE, offline.message);

    HealthPresentation broken = HealthPresentation.failure(GatewayException.http(500, ""));
    assertEquals(HealthPresentation.Action.RETRY, broken.action);
    assertEquals(HealthPresentation.UNAVAILABLE_MESSAGE, broken.message);
  }

  private static List<String> text(HealthPresentation presentation) {
    List<String> out = new ArrayList<>();
    for (HealthPresentation.Line line : presentation.lines) out.add(line.label + ": " + line.value);
    return out;
  }
}
