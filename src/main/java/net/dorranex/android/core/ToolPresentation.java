package net.dorranex.android.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gateway tool events translated into calm, scannable work summaries.
 *
 * The tile (title + icon) and the row verb come from a small list of everyday tools we
 * recognize; other calls fall back to a humanized name. The finished caption places calls
 * coarsely ("the web", "Files") via {@link #place}, never echoing their arguments.
 *
 * Tool previews are treated as opaque JSON-ish text: only well-known argument keys are read,
 * and a preview that looks like a JSON object or array is never rendered verbatim.
 */
public final class ToolPresentation {
    /** The tile glyph. */
    public enum Icon { GLOBE, DOCUMENT, TERMINAL }

    public final String title;
    public final String subtitle;
    public final Icon icon;

    private ToolPresentation(String title, String subtitle, Icon icon) {
        this.title = title;
        this.subtitle = subtitle;
        this.icon = icon;
    }

    /** Tile-level form: title + subtitle + icon. */
    public static ToolPresentation from(ToolActivity activity) {
        String name = activity.name != null ? activity.name : "Activity";
        // Full JSON parsing is tried first. A cut-off object falls back to its leading string
        // pairs.
        Map<String, Object> args = Json.parseObject(activity.preview);
        if (args == null) args = leadingStrings(activity.preview);
        // Raw JSON-looking previews are never shown; their arguments survive only as parsed keys.
        String plainPreview = activity.preview == null ? null : activity.preview.trim();
        // The raw preview serves as a fallback title only when it does not look like a JSON object
        // or array.
        if (plainPreview != null && (plainPreview.startsWith("{") || plainPreview.startsWith("["))) plainPreview = null;

        if (name.equals("web_search")) {
            String query = first(args, "query", "q", "search_term");
            if (query == null) query = plainPreview;
            return new ToolPresentation(query != null ? shortText(query, 64) : "Web search", "Web search", Icon.GLOBE);
        }
        if (name.equals("write_file") || name.equals("read_file")) {
            String filename = first(args, "path", "filename", "file_path");
            String base = filename != null ? filename : "Document";
            // Both separators are handled. A trailing slash leaves an empty base name, which
            // becomes "Document".
            int slash = base.replace('\\', '/').lastIndexOf('/');
            String baseName = base.substring(slash + 1);
            if (baseName.isEmpty()) baseName = "Document";
            // The Markdown extension check ignores case.
            String kind = (baseName.toLowerCase(Locale.ROOT).endsWith(".md") || baseName.toLowerCase(Locale.ROOT).endsWith(".markdown"))
                    ? "Markdown" : "Document";
            return new ToolPresentation(shortText(baseName, 64), name.equals("write_file") ? ("Edited · " + kind) : kind, Icon.DOCUMENT);
        }
        if (name.equals("terminal")) {
            String cmd = first(args, "command", "cmd");
            if (cmd == null) cmd = plainPreview;
            return new ToolPresentation(cmd != null ? shortText(cmd, 64) : "Terminal", "Terminal", Icon.TERMINAL);
        }
        // Subagent names stay verbatim; other names have underscores and hyphens turned into
        // spaces, so "calendar_lookup" becomes "Calendar lookup".
        String title = name.startsWith("subagent:") ? name : name.replace('_', ' ').replace('-', ' ');
        title = title.replaceAll("\\s+", " ").trim();
        if (title.isEmpty()) title = "Activity";
        // The title is non-empty here, and only its first character is uppercased.
        title = Character.toUpperCase(title.charAt(0)) + title.substring(1);
        String sub = null;
        if (args != null) {
            for (Object value : args.values()) {
                // The subtitle is the first non-blank string argument, in the parsed key order.
                if (value instanceof String && !((String) value).trim().isEmpty()) {
                    sub = shortText((String) value, 40);
                    break;
                }
            }
        }
        return new ToolPresentation(shortText(title, 64), sub != null ? sub : "Activity", Icon.TERMINAL);
    }

    /** The "what is happening" phrase for a row, derived from the tool name. */
    public static String verb(ToolActivity activity) {
        String name = activity.name != null ? activity.name : "";
        if (name.startsWith("subagent:")) return HELPER;
        switch (name) {
            case "web_search": case "search":
                return "Searching the web";
            case "web_fetch": case "read_url": case "browser":
                return "Reading a page";
            case "read_file":
                return "Reading a file";
            case "write_file":
                return "Saving a file";
            case "terminal": case "shell": case "execute_code":
                return "Working it out";
            case "calendar": case "calendar_lookup":
                return "Checking your calendar";
            case "email": case "gmail":
                return "Checking email";
            default:
                return WORKING;
        }
    }

    /**
     * Coarse placement for the finished caption: the SURFACE touched, never the tool's
     * arguments. Null = not mappable.
     */
    private static String place(ToolActivity activity) {
        String name = activity.name != null ? activity.name : "";
        if (name.startsWith("subagent:")) return "a helper";
        switch (name) {
            case "web_search": case "search": case "web_fetch": case "read_url": case "browser":
                return "the web";
            case "read_file": case "write_file":
                return "Files";
            case "calendar": case "calendar_lookup":
                return "Calendar";
            case "email": case "gmail":
                return "Email";
            default:
                return null;
        }
    }

    /** Mid-run line: "Working · <verb>" for the last running step, plus a step count when there is more than one step. */
    public static String liveLine(List<ToolActivity> tools) {
        ToolActivity current = null;
        // When several steps are running, the last one in the list wins.
        for (ToolActivity t : tools) if (ToolActivity.RUNNING.equals(t.state)) current = t;
        if (current == null) return WORKING;
        String verb = verb(current);
        String base = verb.equals(WORKING) ? WORKING : (WORKING + " · " + verb);
        // The count is the total number of steps, not the position of the running one. For
        // example, three tools give "Working · Reading a page · step 3".
        return tools.size() > 1 ? (base + " · step " + tools.size()) : base;
    }

    /** One summary caption for the finished steps, or null when there are none. */
    public static String finishedCaption(List<ToolActivity> tools) {
        if (tools.isEmpty()) return null;
        LinkedHashSet<String> places = new LinkedHashSet<>();
        // Each place is listed once, in the order first seen.
        for (ToolActivity t : tools) { String p = place(t); if (p != null) places.add(p); }
        String steps = tools.size() == 1 ? "1 step" : (tools.size() + " steps");
        if (places.isEmpty()) return "Worked on " + steps;
        // For example, places the web, Files and Calendar over four tools give "Used the web,
        // Files and Calendar · 4 steps".
        return "Used " + joinWords(new ArrayList<>(places)) + " · " + steps;
    }

    /** The exception label ("1 step didn't work"), or null when nothing failed. */
    public static String failedLabel(List<ToolActivity> tools) {
        int failed = 0;
        for (ToolActivity t : tools) if (ToolActivity.FAILED.equals(t.state)) failed++;
        if (failed == 0) return null;
        return failed == 1 ? "1 step didn't work" : (failed + " steps didn't work");
    }

    private static String joinWords(List<String> words) {
        // The only caller passes a non-empty list.
        if (words.size() == 1) return words.get(0);
        return String.join(", ", words.subList(0, words.size() - 1))
                + " and " + words.get(words.size() - 1);
    }

    // One leading "key":"value" string pair, continuing where the last match ended; the final value may be unterminated.
    private static final Pattern STRING_PAIR = Pattern.compile("\\G[\\s{,]*\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.?)*)(?:\"|$)");

    /**
     * String key/values recovered from the leading part of a {@code {...}} preview that fails full {@link Json}
     * parsing (e.g. cut off mid-value), so known keys can still be read.
     */
    private static Map<String, Object> leadingStrings(String preview) {
        if (preview == null) return null;
        String trimmed = preview.trim();
        if (!trimmed.startsWith("{")) return null;
        Map<String, Object> out = new LinkedHashMap<>();
        // The match runs on the untrimmed preview. Because of \G, scanning stops at the first pair
        // whose value is not a string, such as a number.
        Matcher m = STRING_PAIR.matcher(preview);
        while (m.find()) {
            String candidate = m.group(2);
            // A lone trailing backslash is a cut-off escape; an escaped backslash (\\) is kept.
            if (candidate.endsWith("\\") && !candidate.endsWith("\\\\")) candidate = candidate.substring(0, candidate.length() - 1);
            // The value is re-parsed inside a one-key object so its escapes decode. If that fails,
            // the escaped text is kept as-is.
            Map<String, Object> decoded = Json.parseObject("{\"v\":\"" + candidate + "\"}");
            out.put(m.group(1), decoded != null ? decoded.get("v") : candidate);
            if (m.end() == preview.length()) break;   // an unterminated final value ends the scan
        }
        return out.isEmpty() ? null : out;
    }

    private static String first(Map<String, Object> args, String... keys) {
        for (String key : keys) {
            // Keys are tried in order, and a blank value falls through to the next key.
            String value = Json.str(args, key);
            if (value != null && !value.trim().isEmpty()) return value;
        }
        return null;
    }

    /**
     * liveLine compares against WORKING to avoid printing "Working · Working".
     */
    static final String WORKING = "Working", HELPER = "Helper";

    /** Collapse all whitespace/control runs to single spaces and bound for a calm label. */
    private static String shortText(String value, int limit) {
        String collapsed = value.replaceAll("[\\p{Cntrl}\\s]+", " ").trim();
        if (collapsed.length() <= limit) return collapsed;
        // The text is cut to limit - 1 to leave room for the ellipsis. For example, limit 64 keeps
        // 63 characters plus "…".
        return BoundedText.cap(collapsed, limit - 1) + "…";
    }
}
