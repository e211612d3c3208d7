/*
 * Turns a run's tool activity records and reasoning text into short labels and rows for a detail
 * view. steps maps each non-null ToolActivity through stepName, stepSummary, status and
 * stepResult. Those helpers share clean, which folds whitespace and control characters into single
 * spaces and shortens over-long text, ending it with an ellipsis. Expansion is a synchronized,
 * bounded set of open disclosure keys: opening a new key past the limit closes the one opened
 * earliest.
 */
package net.dorranex.android.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Plain-language run-detail presentation policy. Ordinary users see understandable activity,
 * while exact commands remain a second line for transparency.
 */
public final class RunDetail {
    /**
     * One display row. running and failed come from the tool's state string, so both are false for
     * "done" or any other state.
     */
    public static final class Step {
        public final String name;
        public final String status;
        public final String summary;
        public final String result;
        public final boolean running;
        public final boolean failed;

        /**
         * The parameters run name, summary, status, result, which differs from the field order;
         * steps passes its arguments in this parameter order.
         */
        Step(String name, String summary, String status, String result,
             boolean running, boolean failed) {
            this.name = name;
            this.summary = summary;
            this.status = status;
            this.result = result;
            this.running = running;
            this.failed = failed;
        }
    }

    /**
     * Each limit counts the trailing ellipsis, because clean and stepResult cap text at one less
     * than the limit before adding it.
     */
    public static final int PREVIEW_LIMIT = 90;
    public static final int RESULT_LIMIT = 400;
    public static final int SUMMARY_LIMIT = 120;

    private static final String ELLIPSIS = "\u2026";

    private RunDetail() {}

    /**
     * Null entries are skipped, so the list can be shorter than the input. A null or empty input
     * gives the shared immutable empty list.
     */
    public static List<Step> steps(List<ToolActivity> tools) {
        if (tools == null || tools.isEmpty()) {
            return Collections.emptyList();
        }
        List<Step> out = new ArrayList<Step>(tools.size());
        for (ToolActivity tool : tools) {
            if (tool == null) {
                continue;
            }
            out.add(new Step(
                    stepName(tool),
                    stepSummary(tool),
                    status(tool),
                    stepResult(tool),
                    "running".equals(tool.state),
                    "failed".equals(tool.state)
            ));
        }
        return out;
    }

    /**
     * Only the first character is upper-cased, so "read_file" becomes "Read file" and "web-search
     * tool" becomes "Web search tool". A name that is blank or made only of separators gives
     * "Activity".
     */
    public static String stepName(ToolActivity tool) {
        String name = tool.name == null ? "" : tool.name.trim();
        if (name.startsWith("subagent:")) {
            return "Helper";
        }
        String words = name.replace('_', ' ').replace('-', ' ').replaceAll("\\s+", " ").trim();
        if (words.isEmpty()) {
            return "Activity";
        }
        return Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }

    /**
     * Choose the human summary for the primary row; generic labels and a raw JSON preview are not
     * used as a summary.
     */
    public static String stepSummary(ToolActivity tool) {
        // Subagent cards are named "subagent: <goal>", so "subagent: Find docs" yields the summary
        // "Find docs".
        String name = tool.name == null ? "" : tool.name.trim();
        if (name.startsWith("subagent:")) {
            String summary = clean(name.substring("subagent:".length()), SUMMARY_LIMIT);
            return summary.isEmpty() ? null : summary;
        }
        ToolPresentation presentation = ToolPresentation.from(tool);
        // For these four tools the presentation title is used and the preview is never a fallback;
        // other tools use the subtitle and may fall back to the preview.
        boolean identifyingResource = name.equals("web_search")
                || name.equals("read_file")
                || name.equals("write_file")
                || name.equals("terminal");
        String presented = meaningful(identifyingResource
                ? presentation.title : presentation.subtitle, tool);
        if (presented != null || identifyingResource || tool.preview == null) {
            return presented;
        }
        String fallback = tool.preview.trim();
        // A preview starting with '{' or '[' is taken as raw JSON and shows no summary.
        if (fallback.isEmpty() || fallback.charAt(0) == '{' || fallback.charAt(0) == '[') {
            return null;
        }
        return meaningful(fallback, tool);
    }

    /**
     * Rejects generic labels and text that only repeats the row name. For example, a tool
     * "list_dir" whose subtitle is "list dir" matches stepName "List dir" ignoring case, so it
     * returns null.
     */
    private static String meaningful(String value, ToolActivity tool) {
        if (value == null) {
            return null;
        }
        String summary = clean(value, SUMMARY_LIMIT);
        if (summary.isEmpty() || summary.equals("Activity") || summary.equals("Document")
                || summary.equals("Terminal") || summary.equals("Web search")
                || summary.equalsIgnoreCase(stepName(tool))) {
            return null;
        }
        return summary;
    }

    /**
     * A null or unknown state counts as "Done". A running row never shows a duration. A finished
     * one shows it after a middle dot, as in "Done · 2.3s".
     */
    public static String status(ToolActivity tool) {
        if ("running".equals(tool.state)) {
            return "Running";
        }
        String base = "failed".equals(tool.state) ? "Didn't work" : "Done";
        String duration = duration(tool.duration);
        return duration == null ? base : base + " \u00b7 " + duration;
    }

    /**
     * Locale.ROOT keeps '.' as the decimal point. Under a minute, the value is formatted to one
     * decimal, so 59.96 prints as "60.0s". From 60 up, it is rounded to whole seconds, so 125.4
     * becomes 125 and prints as "2m 05s".
     */
    public static String duration(Double seconds) {
        if (seconds == null || seconds.isNaN() || seconds.isInfinite() || seconds < 0) {
            return null;
        }
        if (seconds < 60) {
            return String.format(Locale.ROOT, "%.1fs", seconds);
        }
        long total = Math.round(seconds.doubleValue());
        return String.format(Locale.ROOT, "%dm %02ds", total / 60, total % 60);
    }

    /**
     * Removes carriage returns, turns other control characters (tabs included) into spaces, strips
     * spaces around newlines and squeezes three or more newlines into one blank line.
     */
    public static String stepResult(ToolActivity tool) {
        if (tool.result == null) {
            return null;
        }
        String capped = BoundedText.cap(tool.result, 800);
        String text = capped.replace("\r", "")
                .replaceAll("[\\p{Cntrl}&&[^\n]]", " ")
                .replaceAll("[ ]*\n[ ]*", "\n")
                .replaceAll("\n{3,}", "\n\n")
                .trim();
        if (text.isEmpty()) {
            return null;
        }
        // The ellipsis marks text that was shortened either here or by the initial cap.
        if (text.length() <= RESULT_LIMIT && capped.length() >= tool.result.length()) {
            return text;
        }
        // For example, a 500-character result passes the 800 cap untouched but exceeds 400 after
        // cleanup, so it is cut to 399 characters, trimmed and given an ellipsis.
        return BoundedText.cap(text, RESULT_LIMIT - 1).trim() + ELLIPSIS;
    }

    /** Disclosure language for the steps list; singular work is grammatical. */
    public static String stepsToggle(int count, boolean expanded) {
        if (expanded) {
            return "Hide steps";
        }
        // Zero gives "Show 0 steps"; only exactly one uses the singular.
        return count == 1 ? "Show 1 step" : "Show " + count + " steps";
    }

    public static String thinkingToggle(boolean expanded) {
        return expanded ? "Hide thinking" : "Show thinking";
    }

    /**
     * Returns the first line that is non-blank after cleaning, limited to 90 characters. Null or
     * all-blank reasoning gives "". A stray '\r' is a control character, so clean turns it into a
     * space.
     */
    public static String thinkingPreview(String reasoning) {
        if (reasoning == null) {
            return "";
        }
        for (String line : reasoning.split("\n")) {
            String preview = clean(line, PREVIEW_LIMIT);
            if (!preview.isEmpty()) {
                return preview;
            }
        }
        return "";
    }

    public static boolean hasThinking(String reasoning) {
        return reasoning != null && !reasoning.trim().isEmpty();
    }

    /** Reveal state: collapsed by default, bounded, the oldest opened key evicted first. */
    public static final class Expansion {
        /**
         * Opening a key when 64 are already open evicts exactly one, the earliest opened, because
         * keys are added one at a time.
         */
        public static final int MAX_OPEN = 64;
        /**
         * Closing a key and reopening it moves it to the end of the insertion order, so it becomes
         * the newest again.
         */
        private final Set<String> open = new LinkedHashSet<String>();

        /**
         * The prefixes keep separate namespaces, so a run's thinking and its steps open and close
         * independently.
         */
        public static String thinkingKey(String runId) { return "thinking:" + runId; }
        public static String stepsKey(String runId) { return "steps:" + runId; }

        public synchronized boolean isOpen(String key) { return open.contains(key); }

        /**
         * Returns the key's new state: false when it was open and is now closed, true when it has
         * just been opened.
         */
        public synchronized boolean toggle(String key) {
            if (open.remove(key)) {
                return false;
            }
            open.add(key);
            while (open.size() > MAX_OPEN) {
                Iterator<String> iterator = open.iterator(); // insertion order -> oldest opened first.
                iterator.next();
                iterator.remove();
            }
            return true;
        }

        public synchronized void clear() { open.clear(); }
        /**
         * Closes one key; clear closes every key.
         */
        public synchronized void forget(String key) { open.remove(key); }
    }

    /**
     * Runs of whitespace and control characters, newlines included, become single spaces. With max
     * 120, a 200-character value is capped to 119, trimmed and given an ellipsis.
     */
    private static String clean(String value, int max) {
        String collapsed = value.replaceAll("[\\p{Cntrl}\\s]+", " ").trim();
        if (collapsed.length() <= max) {
            return collapsed;
        }
        return BoundedText.cap(collapsed, max - 1).trim() + ELLIPSIS;
    }
}
