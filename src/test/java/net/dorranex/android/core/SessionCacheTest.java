/*
 * Checks that SessionCache stores messages and session lists per profile on disk and reads them
 * back from a fresh instance over the same folder. Each save is given an explicit timestamp so the
 * test can assert the exact savedAtMillis that comes back. The second test fills two profiles with
 * the same data and then checks that forgetSession and clearProfile remove only their own entries.
 */
package net.dorranex.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class SessionCacheTest {
    /**
     * Rows are built from JSON text so their nested maps and lists match what the cache reads
     * back.
     */
    private static List<Object> rows(String json) throws Exception {
        return Json.asArray(Json.parse(json));
    }

    @Test
    public void roundTripKeepsProfilesApart() throws Exception {
        File dir = Files.createTempDirectory("cache").toFile();
        SessionCache cache = new SessionCache(dir);
        List<Object> rows = rows("[{\"id\":1,\"role\":\"user\",\"content\":\"hi\"},"
                + "{\"id\":2,\"role\":\"assistant\",\"content\":[{\"type\":\"text\",\"text\":\"hello\"}]}]");
        // The timestamp is passed explicitly rather than read from a clock, which keeps the
        // expected value fixed.
        cache.saveMessages("p1", "s1", rows, 5_000L);
        cache.saveSessions("p1", Arrays.asList(new ChatSession("s1", "Trip", "Plan the trip", "m",
                1_700_000_000_000L, 4, "api_server", true, false)), 6_000L);

        // A second cache over the same folder reads what the first wrote.
        SessionCache reopened = new SessionCache(dir);
        SessionCache.Snapshot<List<Object>> messages = reopened.loadMessages("p1", "s1");
        // Comparing the written JSON strings checks nested content and key order in one step.
        assertEquals(Json.write(rows), Json.write(messages.value));
        assertEquals(5_000L, messages.savedAtMillis);
        // messagesSavedAt reports the same time as the snapshot without the caller having to load
        // the rows.
        assertEquals(5_000L, reopened.messagesSavedAt("p1", "s1"));
        SessionCache.Snapshot<List<ChatSession>> sessions = reopened.loadSessions("p1");
        ChatSession s = sessions.value.get(0);
        assertEquals(6_000L, sessions.savedAtMillis);
        assertEquals(Arrays.asList("s1", "Trip", "Plan the trip", "m", "api_server"),
                Arrays.asList(s.id, s.title, s.preview, s.model, s.source));
        assertEquals(1_700_000_000_000L, s.lastActiveMillis);
        // messageCount is compared as an Integer, since the field holds a boxed value.
        assertEquals(Integer.valueOf(4), s.messageCount);
        assertEquals(true, s.pinned);

        // Another profile sees none of it, even for the same session id.
        assertNull(reopened.loadMessages("p2", "s1"));
        // A missing entry reports a saved time of 0 instead of null.
        assertEquals(0L, reopened.messagesSavedAt("p2", "s1"));
        assertNull(reopened.loadSessions("p2"));
    }

    @Test
    public void forgetAndClearDropOnlyTheirOwn() throws Exception {
        SessionCache cache = new SessionCache(Files.createTempDirectory("cache").toFile());
        List<Object> rows = rows("[{\"id\":1,\"role\":\"user\",\"content\":\"hi\"}]");
        // Both profiles get the same session ids, so removing the wrong profile's entries would
        // show up in the checks below.
        for (String profile : Arrays.asList("p1", "p2")) {
            cache.saveMessages(profile, "s1", rows, 1L);
            cache.saveMessages(profile, "s2", rows, 1L);
            cache.saveSessions(profile, Collections.<ChatSession>emptyList(), 1L);
        }
        // Forgetting s1 must leave s2 of the same profile untouched.
        cache.forgetSession("p1", "s1");
        assertNull(cache.loadMessages("p1", "s1"));
        assertEquals(1, cache.loadMessages("p1", "s2").value.size());

        // clearProfile removes both the message files and the session list of p1.
        cache.clearProfile("p1");
        assertNull(cache.loadMessages("p1", "s2"));
        assertNull(cache.loadSessions("p1"));
        assertEquals(1, cache.loadMessages("p2", "s1").value.size());
        // A saved empty session list loads as a snapshot with no entries, not as null, so it stays
        // distinct from a list that was never saved.
        assertEquals(0, cache.loadSessions("p2").value.size());
    }
}
