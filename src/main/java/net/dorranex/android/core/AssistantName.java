package net.dorranex.android.core;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Neutral assistant labels shown by Mesh. Pure. */
public final class AssistantName {
    public static final String FALLBACK = "Bauer";
    private static final Set<String> HIDDEN = new HashSet<>(Arrays.asList(
            "default", "discord", "pc-worker", "nexus", "default assistant", "hermes", "hermes agent"));

    private AssistantName() {}

    /** Blank or generic gateway names are shown as the default Bauer identity. */
    public static String display(String raw) {
        if (raw == null) return FALLBACK;
        String t = raw.trim();
        if (t.isEmpty()) return FALLBACK;
        // Locale.ROOT keeps the match independent of the device language.
        String key = t.toLowerCase(Locale.ROOT);
        // "Bauer" in any casing maps to FALLBACK. Other names come back trimmed, with their casing
        // kept.
        return key.equals("bauer") || HIDDEN.contains(key) ? FALLBACK : t;
    }
}
