package net.dorranex.android.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The browsable skill list, as picker-ready entries. The draft is the same typed command
 * that {@link SkillStack#commandOf} derives for the row.
 */
public final class SkillCatalog {
    /** One pickable skill row. */
    public static final class Entry {
        /** The plain skill name as fetched (display). */
        public final String name;
        /** Trimmed description line ("" when absent). */
        public final String description;
        /** Category ("" when absent). */
        public final String category;
        /** The typed command token, or null when none can be derived. */
        public final String command;

        Entry(String name, String description, String category, String command) {
            this.name = name;
            this.description = description;
            this.category = category;
            this.command = command;
        }
    }

    private SkillCatalog() {}

    /**
     * Parse the fetched skills rows into entries, preserving fetch order. A skill with no
     * derivable command token still lists, but its command is null so no draft is offered
     * for it. Dedupe by skill name so a duplicated row cannot present two identical rows.
     */
    public static List<Entry> parse(List<Map<String, Object>> rows) {
        List<Entry> entries = new ArrayList<>();
        if (rows == null) return entries;
        Set<String> seen = new HashSet<>();
        for (Map<String, Object> row : rows) {
            if (row == null) continue;
            String name = trim(Json.str(row, "name"));
            // Names are compared after trimming and case-sensitively. The first row with a name
            // wins, and later rows with the same name are dropped even if their description
            // differs.
            if (name.isEmpty() || !seen.add(name)) continue;
            String description = trim(Json.str(row, "description"));
            String category = trim(Json.str(row, "category"));
            // The command comes from the raw row, not the trimmed name, so a row's command hint
            // takes precedence over its name.
            entries.add(new Entry(name, description, category, SkillStack.commandOf(row)));
        }
        return entries;
    }

    /**
     * Filter entries by a query. Empty/blank query keeps everything in fetch order;
     * otherwise words are ANDed across name/description/category, leading "/" stripped,
     * ranked name-prefix > name > category > description (stable within a tier so fetch
     * order breaks ties).
     */
    public static List<Entry> search(List<Entry> entries, String query) {
        List<Entry> all = entries != null ? entries : Collections.<Entry>emptyList();
        List<String> tokens = words(query);
        // A blank query returns a fresh copy, so callers can change the result without touching
        // the input list.
        if (tokens.isEmpty()) return new ArrayList<>(all);
        Map<Entry, Integer> scored = new HashMap<>();
        List<Entry> kept = new ArrayList<>();
        for (Entry e : all) {
            String name = e.name.toLowerCase(Locale.ROOT);
            String category = e.category.toLowerCase(Locale.ROOT);
            String description = e.description.toLowerCase(Locale.ROOT);
            int score = 0;
            boolean match = true;
            for (String token : tokens) {
                // A lower score ranks first. Each token scores by the first field it hits. For
                // example, query "web se" on name "web_search" scores 0 + 1 = 1.
                if (name.startsWith(token)) score += 0;
                else if (name.contains(token)) score += 1;
                else if (category.contains(token)) score += 2;
                else if (description.contains(token)) score += 3;
                else { match = false; break; }
            }
            // Entry does not override equals, so the map is keyed by identity and two rows with
            // equal text stay separate.
            if (match) { scored.put(e, score); kept.add(e); }
        }
        // Collections.sort is stable, so equal scores keep fetch order.
        Collections.sort(kept, (x, y) -> Integer.compare(scored.get(x), scored.get(y)));
        return kept;
    }

    /** The composer fill on tap: the typed command plus a trailing space, or null. */
    public static String draft(Entry entry) {
        return entry != null && entry.command != null ? entry.command + " " : null;
    }

    /** The header count line ("113 skills" / "7 of 113 skills"). */
    public static String countLine(int matches, int total) {
        // The singular applies only when the counts match. For example, countLine(7, 113) gives "7
        // of 113 skills" and countLine(1, 1) gives "1 skill".
        String noun = total == 1 ? " skill" : " skills";
        return matches == total ? (total + noun) : (matches + " of " + total + " skills");
    }

    private static List<String> words(String query) {
        List<String> words = new ArrayList<>();
        if (query == null) return words;
        for (String raw : query.trim().toLowerCase(Locale.ROOT).split("\\s+")) {
            // Only one leading slash is stripped. A bare "/" becomes empty and is dropped, so "/"
            // alone acts like an empty query.
            String token = raw.startsWith("/") ? raw.substring(1) : raw;
            if (!token.isEmpty()) words.add(token);
        }
        return words;
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }
}
