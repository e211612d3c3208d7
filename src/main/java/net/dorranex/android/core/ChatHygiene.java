/*
 * Cleans assistant text for display while the stored original stays untouched. isEnvelope drops
 * whole messages that are delegation, background-process, compaction or cron wrappers. Otherwise
 * assistantText runs a fixed pipeline: suffix stripping, style-marker removal, panel-line removal,
 * credential-code replacement and local-path hiding. Each stage returns its input unchanged when
 * it finds nothing. The line-removing stages collapse runs of blank lines and trim.
 */
package net.dorranex.android.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps operational text out of the reader while the stored transcript stays complete.
 */
public final class ChatHygiene {
    private static final String TRANSCRIPT_MARKER = "Full live transcript (complete tool/assistant trace)";
    public static final String CREDENTIAL_SENTENCE = "That needs a sign-in Mesh does not have.";
    private static final String DELEGATION_HEADER = "[ASYNC DELEGATION";

    private static final String[] SUFFIX_MARKERS = {"✦ i-have-adhd", "/i-have-adhd", "/caveman"};
    private static final Set<String> STYLE_TOKENS = new HashSet<>(Arrays.asList("✦", "i-have-adhd", "/i-have-adhd", "/caveman"));
    private static final String[] PROCESS_HEADERS = {
            "[IMPORTANT: Background process ",
            "[IMPORTANT: Background processes "
    };
    private static final Pattern PROCESS_COUNT =
            Pattern.compile("^\\[IMPORTANT: \\d+ background process(?:es)? completed");
    /**
     * The negative lookahead skips longer identifiers such as MESH_PANELS, while MESH_PANEL
     * followed by a colon or space still hides the whole line, including any leading indentation.
     */
    private static final Pattern PANEL_LINE = Pattern.compile("^\\s*MESH_PANEL(?![\\p{L}\\p{N}_]).*");
    /**
     * Matches a bracketed blocked_credential or blocked_config code plus an optional short
     * trailing phrase ending in "credential(s) missing" and an optional colon clause, so the code
     * and its explanation collapse into one sentence.
     */
    private static final Pattern CREDENTIAL_CODE = Pattern.compile(
            "\\[blocked_(?:credential|config)[^\\]]*\\](?:[ \\t]*[A-Za-z ]{0,40}credentials? (?:are |is )?missing(?::[^\\n]*)?\\.?)?");
    private static final String[] LOCAL_ROOTS = {
            "/home/", "/Users/", "/root/", "/var/", "/etc/", "/opt/", "/srv/", "/mnt/", "/tmp/", "/private/", "~/"
    };
    /**
     * The lookbehind rejects a root preceded by a word character, slash, colon, dot or tilde, so a
     * root segment inside a URL or a longer path is not matched on its own.
     */
    private static final String PATH = "(?<![\\w/:.~])(?:~|/(?:home|Users|root|var|etc|opt|srv|mnt|tmp|private))(?:/[\\w.@+\\-]+)+/?";
    private static final Pattern PATH_PATTERN = Pattern.compile(PATH);
    /**
     * A line that is only a path, optionally after bullets or numbering or a short label ending in
     * an ASCII or full-width colon, is dropped instead of rewritten.
     */
    private static final Pattern PATH_LINE = Pattern.compile(
            "^[\\s>*\\u2022\\-\\d.)]*(?:[^\\n]{0,100}?[:\\uFF1A]\\s*)?" + PATH + "\\s*$");
    private static final String SKILL_PREFIX = "/skill:";

    private ChatHygiene() {}

    public static boolean isInternal(String text) {
        if (text == null) return false;
        return text.contains(TRANSCRIPT_MARKER) || isEnvelope(text);
    }

    public static String assistantText(String text) {
        // Envelope text yields an empty string, not null.
        if (text == null || isEnvelope(text)) return "";
        String current = strippingPromptSuffix(text);
        current = removingStyleMarkerLines(current);
        current = removingPanelLines(current);
        current = replacingCredentialCodes(current);
        return hidingLocalPaths(current);
    }

    static boolean isEnvelope(String text) {
        if (text.contains("<delegation_result>")
                || text.contains("<delegation-result>")
                || text.contains("[Subagent result]")
                || text.contains("[Delegation result]")) return true;
        String trimmed = text.trim();
        if (trimmed.startsWith(DELEGATION_HEADER)) return true;
        for (String header : PROCESS_HEADERS) {
            if (trimmed.startsWith(header)) return true;
        }
        if (trimmed.startsWith("[")) {
            String lower = trimmed.toLowerCase(Locale.ROOT);
            if (lower.startsWith("[still in progress") || lower.startsWith("[context compaction")
                    || lower.contains("compaction boundary")) return true;
        }
        if (PROCESS_COUNT.matcher(trimmed).find()) return true;
        // Cron output needs both the header at the start and the separator anywhere in the text.
        return trimmed.startsWith("Cron job ") && text.contains("--- JOB OUTPUT ---");
    }

    static String strippingPromptSuffix(String text) {
        // The limit of -1 keeps trailing empty strings, so trailing blank lines reach the loop.
        List<String> lines = new ArrayList<>(Arrays.asList(text.split("\n", -1)));
        boolean removed = false;
        while (!lines.isEmpty()) {
            String last = lines.get(lines.size() - 1).trim();
            // Blank trailing lines are dropped while scanning, but the change only counts when an
            // artifact line is also removed: "Hi\n\n/caveman" becomes "Hi", while "Hi\n\n" is
            // returned as given.
            if (!last.isEmpty()) {
                if (!isArtifact(last)) break;
                removed = true;
            }
            lines.remove(lines.size() - 1);
        }
        return removed ? String.join("\n", lines).trim() : text;
    }

    static String removingStyleMarkerLines(String text) {
        // Cheap precheck: a line of only ✦ is kept when the text mentions neither adhd nor
        // /caveman.
        if (!text.contains("adhd") && !text.contains("/caveman")) return text;
        List<String> kept = new ArrayList<>();
        boolean removed = false;
        for (String line : text.split("\n", -1)) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty() && allStyleTokens(trimmed)) {
                removed = true;
                continue;
            }
            kept.add(line);
        }
        return removed ? joinCollapsed(kept) : text;
    }

    static String removingPanelLines(String text) {
        if (!text.contains("MESH_PANEL")) return text;
        List<String> kept = new ArrayList<>();
        boolean removed = false;
        for (String line : text.split("\n", -1)) {
            if (PANEL_LINE.matcher(line).matches()) removed = true;
            else kept.add(line);
        }
        return removed ? joinCollapsed(kept) : text;
    }

    static String replacingCredentialCodes(String text) {
        if (!text.contains("[blocked_credential") && !text.contains("[blocked_config")) return text;
        return CREDENTIAL_CODE.matcher(text)
                .replaceAll(Matcher.quoteReplacement(CREDENTIAL_SENTENCE));
    }

    static String hidingLocalPaths(String text) {
        // The roots are only a presence test. The first root found triggers one full pass that
        // handles every root through PATH_PATTERN and then returns.
        for (String marker : LOCAL_ROOTS) {
            if (!text.contains(marker)) continue;
            List<String> out = new ArrayList<>();
            boolean replaced = false;
            boolean fenced = false;
            for (String line : text.split("\n", -1)) {
                // Each fence line flips the state, so paths inside code blocks survive verbatim.
                if (line.trim().startsWith("```")) {
                    fenced = !fenced;
                    out.add(line);
                } else if (fenced) {
                    out.add(line);
                } else if (PATH_LINE.matcher(line).find()) {
                    replaced = true;
                } else {
                    Matcher matcher = PATH_PATTERN.matcher(line);
                    if (!matcher.find()) {
                        out.add(line);
                    } else {
                        // The probe find consumed the first match, so the matcher is reset before
                        // rewriting.
                        matcher.reset();
                        StringBuffer rewritten = new StringBuffer();
                        while (matcher.find()) {
                            // "/home/u/notes.txt" becomes "notes.txt"; split drops trailing
                            // empties, so "/home/u/docs/" becomes "docs".
                            String[] parts = matcher.group().split("/");
                            String name = parts.length == 0 ? "" : parts[parts.length - 1];
                            if (name.isEmpty()) name = "a file";
                            // The file name is inserted literally, never as a replacement pattern.
                            matcher.appendReplacement(rewritten, Matcher.quoteReplacement(name));
                        }
                        matcher.appendTail(rewritten);
                        out.add(rewritten.toString());
                        replaced = true;
                    }
                }
            }
            return replaced ? joinCollapsed(out) : text;
        }
        return text;
    }

    private static boolean isArtifact(String line) {
        for (String marker : SUFFIX_MARKERS) {
            if (line.startsWith(marker)) return true;
        }
        if (line.startsWith(TRANSCRIPT_MARKER)) return true;
        boolean sawSkill = false;
        // Tokens split on whitespace or plus, so "/skill:a + /skill:b" is an artifact but
        // "/skill:a note" is not.
        for (String token : line.split("[\\s+]+")) {
            if (token.isEmpty()) continue;
            if (!token.startsWith(SKILL_PREFIX)) return false;
            sawSkill = true;
        }
        // A line made only of separators has no tokens and is not an artifact.
        return sawSkill;
    }

    private static boolean allStyleTokens(String line) {
        // The line is already trimmed, so no empty token appears; "✦ /caveman" qualifies.
        for (String token : line.split("\\s+")) {
            if (!STYLE_TOKENS.contains(token)) return false;
        }
        return true;
    }

    private static String joinCollapsed(List<String> lines) {
        String joined = String.join("\n", lines);
        while (joined.contains("\n\n\n")) joined = joined.replace("\n\n\n", "\n\n");
        return joined.trim();
    }
}
