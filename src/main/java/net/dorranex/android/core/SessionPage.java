package net.dorranex.android.core;

import java.util.List;

/** One page of the session list; rawCount counts the rows the gateway sent, decodable or not. */
public final class SessionPage {
    public final List<ChatSession> sessions;
    public final boolean hasMore;
    public final int rawCount;

    public SessionPage(List<ChatSession> sessions, boolean hasMore, int rawCount) {
        this.sessions = sessions;
        this.hasMore = hasMore;
        this.rawCount = rawCount;
    }
}
