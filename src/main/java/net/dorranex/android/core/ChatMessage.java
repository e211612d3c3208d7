/*
 * Mutable transcript turn. Assistant text is cleaned through ChatHygiene.assistantText once, at
 * construction, so later assignments to text are stored as given.
 */
package net.dorranex.android.core;

import java.util.ArrayList;
import java.util.List;

/** One transcript turn. Plain data (no Android types), so it is JVM-testable. */
public final class ChatMessage {
    public enum Role { USER, ASSISTANT }
    public enum State { COMPLETED, STREAMING, FAILED, CANCELLED }

    public final String id;
    public final Role role;
    public String text;
    public String reasoning = "";
    public long timestampMillis;
    public State state;
    public String errorText;
    public int imageCount;
    public final List<ToolActivity> tools = new ArrayList<>();

    public ChatMessage(String id, Role role, String text, long timestampMillis, State state) {
        this.id = id;
        this.role = role;
        // Assistant text that is null or an envelope becomes "", while user text, even null, is
        // kept unchanged.
        this.text = role == Role.ASSISTANT ? ChatHygiene.assistantText(text) : text;
        this.timestampMillis = timestampMillis;
        this.state = state;
    }
}
