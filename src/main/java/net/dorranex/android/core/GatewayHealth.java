/*
 * Builds an immutable health snapshot from an already-decoded JSON map. parse checks the root, the
 * shape of "readiness" and the presence of a status, then hands off to the private constructor.
 * The constructor reads every other field as optional and leaves it null when it is absent.
 * Readiness checks and platforms become name-sorted, unmodifiable lists, which are empty when
 * their object is missing. Counters are Long and latency is Double, so an absent value can be told
 * apart from zero.
 */
package net.dorranex.android.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Operational status parsed from the gateway's health response.
 * Unknown fields are ignored.
 */
public final class GatewayHealth {
    /**
     * Trimmed and never blank. It comes from the root "status" key, falling back to
     * readiness.status only when the root has none.
     */
    public final String status;
    public final String version;
    public final String gatewayState;
    public final String updatedAt;
    /**
     * Always non-null and sorted by name, so the display order does not depend on the JSON key
     * order.
     */
    public final List<Check> checks;
    public final List<Platform> platforms;
    /**
     * Each counter below is null when its key, or the object that encloses it, is absent.
     */
    public final Long activeAgents;
    public final Long activeRuns;
    public final Long requestsToday;
    public final Long messagesToday;
    public final Long tokensToday;
    public final Double latencyP95ms;

    /**
     * Relies on parse having already validated root and status. readiness may be null, which
     * leaves checks empty.
     */
    private GatewayHealth(Map<String, Object> root, Map<String, Object> readiness, String status) {
        this.status = status;
        version = Json.str(root, "version");
        gatewayState = Json.str(root, "gateway_state");
        updatedAt = Json.str(root, "updated_at");
        checks = Collections.unmodifiableList(checks(readiness));
        platforms = Collections.unmodifiableList(platforms(Json.asObject(root.get("platforms"))));
        Map<String, Object> metrics = Json.asObject(root.get("metrics_today"));
        Map<String, Object> api = Json.asObject(root.get("api_server"));
        activeAgents = Json.integer(root.get("active_agents"));
        // Active runs are read from the nested api_server object, unlike activeAgents, which sits
        // at the root.
        activeRuns = api == null ? null : Json.integer(api.get("active_runs"));
        requestsToday = metrics == null ? null : Json.integer(metrics.get("requests"));
        messagesToday = metrics == null ? null : Json.integer(metrics.get("messages"));
        tokensToday = metrics == null ? null : Json.integer(metrics.get("tokens"));
        latencyP95ms = metrics == null ? null : Json.number(metrics.get("latency_p95_ms"));
    }

    /**
     * Uses an exact, case-sensitive match on the trimmed status, so "OK" or "degraded" count as
     * unhealthy.
     */
    public boolean isHealthy() { return "ok".equals(status); }

    /**
     * A missing readiness key is allowed, but one present with a non-object value is rejected. A
     * root status wins even when readiness reports a different one, and a blank status such as "
     * " fails as an invalid response.
     */
    public static GatewayHealth parse(Map<String, Object> root) throws GatewayException {
        if (root == null) throw GatewayException.invalidResponse();
        Object readinessValue = root.get("readiness");
        Map<String, Object> readiness = Json.asObject(readinessValue);
        // Json.asObject returning null for a present value means the value had the wrong shape,
        // not that it was missing.
        if (readinessValue != null && readiness == null) throw GatewayException.invalidResponse();
        String rootStatus = Json.str(root, "status");
        String statusValue = rootStatus != null ? rootStatus : Json.str(readiness, "status");
        if (statusValue == null || statusValue.trim().isEmpty()) {
            throw GatewayException.invalidResponse();
        }
        return new GatewayHealth(root, readiness, statusValue.trim());
    }

    /**
     * Entries whose value is not an object are skipped. Later assignments to detail override
     * earlier ones, so active_api_runs beats the platform counts, which beat used_percent. For
     * example, used_percent 72.4 with connected_platforms 2 and platforms 3 yields "2 of 3
     * platforms".
     */
    private static List<Check> checks(Map<String, Object> readiness) {
        List<Check> items = new ArrayList<>();
        Map<String, Object> raw = readiness == null ? null : Json.asObject(readiness.get("checks"));
        if (raw == null) return items;
        for (Map.Entry<String, Object> entry : raw.entrySet()) {
            Map<String, Object> value = Json.asObject(entry.getValue());
            if (value == null) continue;
            Double percent = Json.number(value.get("used_percent"));
            // Locale.ROOT keeps the number format the same whatever the device locale. %.0f drops
            // the decimals, so 72.4 becomes "72% used".
            String detail = percent == null ? null : String.format(Locale.ROOT, "%.0f%% used", percent);
            Long connected = Json.integer(value.get("connected_platforms"));
            Long total = Json.integer(value.get("platforms"));
            if (connected != null && total != null) {
                detail = connected + " of " + total + (total == 1 ? " platform" : " platforms");
            }
            Long activeRuns = Json.integer(value.get("active_api_runs"));
            if (activeRuns != null) detail = activeRuns + (activeRuns == 1 ? " active run" : " active runs");
            String checkStatus = Json.str(value, "status");
            // A missing check status becomes "unknown" so the UI always has a label.
            items.add(new Check(entry.getKey(), checkStatus == null ? "unknown" : checkStatus, detail));
        }
        items.sort((left, right) -> left.name.compareTo(right.name));
        return items;
    }

    private static List<Platform> platforms(Map<String, Object> raw) {
        List<Platform> items = new ArrayList<>();
        if (raw == null) return items;
        for (Map.Entry<String, Object> entry : raw.entrySet()) {
            Map<String, Object> value = Json.asObject(entry.getValue());
            if (value == null) continue;
            String state = Json.str(value, "state");
            items.add(new Platform(entry.getKey(), state == null ? "unknown" : state,
                    Boolean.TRUE.equals(Json.bool(value, "needs_attention"))));
        }
        items.sort((left, right) -> left.name.compareTo(right.name));
        return items;
    }

    public static final class Check {
        public final String name;
        public final String status;
        public final String detail;

        Check(String name, String status, String detail) {
            this.name = name;
            this.status = status;
            this.detail = detail;
        }
    }

    public static final class Platform {
        public final String name;
        public final String state;
        public final boolean needsAttention;

        Platform(String name, String state, boolean needsAttention) {
            this.name = name;
            this.state = state;
            this.needsAttention = needsAttention;
        }
    }
}
