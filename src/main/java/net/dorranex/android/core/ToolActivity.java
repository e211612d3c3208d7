package net.dorranex.android.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One recorded tool step of a conversation, convertible to and from a JSON-shaped map
 * ({@link #toMap}/{@link #fromMap}).
 *
 * <p>Restored text fields are bounded so pathological payloads can't blow memory.
 *
 * <p>{@code duration} is normalized finite-nonnegative (non-finite/negative dropped on restore).
 */
public final class ToolActivity {
    /** A tool still running. */
    public static final String RUNNING = "running";
    /** A tool that finished. */
    public static final String DONE = "done";
    /** A tool that ended in failure. */
    public static final String FAILED = "failed";

    /** Raw tag, e.g. {@code web_search}. */
    public String name;
    /** Preview text of the call. */
    public String preview;
    /** Outcome state; restored as {@link #DONE} when absent. */
    public String state;
    /** Tool result text (bounded); null when absent. */
    public String result;
    /** Tool-call id; null when absent. */
    public String callId;
    /** Tool-round duration in seconds, normalized finite-nonnegative; null when absent. */
    public Double duration;

    public ToolActivity(String name, String preview, String state) {
        this.name = name;
        this.preview = preview;
        this.state = state;
    }

    /** JSON-shaped map of all fields. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("name", name);
        map.put("preview", preview);
        map.put("state", state);
        map.put("result", result);
        map.put("call_id", callId);
        // Null fields are written as explicit null entries, not left out.
        map.put("duration", duration);
        return map;
    }

    /** Restore one stored map; null when the record is missing or has no name. */
    public static ToolActivity fromMap(Map<String, Object> raw) {
        if (raw == null) return null;
        String name = Json.str(raw, "name");
        // Only the name is required; every other field may be absent.
        if (name == null) return null;
        // An absent state restores as DONE, never as running.
        ToolActivity activity = new ToolActivity(name, Json.str(raw, "preview"), orDefault(Json.str(raw, "state")));
        // The preview is bounded after construction, with the same cap as result and callId.
        activity.preview = bounded(activity.preview);
        activity.result = bounded(Json.str(raw, "result"));
        activity.callId = bounded(Json.str(raw, "call_id"));
        Double seconds = Json.number(raw.get("duration"));
        // NaN, infinite and negative durations restore as null, while zero is kept.
        activity.duration = seconds != null && !seconds.isNaN() && !seconds.isInfinite() && !(seconds < 0) ? seconds : null;
        return activity;
    }

    // Recorded server text stays verbatim apart from the shared bound.
    private static String bounded(String t) {
        // One shared cap applies to every restored text field.
        return BoundedText.cap(t, 1_000_000);
    }

    private static String orDefault(String s) {
        return s != null ? s : DONE;
    }
}
