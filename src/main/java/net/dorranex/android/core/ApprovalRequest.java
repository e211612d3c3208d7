/*
 * Holds one pending approval and converts it to and from a gateway map. fromMap fills defaults, so
 * a decoded request always has a non-empty choice list and a command string. toMap writes the same
 * snake_case keys that fromMap reads.
 */
package net.dorranex.android.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Decoded pending approval. Pure. */
public final class ApprovalRequest {
    public final String runId;
    public final String requestId;
    public final String command;
    public final String detail;
    public final List<String> choices;

    public ApprovalRequest(String runId, String requestId, String command, String detail,
                           List<String> choices) {
        this.runId = runId; this.requestId = requestId; this.command = command;
        this.detail = detail; this.choices = choices;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("run_id", runId); m.put("request_id", requestId);
        m.put("command", command); m.put("detail", detail);
        // Copies choices so the returned map does not share this object's list.
        m.put("choices", new ArrayList<>(choices));
        return m;
    }

    /** Gateway JSON -> request, or null when the map is null. Defaults choices to once/deny. */
    public static ApprovalRequest fromMap(Map<String, Object> m) {
        if (m == null) return null;
        List<String> choices = new ArrayList<>();
        List<Object> arr = Json.asArray(m.get("choices"));
        // Only String entries are kept; a missing or non-array value leaves the list empty.
        if (arr != null) for (Object o : arr) if (o instanceof String) choices.add((String) o);
        // An empty result, including an array holding only non-strings, becomes the pair once,
        // deny in that order.
        if (choices.isEmpty()) { choices.add("once"); choices.add("deny"); }
        String cmd = Json.str(m, "command");
        return new ApprovalRequest(Json.str(m, "run_id"), Json.str(m, "request_id"),
                cmd != null ? cmd : "Approval required", Json.str(m, "detail"), choices);
    }
}
