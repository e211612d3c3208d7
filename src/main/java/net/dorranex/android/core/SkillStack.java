package net.dorranex.android.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The skill drawer model: the user stacks up to five skills, each named by a slash command
 * hint (the row's <code>command</code>, else its name).
 * <p>
 * Only command hints are stackable: a skill with no resolvable hint has no command.
 */
public final class SkillStack {
    private SkillStack() {}

    /** Maximum stacked skills per run. */
    public static final int MAX = 5;

    /** Normalize a raw slash-command hint; non-conforming values are rejected, not mangled. */
    private static String normalize(String raw) {
        if (raw == null) return null;
        String value = raw.trim();
        if (value.isEmpty()) return null;
        // The slash is prepended, so "search" and "/search" normalize to the same command.
        if (!value.startsWith("/")) value = "/" + value;
        // After trimming and prefixing, this length is under 2 only for a bare "/".
        if (value.length() < 2) return null;
        // Single token: commands are never multi-word.
        if (containsWhitespace(value)) return null;
        return value;
    }

    /**
     * The stackable command for one catalog row: the normalized hint when present, else the
     * skill name in case it is itself a command token, else null.
     */
    public static String commandOf(Map<String, Object> row) {
        String hint = normalize(Json.str(row, "command"));
        if (hint != null) return hint;
        return normalize(Json.str(row, "name"));
    }

    /** The ordered stackable command list for a catalog slice, de-duplicated. */
    public static List<String> commands(List<Map<String, Object>> rows) {
        // The set keeps first-seen order and drops repeated commands.
        Set<String> out = new LinkedHashSet<>();
        for (Map<String, Object> row : rows) {
            String command = commandOf(row);
            if (command != null) out.add(command);
        }
        return new ArrayList<>(out);
    }

    /**
     * The selection the drawer actually stacks for a run: the staged commands (in insertion
     * order, de-duplicated) intersected with the live commands, capped at {@link #MAX}.
     */
    public static List<String> select(List<String> staged, Collection<String> live) {
        List<String> out = new ArrayList<>();
        if (staged == null) return out;
        for (String item : staged) {
            String command = normalize(item);
            if (command == null) continue;
            // live must be non-null, and it is checked against normalized forms, so it should hold
            // commands as produced by commands().
            if (!live.contains(command)) continue;
            if (out.contains(command)) continue;
            // The cap is checked only after the invalid, not-live and duplicate checks, so skipped
            // items never count toward the five.
            if (out.size() == MAX) break;
            out.add(command);
        }
        return out;
    }

    /** The message to send: the selected commands, then the trimmed free text. */
    public static String build(List<String> staged, Collection<String> live, String freeText) {
        String text = freeText == null ? "" : freeText.trim();
        List<String> chosen = select(staged, live);
        if (chosen.isEmpty()) return text;
        StringBuilder out = new StringBuilder(String.join(" ", chosen));
        // For example, staged ["search", "/search"], live {"/search"} and freeText " hi " give
        // "/search hi".
        if (!text.isEmpty()) out.append(' ').append(text);
        return out.toString();
    }

    /**
     * Command -> description registry, paired by index; the first occurrence of a command wins
     * and a missing description becomes "".
     */
    public static Map<String, String> registry(List<String> liveCommands, List<String> descriptions) {
        Map<String, String> out = new LinkedHashMap<>();
        if (liveCommands == null) return out;
        for (int i = 0; i < liveCommands.size(); i++) {
            String command = normalize(liveCommands.get(i));
            if (command == null) continue;
            if (out.containsKey(command)) continue;
            // i indexes the raw list, so a skipped or duplicate command still uses up its
            // description slot. When descriptions is shorter, the value is "".
            String description = descriptions != null && i < descriptions.size() ? descriptions.get(i) : null;
            out.put(command, description != null ? description : "");
        }
        return out;
    }

    /**
     * Re-bind rule for pending text: it survives a re-bind only when preservation was
     * requested and the identity before and after restore is the same non-null value.
     */
    public static boolean keepOnBind(boolean preserve, String liveBeforeRestore, String liveAfterRestore) {
        // A null identity before restore never keeps the text, even when the identity after
        // restore is also null.
        return preserve && liveBeforeRestore != null && liveBeforeRestore.equals(liveAfterRestore);
    }

    private static boolean containsWhitespace(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (Character.isWhitespace(text.charAt(i))) return true;
        }
        return false;
    }
}
