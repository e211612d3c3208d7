/*
 * Checks the session search helpers. fold turns text into a case- and accent-free form, and filter
 * keeps, in input order, the sessions whose folded title or preview contains every
 * whitespace-separated token of the folded query. session builds a ChatSession with only id, title
 * and preview set, and ids reduces a result to its ids for comparison.
 */
package net.dorranex.android.core;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

public class SessionSearchTest {
    private static ChatSession session(String id, String title, String preview) {
        return new ChatSession(id, title, preview, null, 0, null, null, false, false);
    }

    private static List<String> ids(List<ChatSession> sessions) {
        List<String> ids = new ArrayList<>();
        for (ChatSession s : sessions) ids.add(s.id);
        return ids;
    }

    @Test
    public void foldDropsCaseAndAccentsButKeepsSpaces() {
        assertEquals("creme brulee  a\tdeux", SessionSearch.fold("Crème BRÛLÉE  à\tdeux"));
        // Locale.ROOT: a capital I folds to i even on a Turkish device.
        Locale before = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals("istanbul", SessionSearch.fold("ISTANBUL"));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void filterNeedsEveryTokenInTitleOrPreview() {
        List<ChatSession> all = Arrays.asList(
                session("a", "Café plans", "Book a table"),
                session("b", null, "cafe receipts"),
                session("c", "Tax return", null),
                session("d", "Book club", "next café"));
        // Session b matches through its preview although its title is null. The padded, upper-case
        // query folds to the single token cafe.
        assertEquals(Arrays.asList("a", "b", "d"), ids(SessionSearch.filter(all, "  CAFE ")));
        // Tokens may come from title and preview; order is kept.
        assertEquals(Arrays.asList("a", "d"), ids(SessionSearch.filter(all, "book café")));
        // Only c holds tax, and c has no cafe anywhere, so no session holds both tokens.
        assertEquals(Arrays.asList(), ids(SessionSearch.filter(all, "tax cafe")));
        // A query of only whitespace gives no tokens, so every session passes.
        assertEquals(Arrays.asList("a", "b", "c", "d"), ids(SessionSearch.filter(all, " \t ")));
    }
}
