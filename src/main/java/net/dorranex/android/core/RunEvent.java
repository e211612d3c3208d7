package net.dorranex.android.core;

/** One decoded run domain event. */
public final class RunEvent {
    /** Generic text used when a failure carries no message of its own. */
    public static final String FAILED_FALLBACK_TEXT = "The run failed.";

    /**
     * COMPLETED, FAILED and CANCELLED are the terminal kinds, per isTerminal().
     */
    public enum Kind {
        DELTA, COMMENTARY, REASONING, TOOL_STARTED, TOOL_FINISHED,
        SUBAGENT_STARTED, SUBAGENT_FINISHED, APPROVAL, APPROVAL_RESOLVED,
        COMPLETED, FAILED, CANCELLED
    }

    public final Kind kind;
    /**
     * Mutable fields whose use depends on kind. For subagent kinds, name holds the subagent id and
     * text holds the goal or summary.
     */
    public String text;
    public String name;
    public String preview;
    public String status;
    public Double duration;
    public boolean failed;
    public ApprovalRequest approval;

    public RunEvent(Kind kind) { this.kind = kind; }

    public boolean isTerminal() {
        return kind == Kind.COMPLETED || kind == Kind.FAILED || kind == Kind.CANCELLED;
    }
}
