package net.dorranex.android.core;

/** Bounds user-selected text before it reaches memory or the wire. Pure. */
public final class BoundedText {
    private BoundedText() {}

    /** Keeps at most {@code max} characters without splitting a surrogate pair. */
    public static String cap(String text, int max) {
        // Null passes through unchanged.
        if (text == null || text.length() <= max) return text;
        int end = max;
        // A trailing high surrogate is dropped. With max 5 and a pair starting at index 4, 4 chars
        // are returned.
        if (end > 0 && Character.isHighSurrogate(text.charAt(end - 1))) end--;
        return text.substring(0, end);
    }
}
