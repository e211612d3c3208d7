package net.dorranex.android.core;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * User-facing copy for the projects list, the chat sidebar and chat history. Plain strings, no
 * Android types, so it is JVM-testable.
 */
public final class SessionsCopy {
    private SessionsCopy() {}

    /** What the sidebar's single status row says, and what tapping it does. */
    public static final class SidebarState {
        public final String text;
        public final boolean clickEnabled;
        /** True when a tap opens setup; otherwise a tap retries. */
        public final boolean opensSetup;

        SidebarState(String text, boolean clickEnabled, boolean opensSetup) {
            this.text = text;
            this.clickEnabled = clickEnabled;
            this.opensSetup = opensSetup;
        }
    }

    /**
     * True when the user must fix the connection: no profile (a null failure), an unreadable key,
     * a bad address, a rejected key or a TLS failure. The split is HomePresentationRules'.
     */
    private static boolean needsSetup(Exception failure) {
        return failure == null
                || HomePresentationRules.problemFor(failure) == HomePresentationRules.Problem.REPAIR;
    }

    /** The failure's own message, or a generic line when it has none. */
    private static String reason(Exception failure) {
        String message = failure == null ? null : failure.getMessage();
        return message == null || message.trim().isEmpty() ? "Something went wrong." : message.trim();
    }

    public static SidebarState sidebarLoading() {
        return new SidebarState("Loading chats\u2026", false, false);
    }

    public static SidebarState sidebarFailure(Exception cause) {
        if (cause == null) return new SidebarState("Connect your assistant first. Tap to set up.", true, true);
        if (needsSetup(cause)) {
            return new SidebarState(reason(cause) + " Tap to check the connection.", true, true);
        }
        return new SidebarState("Couldn't load chats. " + reason(cause) + " Tap to retry.", true, false);
    }

    /** Body and action of the projects empty state; with no failure the body is emptyBody. */
    public static SidebarState emptyState(Exception error, String emptyBody) {
        if (error == null) return new SidebarState(emptyBody, true, true);
        return new SidebarState(reason(error), true, needsSetup(error));
    }

    /** The error shown when the active assistant could not even be opened. */
    public static String gatewayStartupError(Exception error) {
        return needsSetup(error)
                ? reason(error) + " Check the connection details in setup."
                : "Couldn't open your assistant. " + reason(error);
    }

    /** The short status line for the same failure. */
    public static String gatewayStartupStatus(Exception error) {
        return needsSetup(error) ? "Check the connection details." : "Couldn't open your assistant.";
    }

    public static String gatewayStartupTitle(Exception error) {
        return needsSetup(error)
                ? "The connection to your assistant needs attention"
                : "Something went wrong loading your assistant";
    }

    /** The failed action followed by why; a null error means no assistant is set up. */
    public static String gatewayOperationError(Exception error, String action) {
        return action + " " + (error == null ? "Connect your assistant first." : reason(error));
    }

    public static String prefixedError(Exception error, String prefix) {
        return prefix + ": " + reason(error);
    }

    public static String actionFailed(Exception error) {
        String message = error == null ? null : error.getMessage();
        return message == null || message.trim().isEmpty()
                ? "That didn't work. Try again." : "That didn't work: " + message.trim();
    }

    /**
     * The chat's connection notice after a history load. Never null: a loaded history gets a
     * notice too, so the caller clears the old one.
     */
    public static String historyConnection(boolean loaded, boolean runActive) {
        if (loaded) return "Connected";
        return runActive
                ? "Couldn't load earlier messages. The current reply keeps going."
                : "Couldn't load this chat. Check the connection and try again.";
    }

    /** Sessions written by automation (cron, subagents, webhooks…) are not projects. */
    public static boolean isAutomationSource(String source) {
        return ProjectFilter.isHidden(source);
    }

    public static String projectTitle(ChatSession session) {
        return session.displayTitle();
    }

    /** The preview line, or null when it is blank or already serves as the title. */
    public static String projectPreview(ChatSession session) {
        if (session.preview == null || session.preview.trim().isEmpty()) return null;
        if (session.title == null || session.title.trim().isEmpty()) return null;
        return session.preview.trim();
    }

    /**
     * How long ago, reading after "saved ": "just now", "5 minutes ago", "yesterday", "3 days
     * ago", then "on 4 Mar 2024". A time in the future reads as just now.
     */
    public static String projectTime(long millis, long nowMillis) {
        long minutes = (nowMillis - millis) / 60_000L;
        if (minutes < 1) return "just now";
        if (minutes < 60) return minutes == 1 ? "1 minute ago" : minutes + " minutes ago";
        long hours = minutes / 60;
        if (hours < 24) return hours == 1 ? "1 hour ago" : hours + " hours ago";
        long days = hours / 24;
        if (days == 1) return "yesterday";
        if (days < 30) return days + " days ago";
        return "on " + new SimpleDateFormat("d MMM yyyy", Locale.US).format(new Date(millis));
    }

    public static String messageCount(int count) {
        return count == 1 ? "1 message" : count + " messages";
    }

    public static String roleLabel(ChatMessage.Role role) {
        return role == ChatMessage.Role.USER ? "You" : "Assistant";
    }
}
