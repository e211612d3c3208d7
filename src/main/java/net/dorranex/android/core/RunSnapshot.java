/*
 * Holds the state of one run as it streams in, applies decoded events to it, and converts it to
 * and from JSON for storage through RunPersistence. apply(Item) drops frames the SeqDeduper
 * rejects, advances lastSeq, then passes each event in order to apply(RunEvent). apply(RunEvent)
 * moves phase from PENDING_START to RUNNING on the first event and to a terminal phase on
 * completion, failure or cancellation. After that, every later event and status is ignored.
 * applyStatus lets a fetched run status end the run the same way. view gives a display copy, and
 * fromJson rejects records missing the fields needed to resume.
 */
package net.dorranex.android.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The persisted in-flight run state. Accumulated text is capped at 1,000,000 chars and the tool
 * card list at 200 on every mutation so a pathological resume can never build an unbounded
 * snapshot.
 */
public final class RunSnapshot {
    /**
     * How the cap applies varies: append drops a whole chunk that would overflow, reasoning grows
     * while under the cap and so can exceed it by one chunk, and loaded text is truncated to it.
     */
    public static final int MAX_TEXT = 1_000_000;
    /**
     * Past this count new cards are dropped, but existing running cards can still be completed.
     */
    public static final int MAX_TOOLS = 200;

    /**
     * PENDING_START and RUNNING are active; the other three are terminal and final.
     */
    public enum Phase { PENDING_START, RUNNING, COMPLETED, FAILED, CANCELLED }

    public String sessionId;
    public String userText;
    /**
     * An arbitrary JSON value, stored and restored unchanged.
     */
    public Object input;
    public String provider;
    public String model;
    public String idempotencyKey;
    /**
     * When a record is loaded in RUNNING phase, this must be accepted by GatewayUrl.segment or the
     * record is rejected.
     */
    public String runId;
    public Phase phase = Phase.PENDING_START;
    /**
     * -1 means no sequenced frame has been applied yet.
     */
    public int lastSeq = -1;
    public String assistantText = "";
    public String reasoning = "";
    public final List<ToolActivity> tools = new ArrayList<ToolActivity>();
    public ApprovalRequest approval;
    public String errorText;
    public long startedAtMillis;
    /** Files without this field decode it as false. */
    public boolean startUncertain;

    // Not serialized: the lazily-built deduper starting above the persisted high-water mark.
    private transient SeqDeduper deduper;

    public boolean isActive() {
        return phase == Phase.PENDING_START || phase == Phase.RUNNING;
    }

    public boolean isTerminal() { return !isActive(); }

    /** Builds the deduper from the current high-water mark; call after loading a snapshot. */
    public void prepareDeduper() { deduper = SeqDeduper.resumedFrom(lastSeq); }

    /**
     * Applies one decoded frame: seq-deduped, with the frame's events applied in order. Returns
     * whether anything changed. A dropped duplicate is dropped whole.
     */
    public boolean apply(RunEventDecoder.Item item) {
        // A terminal run neither applies the frame nor moves lastSeq.
        if (isTerminal()) {
            return false;
        }
        // Built on first use, so a snapshot whose caller skipped prepareDeduper still starts from
        // its current lastSeq.
        if (deduper == null) {
            prepareDeduper();
        }
        if (!deduper.accept(item.seq)) {
            return false;
        }
        // lastSeq only moves forward.
        if (item.seq != null && item.seq > lastSeq) {
            lastSeq = item.seq;
        }
        boolean changed = false;
        for (RunEvent event : item.events) {
            changed |= apply(event);
        }
        // A sequenced frame counts as a change even without events, for example an unknown event
        // name, so the caller sees the advanced lastSeq.
        return changed || item.seq != null;
    }

    /** Applies one event (or one event of a frame). */
    public boolean apply(RunEvent event) {
        // Checked again per event: once an event in a frame ends the run, the remaining events of
        // that frame are ignored.
        if (isTerminal()) {
            return false;
        }
        // Any event, even one that changes nothing else, marks the run as started.
        if (phase == Phase.PENDING_START) {
            phase = Phase.RUNNING;
        }
        switch (event.kind) {
            case DELTA:
                // Reports a change even when append dropped the text at the cap.
                append(event.text);
                return true;
            case COMMENTARY:
                // Separate commentary from earlier text by a blank line.
                if (!assistantText.isEmpty() && !assistantText.endsWith("\n\n")) {
                    append("\n\n" + event.text);
                } else {
                    append(event.text);
                }
                return true;
            case REASONING:
                // The whole chunk is appended whenever the text is below the cap, so reasoning can
                // exceed MAX_TEXT by one chunk.
                if (reasoning.length() < MAX_TEXT) {
                    reasoning = reasoning + event.text;
                }
                return true;
            case TOOL_STARTED: {
                if (tools.size() < MAX_TOOLS) {
                    tools.add(new ToolActivity(event.name, event.preview, "running"));
                }
                return true;
            }
            case TOOL_FINISHED: {
                // Complete the newest running card whose name matches; a completion without a
                // matching card (resume landing mid-tool) becomes a standalone done card.
                for (int i = tools.size() - 1; i >= 0; i--) {
                    ToolActivity card = tools.get(i);
                    if ("running".equals(card.state) && card.name.equals(event.name)) {
                        card.state = event.failed ? "failed" : "done";
                        card.result = event.preview;
                        card.duration = event.duration;
                        return true;
                    }
                }
                if (tools.size() < MAX_TOOLS) {
                    ToolActivity card = new ToolActivity(event.name, null,
                            event.failed ? "failed" : "done");
                    card.result = event.preview;
                    card.duration = event.duration;
                    tools.add(card);
                }
                return true;
            }
            case SUBAGENT_STARTED: {
                if (tools.size() < MAX_TOOLS) {
                    // The goal text becomes the card name, as in "subagent: Find docs". RunDetail
                    // shows such a card as "Helper" with the goal as its summary.
                    ToolActivity card = new ToolActivity("subagent: " + event.text, null,
                            "running");
                    card.callId = event.name == null || event.name.isEmpty() ? null : event.name;
                    tools.add(card);
                }
                return true;
            }
            case SUBAGENT_FINISHED: {
                // No matching running card means the completion is ignored, though the method
                // still reports a change.
                ToolActivity card = runningSubagent(event.name);
                if (card != null) {
                    // Any other status, including null, marks the card done. Subagent cards get no
                    // duration.
                    boolean failed = event.status != null
                            && (event.status.equals("failed") || event.status.equals("error"));
                    card.state = failed ? "failed" : "done";
                    card.result = event.text;
                }
                return true;
            }
            case APPROVAL:
                if (event.approval != null) {
                    // The same request_id repeated returns false. A new or null id replaces the
                    // pending approval. A null approval changes nothing but still returns true.
                    if (approval != null && approval.requestId != null
                            && approval.requestId.equals(event.approval.requestId)) {
                        return false; // duplicate request_id; ignore the second
                    }
                    approval = event.approval;
                }
                return true;
            case APPROVAL_RESOLVED:
                approval = null;
                return true;
            case COMPLETED:
                // The final output replaces the streamed text only when it is non-empty.
                if (event.text != null && !event.text.isEmpty()) {
                    assistantText = event.text;
                }
                phase = Phase.COMPLETED;
                // Every terminal phase clears the pending approval.
                approval = null;
                return true;
            case FAILED:
                phase = Phase.FAILED;
                errorText = event.text;
                approval = null;
                return true;
            case CANCELLED:
                phase = Phase.CANCELLED;
                approval = null;
                return true;
        }
        // Reached only if Kind gains a constant not handled above.
        return false;
    }

    private void append(String text) {
        // The whole chunk is discarded when it would overflow. At 999,990 characters, a
        // 20-character delta is dropped while a 10-character one fits.
        if (text == null || assistantText.length() + text.length() > MAX_TEXT) {
            return;
        }
        assistantText = assistantText + text;
    }

    private ToolActivity runningSubagent(String callId) {
        // Without an id, the newest running subagent card matches whatever its callId is.
        boolean hasCallId = callId != null && !callId.isEmpty();
        for (int i = tools.size() - 1; i >= 0; i--) {
            ToolActivity card = tools.get(i);
            if ("running".equals(card.state) && card.name.startsWith("subagent:")
                    && (!hasCallId || callId.equals(card.callId))) {
                return card;
            }
        }
        return null;
    }

    /** Applies a terminal run status; ignored when either side is not terminal-changing. */
    public void applyStatus(RunStatus status) {
        if (isTerminal() || !status.isTerminal()) {
            return;
        }
        // A status is checked for cancellation before failure, so a status reporting both ends the
        // run as cancelled.
        if (status.isCancelled()) {
            phase = Phase.CANCELLED;
        } else if (status.isFailure()) {
            phase = Phase.FAILED;
            errorText = status.error == null ? RunEvent.FAILED_FALLBACK_TEXT : status.error;
        } else {
            phase = Phase.COMPLETED;
            if (status.output != null && !status.output.isEmpty()) {
                assistantText = status.output;
            }
        }
        approval = null;
    }

    // -- presented view ---------------------------------------------------------------------

    /**
     * The shell-facing projection of an active run, with the tool cards copied.
     * Decouples the transcript mapping from the persistence shape.
     */
    public static final class View {
        public final Phase phase;
        public final String sessionId;
        public final String userText;
        public final String model;
        public final String runId;
        public final String assistantText;
        public final String reasoning;
        public final List<ToolActivity> tools;
        public final ApprovalRequest approval;
        public final String errorText;
        public final boolean startUncertain;
        public final int lastSeq;

        View(RunSnapshot s) {
            phase = s.phase;
            sessionId = s.sessionId;
            userText = s.userText;
            model = s.model;
            runId = s.runId;
            assistantText = s.assistantText;
            reasoning = s.reasoning;
            // The cards are copied so that later changes to the snapshot's cards do not show in
            // the view.
            List<ToolActivity> copy = new ArrayList<ToolActivity>(s.tools.size());
            for (ToolActivity card : s.tools) {
                ToolActivity c = new ToolActivity(card.name, card.preview, card.state);
                c.result = card.result;
                c.callId = card.callId;
                c.duration = card.duration;
                copy.add(c);
            }
            tools = copy;
            approval = s.approval;
            errorText = s.errorText;
            startUncertain = s.startUncertain;
            lastSeq = s.lastSeq;
        }

        public boolean isActive() {
            return phase == Phase.PENDING_START || phase == Phase.RUNNING;
        }
    }

    public View view() { return new View(this); }

    // -- persistence codec --------------------------------------------------------------------

    public String toJson() {
        Map<String, Object> object = new LinkedHashMap<String, Object>();
        object.put("session_id", sessionId);
        object.put("user_text", userText);
        object.put("input", input);
        object.put("provider", provider);
        object.put("model", model);
        object.put("idempotency_key", idempotencyKey);
        object.put("run_id", runId);
        object.put("phase", phase.name());
        object.put("last_seq", (long) lastSeq);
        object.put("assistant_text", assistantText);
        object.put("reasoning", reasoning);
        List<Object> cards = new ArrayList<Object>();
        for (ToolActivity tool : tools) {
            cards.add(tool.toMap());
        }
        object.put("tools", cards);
        object.put("approval", approval == null ? null : approval.toMap());
        object.put("error_text", errorText);
        object.put("started_at", startedAtMillis);
        object.put("start_uncertain", startUncertain);
        return Json.write(object);
    }

    /** Null when unreadable, hostile, or missing the fields a usable record needs. */
    public static RunSnapshot fromJson(String raw) {
        Map<String, Object> object = Json.parseObject(raw);
        if (object == null) {
            return null;
        }
        RunSnapshot s = new RunSnapshot();
        s.sessionId = Json.str(object, "session_id");
        s.userText = Json.str(object, "user_text");
        s.input = object.get("input");
        s.provider = Json.str(object, "provider");
        s.model = Json.str(object, "model");
        s.idempotencyKey = Json.str(object, "idempotency_key");
        s.runId = Json.str(object, "run_id");
        try {
            // valueOf is case-sensitive, so "running" in lower case also rejects the record.
            s.phase = Phase.valueOf(Json.str(object, "phase"));
        } catch (RuntimeException invalid) {
            return null; // closed enum: a missing or unknown phase rejects the record
        }
        Long seq = Json.integer(object.get("last_seq"));
        // An absent or out-of-range value resets to -1 instead of rejecting the record.
        s.lastSeq = seq == null || seq < 0 || seq > Integer.MAX_VALUE ? -1 : seq.intValue();
        s.assistantText = capped(Json.str(object, "assistant_text"));
        s.reasoning = capped(Json.str(object, "reasoning"));
        List<Object> cards = Json.asArray(object.get("tools"));
        if (cards != null) {
            for (Object element : cards) {
                ToolActivity card = ToolActivity.fromMap(Json.asObject(element));
                // Unreadable cards are skipped, and only the first 200 readable cards are kept.
                if (card != null && s.tools.size() < MAX_TOOLS) {
                    s.tools.add(card);
                }
            }
        }
        s.approval = ApprovalRequest.fromMap(Json.asObject(object.get("approval")));
        s.errorText = Json.str(object, "error_text");
        Long started = Json.integer(object.get("started_at"));
        // A missing start time becomes 0.
        s.startedAtMillis = started == null ? 0 : started;
        Boolean uncertain = Json.bool(object, "start_uncertain");
        s.startUncertain = uncertain != null && uncertain; // files without the field -> false
        // Hostile-value rejection: a record that cannot be used is a record we do not have.
        if (s.sessionId == null || s.idempotencyKey == null) {
            return null;
        }
        // Only a RUNNING record must carry a runId that GatewayUrl.segment accepts; a
        // PENDING_START record may still lack one.
        if (s.phase == Phase.RUNNING) {
            try {
                GatewayUrl.segment(s.runId);
            } catch (GatewayUrl.InvalidUrlException invalid) {
                return null;
            }
        }
        return s;
    }

    /**
     * Missing text loads as "", and over-long text is cut to MAX_TEXT.
     */
    private static String capped(String value) {
        return value == null ? "" : BoundedText.cap(value, MAX_TEXT);
    }
}
