/*
 * Immutable session metadata. displayTitle picks the trimmed title, then the trimmed preview, then
 * a fixed label for lists.
 */
package net.dorranex.android.core;

/** Gateway-owned conversation metadata. Plain data. */
public final class ChatSession {
    public final String id;
    public final String title, preview, model, source;
    public final long lastActiveMillis;
    /**
     * Boxed Integer, so it may be null, unlike the primitive fields.
     */
    public final Integer messageCount;
    public final boolean pinned, archived;

    public ChatSession(String id, String title, String preview, String model,
            long lastActiveMillis, Integer messageCount, String source,
            boolean pinned, boolean archived) {
        this.id = id;
        this.title = title;
        this.preview = preview;
        this.model = model;
        this.lastActiveMillis = lastActiveMillis;
        this.messageCount = messageCount;
        this.source = source;
        this.pinned = pinned;
        this.archived = archived;
    }

    public String displayTitle() {
        // A title of "  " with a preview of " Hi " gives "Hi", and both blank or null give "New
        // chat".
        if (title != null && !title.trim().isEmpty()) return title.trim();
        if (preview != null && !preview.trim().isEmpty()) return preview.trim();
        return "New chat";
    }
}
