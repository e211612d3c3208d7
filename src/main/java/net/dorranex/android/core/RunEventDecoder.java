/*
 * Turns one server-sent-event frame into an optional sequence number plus the run events it
 * carries. decode parses the frame data as a JSON object and takes the event name from its "event"
 * field, or else the SSE event name. It takes the sequence from the payload "seq", or else a
 * purely numeric SSE id, and passes the name and payload to events. events maps each known name to
 * at most one RunEvent, filling its fields from the payload. approval builds the ApprovalRequest
 * for approval frames. RunSnapshot.apply consumes the resulting Item.
 */
package net.dorranex.android.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Decoder for Gateway run SSE payloads. Unknown frames are ignored; an interrupted run is
 * represented as a cancelled run.
 */
public final class RunEventDecoder {
    /** Decoded item plus its optional Gateway sequence for deduplication. */
    public static final class Item {
        /**
         * Null means the frame is unsequenced. Otherwise it lies between 0 and Integer.MAX_VALUE.
         */
        public final Integer seq;
        /**
         * Never null. It is empty for unknown or skipped frames and otherwise holds one event.
         */
        public final List<RunEvent> events;

        public Item(Integer seq, List<RunEvent> events) {
            this.seq = seq;
            this.events = events;
        }
    }

    private RunEventDecoder() {}

    /** Returns null when the payload is not a JSON object. */
    public static Item decode(SseEvent frame) {
        Map<String, Object> data = Json.parseObject(frame.data);
        if (data == null) {
            return null;
        }
        // The payload's own "event" field takes precedence over the SSE event name. With neither,
        // the name is "", which matches no case and yields no events.
        String event = Json.str(data, "event");
        if (event == null) {
            event = frame.name == null ? "" : frame.name;
        }
        Integer seq = null;
        Long sequence = Json.integer(data.get("seq"));
        // A negative or out-of-int-range "seq" is not used; the frame id is tried instead.
        if (sequence != null && sequence >= 0 && sequence <= Integer.MAX_VALUE) {
            seq = sequence.intValue();
        } else if (frame.id != null && !frame.id.isEmpty()) {
            // Only a pure non-negative integer is trusted as a sequence; any other id leaves the
            // frame unsequenced (null) so the snapshot keeps its prior high-water mark.
            boolean pure = true;
            for (int i = 0; i < frame.id.length(); i++) {
                char c = frame.id.charAt(i);
                if (c < '0' || c > '9') { pure = false; break; }
            }
            if (pure) {
                try {
                    long parsed = Long.parseLong(frame.id);
                    // An id such as "3000000000" parses as a long but exceeds the int range, so
                    // seq stays null.
                    if (parsed <= Integer.MAX_VALUE) {
                        seq = (int) parsed;
                    }
                } catch (NumberFormatException ignored) {
                    // Too large for a long: the frame stays unsequenced.
                }
            }
        }
        return new Item(seq, events(event, data));
    }

    public static List<RunEvent> events(String name, Map<String, Object> data) {
        // Read for every frame but used only by approval frames.
        String runId = orEmpty(Json.str(data, "run_id"));
        switch (name) {
            case "message.delta": {
                // A delta frame without a "delta" string produces no events.
                String text = Json.str(data, "delta");
                return text == null ? Collections.<RunEvent>emptyList() : one(text(RunEvent.Kind.DELTA, text));
            }
            case "message.interim": {
                // Only an explicit true skips the frame; a missing or false flag yields a
                // COMMENTARY event.
                if (Boolean.TRUE.equals(Json.bool(data, "already_streamed"))) {
                    return Collections.emptyList();
                }
                String text = Json.str(data, "text");
                return text == null ? Collections.<RunEvent>emptyList() : one(text(RunEvent.Kind.COMMENTARY, text));
            }
            case "reasoning.available": {
                String text = Json.str(data, "text");
                if (text == null || text.trim().isEmpty()) {
                    return Collections.emptyList();
                }
                // Each chunk is trimmed and followed by a blank line, so chunks " a " and "b"
                // accumulate in the snapshot as "a\n\nb\n\n".
                return one(text(RunEvent.Kind.REASONING, text.trim() + "\n\n"));
            }
            case "tool.started": {
                RunEvent event = new RunEvent(RunEvent.Kind.TOOL_STARTED);
                // A missing tool name becomes "tool", so RunSnapshot always has a name to match a
                // completion against its start.
                event.name = or(Json.str(data, "tool"), "tool");
                event.preview = nonEmpty(Json.str(data, "preview"));
                return one(event);
            }
            case "tool.completed": {
                RunEvent event = new RunEvent(RunEvent.Kind.TOOL_FINISHED);
                event.name = or(Json.str(data, "tool"), "tool");
                // Only a JSON true marks a failure. duration may be null when absent.
                event.failed = Boolean.TRUE.equals(Json.bool(data, "error"));
                event.duration = Json.number(data.get("duration"));
                event.preview = nonEmpty(Json.str(data, "preview"));
                return one(event);
            }
            case "subagent.start": {
                RunEvent event = new RunEvent(RunEvent.Kind.SUBAGENT_STARTED);
                String id = Json.str(data, "subagent_id");
                // The subagent id is preferred over delegation_id, and "" is used when neither
                // exists. RunSnapshot uses this value as the card's callId.
                event.name = orEmpty(id == null ? Json.str(data, "delegation_id") : id);
                String goal = Json.str(data, "goal");
                if (goal == null) {
                    goal = Json.str(data, "preview");
                }
                // The goal is used, else the preview, else "Subagent"; this text goes into the
                // card's name.
                event.text = goal == null ? "Subagent" : goal;
                return one(event);
            }
            case "subagent.complete": {
                RunEvent event = new RunEvent(RunEvent.Kind.SUBAGENT_FINISHED);
                String id = Json.str(data, "subagent_id");
                event.name = orEmpty(id == null ? Json.str(data, "delegation_id") : id);
                // The raw status is kept; RunSnapshot treats only "failed" or "error" as a
                // failure.
                event.status = Json.str(data, "status");
                event.text = nonEmpty(Json.str(data, "summary"));
                return one(event);
            }
            case "approval.request": {
                RunEvent event = new RunEvent(RunEvent.Kind.APPROVAL);
                event.approval = approval(runId, data);
                return one(event);
            }
            case "approval.responded":
                return one(new RunEvent(RunEvent.Kind.APPROVAL_RESOLVED));
            case "run.completed": {
                RunEvent event = new RunEvent(RunEvent.Kind.COMPLETED);
                // The output may be null. RunSnapshot then keeps the text already streamed.
                event.text = Json.str(data, "output");
                return one(event);
            }
            case "run.failed": {
                RunEvent event = new RunEvent(RunEvent.Kind.FAILED);
                // Uses "error", else "message", else the shared fallback text.
                String error = Json.str(data, "error");
                if (error == null) {
                    error = Json.str(data, "message");
                }
                event.text = error == null ? RunEvent.FAILED_FALLBACK_TEXT : error;
                return one(event);
            }
            case "run.cancelled":
            // An interrupted run is reported the same way as a cancelled one.
            case "run.interrupted":
                return one(new RunEvent(RunEvent.Kind.CANCELLED));
            default:
                return Collections.emptyList();
        }
    }

    public static ApprovalRequest approval(String runId, Map<String, Object> data) {
        // The summary is the command, else the description, else "Approval required". When there
        // is no command, the summary and the description are the same text.
        String summary = Json.str(data, "command");
        if (summary == null) {
            summary = Json.str(data, "description");
        }
        if (summary == null) {
            summary = "Approval required";
        }
        List<String> choices = new ArrayList<String>();
        List<Object> offered = Json.asArray(data.get("choices"));
        if (offered != null) {
            // String entries are used as they are. Object entries contribute their "id", else
            // their "choice". Entries yielding neither are skipped.
            for (Object value : offered) {
                if (value instanceof String) {
                    choices.add((String) value);
                } else {
                    Map<String, Object> object = Json.asObject(value);
                    String choice = Json.str(object, "id");
                    if (choice == null) {
                        choice = Json.str(object, "choice");
                    }
                    if (choice != null) {
                        choices.add(choice);
                    }
                }
            }
        }
        // A missing or unusable choice list falls back to the two choices "once" and "deny".
        if (choices.isEmpty()) {
            choices.add("once");
            choices.add("deny");
        }
        return new ApprovalRequest(runId, Json.str(data, "request_id"), summary,
                Json.str(data, "description"), choices);
    }

    private static RunEvent text(RunEvent.Kind kind, String text) {
        RunEvent event = new RunEvent(kind);
        event.text = text;
        return event;
    }

    /**
     * Returns a mutable one-element list.
     */
    private static List<RunEvent> one(RunEvent event) {
        List<RunEvent> out = new ArrayList<RunEvent>(1);
        out.add(event);
        return out;
    }

    /**
     * Only null or "" become null; whitespace-only text is kept.
     */
    private static String nonEmpty(String value) {
        return value == null || value.isEmpty() ? null : value;
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Only null is replaced, so an empty tool name stays "".
     */
    private static String or(String value, String fallback) { return value == null ? fallback : value; }
}
