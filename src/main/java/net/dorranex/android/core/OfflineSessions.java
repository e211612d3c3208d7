package net.dorranex.android.core;

import java.util.List;

/** Offline fallback for chat history, and prefetch of recent chats into the local cache. */
public final class OfflineSessions {
    private OfflineSessions() {}

    /** Only a gateway we could not reach counts as offline. A 401 or an HTTP error from a live
     * gateway does not fall back to the cache. */
    public static boolean isOffline(Exception failure) {
        if (!(failure instanceof GatewayException)) return false;
        GatewayException.Kind kind = ((GatewayException) failure).kind;
        return kind == GatewayException.Kind.UNREACHABLE || kind == GatewayException.Kind.TIMEOUT;
    }

    public static boolean isOffline(GatewayClient.Status status) {
        return status != null && !status.reachable;
    }

    /**
     * Banner for the chat list when it is served from the cache.
     */
    public static String listBanner(long cachedAtMillis, long nowMillis) {
        return "Offline. Showing chats saved " + SessionsCopy.projectTime(cachedAtMillis, nowMillis) + ".";
    }

    public static String chatBanner(int rowCount, long cachedAtMillis, long nowMillis) {
        // Singular wording for exactly one message; other counts, including 0, use the plural.
        String shown = rowCount == 1 ? "the last message" : "the last " + rowCount + " messages";
        return "Offline. Showing " + shown + " saved " + SessionsCopy.projectTime(cachedAtMillis, nowMillis) + ".";
    }

    public static final class History {
        public final List<ChatMessage> messages;
        /** 0 for a fresh read. Otherwise when these rows were saved. */
        public final long offlineSavedAtMillis;
        /** Number of cached raw rows the transcript was decoded from; 0 for a fresh read. */
        public final int offlineRows;
        History(List<ChatMessage> messages, long offlineSavedAtMillis, int offlineRows) {
            this.messages = messages;
            this.offlineSavedAtMillis = offlineSavedAtMillis;
            this.offlineRows = offlineRows;
        }
        public boolean offline() {
            return offlineSavedAtMillis > 0;
        }
    }

    /** Reads a chat, remembers it, serves the remembered version when it cannot. With nothing
     * cached the failure is rethrown. */
    public static History load(GatewayClient client, SessionCache cache, String profile, String sessionId,
                               long nowMillis) throws GatewayException {
        List<Object> rows;
        try {
            rows = SessionsApi.messageRows(client, sessionId, null);
        } catch (GatewayException failure) {
            if (!isOffline(failure)) throw failure;
            SessionCache.Snapshot<List<Object>> saved = cache.loadMessages(profile, sessionId);
            if (saved == null) throw failure;
            // max(1, …) keeps offline() true even when the saved time is 0; the row count is the
            // number of raw cached rows.
            return new History(HermesDecode.transcript(saved.value), Math.max(1, saved.savedAtMillis), saved.value.size());
        }
        // Only a fresh read is cached, so an offline load never overwrites the saved copy.
        cache.saveMessages(profile, sessionId, rows, nowMillis);
        return new History(HermesDecode.transcript(rows), 0, 0);
    }

    /** Caches the most recent conversations so they can be opened offline. Walks oldest to newest
     * among the first 20 and stops at the first offline or unauthorized failure, since every
     * request after it would fail too. */
    public static int prefetch(GatewayClient client, SessionCache cache, String profile, List<ChatSession> rows,
                               long nowMillis) {
        int saved = 0;
        // Index 0 is handled last, so the entry at the front is saved last.
        for (int index = Math.min(rows.size(), 20) - 1; index >= 0; index--) {
            ChatSession session = rows.get(index);
            // Skip chats whose cached copy is at least as new as their last activity.
            long held = cache.messagesSavedAt(profile, session.id);
            // A chat with no recorded activity or no cached copy is always fetched.
            if (held > 0 && session.lastActiveMillis > 0 && held >= session.lastActiveMillis) continue;
            try {
                // Each prefetched chat is limited to 50 messages.
                List<Object> messages = SessionsApi.messageRows(client, session.id, 50);
                cache.saveMessages(profile, session.id, messages, nowMillis);
                saved++;
            } catch (GatewayException failure) {
                // Other failures, such as an HTTP error, skip just this chat and the walk goes on.
                if (!isOffline(failure) && failure.kind != GatewayException.Kind.UNAUTHORIZED) continue;
                break;
            }
        }
        return saved;
    }
}
