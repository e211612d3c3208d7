/*
 * Turns one gateway health reading, or the failure of reading it, into the view state of the
 * status card. The hidden, checking and failure factories all go through state(), which gives
 * empty lines, checks and platforms, so only ready() produces content. ready() builds the labelled
 * lines in a fixed order and keeps the reported checks and platforms for details(). The view reads
 * visible, action, message and lines directly, and calls details(locale) only when hasDetails() is
 * true.
 */
package net.dorranex.android.ui;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.dorranex.android.core.GatewayHealth;

/**
 * Immutable view state for the Settings status card. Each instance is either hidden, checking, an
 * error state with RETRY or REPAIR and no lines, or a ready state with the reported fields.
 */
public final class HealthPresentation {
  public enum Action { NONE, RETRY, REPAIR }

  public final boolean visible;
  public final Action action;
  public final String message;
  public final List<Line> lines;
  /**
   * Private: these two lists are reached only through hasDetails and details. Every factory except
   * ready passes empty lists here.
   */
  private final List<GatewayHealth.Check> checks;
  private final List<GatewayHealth.Platform> platforms;

  private HealthPresentation(
      boolean visible,
      Action action,
      String message,
      List<Line> lines,
      List<GatewayHealth.Check> checks,
      List<GatewayHealth.Platform> platforms) {
    this.visible = visible;
    this.action = action;
    this.message = message;
    // Wrapping the list makes the public field read-only for view code. The ArrayList that ready
    // builds is not kept anywhere else.
    this.lines = Collections.unmodifiableList(lines);
    this.checks = checks;
    this.platforms = platforms;
  }

  public static HealthPresentation hidden() {
    return state(false, Action.NONE, null);
  }

  public static HealthPresentation checking() {
    return state(true, Action.NONE, CHECKING_MESSAGE);
  }

  /**
   * One line per reported field, in a fixed order. Fields the gateway left out (null, or a blank
   * string) get no line, so an unreported metric is never shown as zero.
   */
  public static HealthPresentation ready(GatewayHealth health) {
    // Counts are grouped for the device locale, so 12345 reads as "12,345" in an English locale.
    NumberFormat numbers = NumberFormat.getNumberInstance(Locale.getDefault());
    List<Line> lines = new ArrayList<Line>();
    add(lines, "Status", health.status);
    add(lines, "Version", health.version);
    add(lines, "Gateway state", health.gatewayState);
    add(lines, "Updated at", health.updatedAt);
    // format returns null for an absent count, so add drops the line. A present zero still shows
    // as "0".
    add(lines, "Active agents", format(numbers, health.activeAgents, ""));
    add(lines, "Active runs", format(numbers, health.activeRuns, ""));
    add(lines, "Requests today", format(numbers, health.requestsToday, ""));
    add(lines, "Messages today", format(numbers, health.messagesToday, ""));
    add(lines, "Tokens today", format(numbers, health.tokensToday, ""));
    // A latency of 230 gives "230 ms", with the unit appended after locale formatting.
    add(lines, "p95 latency", format(numbers, health.latencyP95ms, " ms"));
    return new HealthPresentation(true, Action.NONE, null, lines, health.checks, health.platforms);
  }

  public static HealthPresentation failure(Exception error) {
    // UNSUPPORTED hides the card entirely. A rejected key or bad connection details offers REPAIR
    // with no message text. OFFLINE offers RETRY with the offline text. Every other category falls
    // to RETRY with the generic unavailable text.
    switch (OptionalReadFailure.of(error)) {
      case UNSUPPORTED:
        return hidden();
      case KEY_REJECTED:
      case CONNECTION_DETAILS:
        return state(true, Action.REPAIR, null);
      case OFFLINE:
        return state(true, Action.RETRY, OFFLINE_MESSAGE);
      default:
        return state(true, Action.RETRY, UNAVAILABLE_MESSAGE);
    }
  }

  /** True when the gateway reported readiness checks or platforms. */
  public boolean hasDetails() {
    return !checks.isEmpty() || !platforms.isEmpty();
  }

  /**
   * Readiness checks, then platforms, one per line as "Name: status · detail". Names like
   * "api_server" read as "Api server", capitalised for the given locale.
   */
  public String details(Locale locale) {
    StringBuilder out = new StringBuilder();
    if (!checks.isEmpty()) {
      out.append("Readiness");
      for (GatewayHealth.Check check : checks) {
        // For example, a check named "api_server" with status "ok" and detail "ready" gives the
        // line "Api server: ok · ready".
        out.append('\n').append(name(check.name, locale)).append(": ").append(check.status);
        if (check.detail != null) out.append(" \u00b7 ").append(check.detail);
      }
    }
    if (!platforms.isEmpty()) {
      // The blank line separating the sections is written only when the Readiness section was
      // written first.
      if (out.length() > 0) out.append("\n\n");
      out.append("Platforms");
      for (GatewayHealth.Platform platform : platforms) {
        out.append('\n').append(name(platform.name, locale)).append(": ").append(platform.state);
        if (platform.needsAttention) out.append(" \u00b7 needs attention");
      }
    }
    return out.toString();
  }

  private static HealthPresentation state(boolean visible, Action action, String message) {
    return new HealthPresentation(visible, action, message, Collections.<Line>emptyList(),
        Collections.<GatewayHealth.Check>emptyList(), Collections.<GatewayHealth.Platform>emptyList());
  }

  private static void add(List<Line> lines, String label, String value) {
    // The value is trimmed before it is shown, so " 1.2 " becomes "1.2" and "   " adds no line.
    if (value != null && !value.trim().isEmpty()) lines.add(new Line(label, value.trim()));
  }

  private static String format(NumberFormat numbers, Number value, String unit) {
    return value == null ? null : numbers.format(value) + unit;
  }

  private static String name(String raw, Locale locale) {
    // Underscores become spaces before trimming, so "api_server" becomes "api server".
    String value = raw.replace('_', ' ').trim();
    // A name made only of underscores or spaces, such as "_", trims to empty. It is returned raw
    // so that substring is never called on an empty string.
    if (value.isEmpty()) return raw;
    // Only the first character changes case, using the given locale, so locale-specific case rules
    // apply to it.
    return value.substring(0, 1).toUpperCase(locale) + value.substring(1);
  }

  public static final class Line {
    public final String label;
    public final String value;

    private Line(String label, String value) {
      this.label = label;
      this.value = value;
    }
  }

  public static final String CHECKING_MESSAGE = "Checking\u2026";
  public static final String OFFLINE_MESSAGE =
      "Can\u2019t reach your assistant. Status will load when it\u2019s back.";
  public static final String UNAVAILABLE_MESSAGE = "Status unavailable";
}
