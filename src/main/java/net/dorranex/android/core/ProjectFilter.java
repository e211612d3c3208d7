package net.dorranex.android.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Which conversations belong in the picker. Sessions whose source is a machine-written
 * tag (cron, oneshot, subagent, webhook, tasks) are hidden. */
public final class ProjectFilter {
    private ProjectFilter() {}

    private static final Set<String> HIDDEN_SOURCES = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList("cron", "oneshot", "subagent", "webhook", "tasks")));

    public static boolean isHidden(String source) {
        // Trimmed and lowercased with Locale.ROOT, so " Cron " is hidden on any device locale. A
        // null source stays visible.
        return source != null && HIDDEN_SOURCES.contains(source.trim().toLowerCase(Locale.ROOT));
    }

    public static List<ChatSession> visible(List<ChatSession> sessions) {
        List<ChatSession> shown = new ArrayList<>(sessions.size());
        for (ChatSession session : sessions) if (!isHidden(session.source)) shown.add(session);
        return shown;
    }
}
