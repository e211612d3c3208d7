/*
 * Checks how MachinesPresentation turns a parsed host roster, or a gateway failure, into rows,
 * labels and a section state. The first test parses JSON through Json and HostRoster, then reads
 * each row's status, role label and locale-formatted details. The second feeds in failures and
 * checks which ones keep the section up with a Retry.
 */
package net.dorranex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import net.dorranex.android.core.GatewayException;
import net.dorranex.android.core.HostRoster;
import net.dorranex.android.core.Json;

import org.junit.Test;

/** The roster rules the Machines section of AccountsActivity shows. */
public class MachinesPresentationTest {
    @Test
    public void rowsReadConnectionRoleAndDetailAndFormatMetricsForTheLocale() throws Exception {
        MachinesPresentation shown = MachinesPresentation.ready(HostRoster.parse(Json.parseObject(
                "{\"hosts\":[{\"name\":\"a\",\"role\":\"inference\",\"connection\":\"reachable\",\"auth\":\"not_authenticated\","
                + "\"detail\":\"disk_full\",\"memory_total_bytes\":1610612736,\"disk_free_bytes\":-1},"
                + "{\"name\":\"b\",\"role\":\"toaster\",\"connection\":\"presence\"},{\"name\":\"c\"}]}")));
        // The first host is reachable but not_authenticated, yet it reads as Unreachable. Its
        // 1610612736 bytes are 1.5 GiB, printed as 1,5 under the German locale, and the -1 disk
        // value adds no line.
        MachinesPresentation.Row first = shown.rows.get(0);
        assertEquals("Unreachable", first.status);
        assertEquals("Unreachable\nRole: AI server\nDetail: Disk full\nMemory total: 1,5 GiB", first.details(Locale.GERMANY));
        // An unknown role such as toaster falls back to Machine, and the presence connection reads
        // as online.
        assertEquals("Machine · Tailnet online", shown.rows.get(1).roleLabel + " · " + shown.rows.get(1).status);
        // A host with nothing but a name gets the Unknown status.
        assertEquals("Unknown", shown.rows.get(2).status);
        assertEquals(null, shown.message);
        // An empty roster hides the section.
        assertFalse(MachinesPresentation.ready(HostRoster.parse(Json.parseObject("{\"hosts\":[]}"))).visible);
    }

    @Test
    public void failuresHideTheSectionUnlessARetryCanHelp() {
        assertFalse(MachinesPresentation.failure(GatewayException.http(404, "")).visible);
        assertFalse(MachinesPresentation.failure(GatewayException.http(403, "")).visible);
        assertFalse(MachinesPresentation.failure(GatewayException.unauthorized()).visible);
        // Only the server error and the unreachable case are expected to keep the section visible,
        // with no rows and a retry.
        for (Exception error : new Exception[]{GatewayException.http(502, ""), GatewayException.unreachable()}) {
            MachinesPresentation shown = MachinesPresentation.failure(error);
            assertTrue(shown.visible && shown.rows.isEmpty());
            assertEquals(MachinesPresentation.Action.RETRY, shown.action);
            assertEquals("Machines unavailable", shown.message);
        }
    }
}
