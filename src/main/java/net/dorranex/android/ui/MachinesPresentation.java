/*
 * Turns a host roster or a load error into the display model for the Machines section: rows, an
 * optional banner message, an action and a visibility flag. ready builds one Row per host and adds
 * a stale banner when needed. filtered narrows rows by a case-insensitive substring match. failure
 * hides the section for a 404, authorisation, TLS or URL error and offers a retry for any other
 * error. Each Row works out its labels, status and search text once, and details formats them as
 * multi-line text.
 */
package net.dorranex.android.ui;

import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.dorranex.android.core.GatewayException;
import net.dorranex.android.core.HostRoster;

/** Display model for the Machines roster; it imports no Android types. */
public final class MachinesPresentation {
    public final List<Row> rows;
    public final String message;
    public final Action action;
    /**
     * False means the section is hidden entirely; hidden() then carries no rows and no message.
     */
    public final boolean visible;

    private MachinesPresentation(List<Row> rows, String message, Action action, boolean visible) {
        // The list is wrapped read-only, so callers cannot change rows after construction.
        this.rows = Collections.unmodifiableList(rows);
        this.message = message;
        this.action = action;
        this.visible = visible;
    }

    public static MachinesPresentation ready(HostRoster roster) {
        // An empty roster hides the section instead of showing an empty list.
        if (roster.hosts.isEmpty()) return hidden();
        List<Row> rows = new ArrayList<>();
        for (HostRoster.Host host : roster.hosts) rows.add(new Row(host));
        String message = roster.stale ? staleMessage(roster.generatedAt) : null;
        return new MachinesPresentation(rows, message, Action.NONE, true);
    }

    public MachinesPresentation filtered(String intent) {
        // Trims and lower-cases the query with the ROOT locale to match searchText; a null or
        // blank query returns this same instance. For example " Lap " becomes "lap" and matches a
        // laptop row through its "laptop" role label.
        String needle = intent == null ? "" : intent.trim().toLowerCase(Locale.ROOT);
        if (needle.isEmpty()) return this;
        List<Row> filtered = new ArrayList<>();
        for (Row row : rows) if (row.searchText.contains(needle)) filtered.add(row);
        // When nothing matches, the section is hidden rather than shown empty; otherwise the
        // message and action are kept.
        return filtered.isEmpty() ? hidden() : new MachinesPresentation(filtered, message, action, true);
    }

    public static MachinesPresentation hidden() {
        return new MachinesPresentation(Collections.emptyList(), null, Action.NONE, false);
    }

    public static MachinesPresentation failure(Exception error) {
        if (error instanceof GatewayException) {
            GatewayException typed = (GatewayException) error;
            // A 404 hides the section.
            if (typed.status == HttpURLConnection.HTTP_NOT_FOUND) return hidden();
            if (typed.kind == GatewayException.Kind.UNAUTHORIZED || typed.status == HttpURLConnection.HTTP_FORBIDDEN
                    || typed.kind == GatewayException.Kind.TLS
                    || typed.kind == GatewayException.Kind.INVALID_URL) return hidden();
        }
        // Every other failure, including exceptions that are not GatewayException, shows a visible
        // section with no rows and a retry action.
        return new MachinesPresentation(Collections.emptyList(), "Machines unavailable", Action.RETRY, true);
    }

    public static final class Row {
        public final HostRoster.Host host;
        public final String roleLabel;
        public final String detailLabel;
        public final String status;
        private final String searchText;

        private Row(HostRoster.Host host) {
            this.host = host;
            roleLabel = roleLabel(host.role);
            detailLabel = detailLabel(host.detail);
            String connection = host.connection == null ? "" : host.connection;
            // A null connection is treated as empty and falls to Unknown. A "reachable" host needs
            // auth "verified" for Online; "not_authenticated" gives Unreachable, and any other
            // auth value gives Unknown.
            switch (connection) {
                case "reachable":
                    status = "verified".equals(host.auth) ? "Online"
                            : "not_authenticated".equals(host.auth) ? "Unreachable" : "Unknown";
                    break;
                case "presence":
                    status = "Tailnet online";
                    break;
                case "offline":
                    status = "Offline";
                    break;
                default:
                    status = "Unknown";
            }
            // Lower-cases the name, role label, status, platform and detail together, so filtering
            // can match any of them; a null platform or detail adds nothing.
            searchText = (host.name + " " + roleLabel + " " + status + " "
                    + (host.platform == null ? "" : host.platform) + " "
                    + (detailLabel == null ? "" : detailLabel)).toLowerCase(Locale.ROOT);
        }

        /**
         * The status is the first line, followed by "Label: value" lines for each non-empty field.
         * Byte counts appear in GiB with up to three fraction digits, formatted for the given
         * locale.
         */
        public String details(Locale locale) {
            StringBuilder details = new StringBuilder(status);
            append(details, "Role", roleLabel);
            append(details, "Platform", host.platform);
            append(details, "Detail", detailLabel);
            NumberFormat numbers = NumberFormat.getNumberInstance(locale);
            numbers.setMaximumFractionDigits(3);
            metric(details, "Memory total", host.memoryTotalBytes, numbers);
            metric(details, "Memory available", host.memoryAvailableBytes, numbers);
            metric(details, "Disk free", host.diskFreeBytes, numbers);
            return details.toString();
        }

        private static String roleLabel(String role) {
            // A null role or any role not listed becomes "Machine".
            switch (role == null ? "" : role) {
                case "laptop": return "Laptop";
                case "phone": return "Phone";
                case "hub": return "Home hub";
                case "build": return "Build machine";
                case "workstation": return "Workstation";
                case "inference": return "AI server";
                case "automation": return "Automation";
                default: return "Machine";
            }
        }

        private static String detailLabel(String detail) {
            // A null or blank detail returns null, so details and searchText skip it.
            if (detail == null || detail.trim().isEmpty()) return null;
            String value = detail.trim();
            switch (value.toLowerCase(Locale.ROOT)) {
                case "transport unavailable": return "Connection unavailable";
                case "tailnet presence only": return "Network presence only";
                case "authentication unavailable": return "Sign-in unavailable";
                default:
                    // Other details swap underscores for spaces and upper-case the first
                    // character, so "disk_low" becomes "Disk low".
                    value = value.replace('_', ' ');
                    return value.substring(0, 1).toUpperCase(Locale.getDefault()) + value.substring(1);
            }
        }

        private static void append(StringBuilder text, String label, String value) {
            if (value != null && !value.isEmpty()) {
                text.append('\n').append(label).append(": ").append(value);
            }
        }

        private static void metric(StringBuilder text, String label, Long bytes, NumberFormat numbers) {
            // A missing or negative byte count is left out.
            if (bytes == null || bytes < 0) return;
            // Dividing by 1073741824 gives GiB; for example, 1610612736 bytes shows as "1.5 GiB"
            // in an English locale.
            append(text, label, numbers.format(bytes / 1073741824d) + " GiB");
        }
    }

    public enum Action { NONE, RETRY }

    private static String staleMessage(String timestamp) {
        long millis = JobPresentation.time(timestamp);
        // A time of zero or less gives the message without a date.
        if (millis <= 0) return "Last known snapshot";
        return "Last known snapshot · " + DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault()).format(new Date(millis));
    }
}
