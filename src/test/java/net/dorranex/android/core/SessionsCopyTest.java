/*
 * Pins the user-facing copy SessionsCopy chooses for failures, actions and relative times.
 * Failures fall into two groups. Null, vault errors, invalid URLs, unauthorized, TLS and
 * INVALID_URL gateway errors send the user to setup. Unreachable, timeout, HTTP, invalid-response
 * and unrelated exceptions offer a clickable retry. projectTime is checked at its boundaries
 * against a fixed now.
 */
package net.dorranex.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Arrays;

import net.dorranex.android.store.KeyVault;
import org.junit.Test;

public class SessionsCopyTest {
    @Test
    public void connectionFailuresOpenSetupOthersRetry() {
        for (Exception e : Arrays.asList(null, new KeyVault.VaultException("Re-enter it.", null),
                new GatewayUrl.InvalidUrlException("The port is not valid."), GatewayException.unauthorized(),
                GatewayException.tls(), new GatewayException(GatewayException.Kind.INVALID_URL, "Bad path."))) {
            // String.valueOf(e) labels a failing assertion with the exception, and reads null for
            // the first entry.
            assertEquals(String.valueOf(e), true, SessionsCopy.sidebarFailure(e).opensSetup);
            assertEquals(true, SessionsCopy.emptyState(e, "body").opensSetup);
            assertEquals("The connection to your assistant needs attention", SessionsCopy.gatewayStartupTitle(e));
        }
        for (Exception e : Arrays.asList(GatewayException.unreachable(), GatewayException.timeout(),
                GatewayException.http(500, "boom"), GatewayException.invalidResponse(), new IllegalStateException())) {
            assertEquals(String.valueOf(e), false, SessionsCopy.sidebarFailure(e).opensSetup);
            assertEquals(true, SessionsCopy.sidebarFailure(e).clickEnabled);
            assertEquals(false, SessionsCopy.emptyState(e, "body").opensSetup);
            assertEquals("Something went wrong loading your assistant", SessionsCopy.gatewayStartupTitle(e));
        }
        // With no failure the empty state keeps the caller's body; a failure explains itself.
        assertEquals("body", SessionsCopy.emptyState(null, "body").text);
        assertEquals("Bad path.", SessionsCopy.emptyState(new GatewayUrl.InvalidUrlException("Bad path."), "b").text);
        // The loading row cannot be clicked, unlike each retry row checked above.
        assertEquals(false, SessionsCopy.sidebarLoading().clickEnabled);
    }

    @Test
    public void messagesCopeWithMissingParts() {
        assertEquals("That didn't work. Try again.", SessionsCopy.actionFailed(new NullPointerException()));
        // A GatewayException puts its own message after the colon; the NullPointerException above
        // gets the generic sentence.
        assertEquals("That didn't work: Cancelled.", SessionsCopy.actionFailed(GatewayException.cancelled()));
        // A loaded history still yields a notice, so the caller clears the old one.
        assertNotNull(SessionsCopy.historyConnection(true, false));
    }

    @Test
    public void projectTimeReadsAfterSaved() {
        long now = 1_699_963_200_000L; // noon UTC, the same date in any zone within eleven hours
        // Fifty-nine seconds back still reads as just now; minutes begin at 60 000 ms.
        assertEquals("just now", SessionsCopy.projectTime(now - 59_000, now));
        assertEquals("1 minute ago", SessionsCopy.projectTime(now - 60_000, now));
        assertEquals("5 minutes ago", SessionsCopy.projectTime(now - 5 * 60_000, now));
        // One millisecond short of 24 hours stays in hours. Exactly 24 hours reads as yesterday,
        // and 48 hours as 2 days ago.
        assertEquals("23 hours ago", SessionsCopy.projectTime(now - 24 * 3_600_000L + 1, now));
        assertEquals("yesterday", SessionsCopy.projectTime(now - 24 * 3_600_000L, now));
        assertEquals("2 days ago", SessionsCopy.projectTime(now - 48 * 3_600_000L, now));
        // Forty days later, 40 × 86 400 000 ms, the saved instant is shown as a date and not as a
        // relative phrase.
        assertEquals("on 14 Nov 2023", SessionsCopy.projectTime(now, now + 40L * 86_400_000L));
    }
}
