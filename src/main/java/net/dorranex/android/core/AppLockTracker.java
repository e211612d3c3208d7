package net.dorranex.android.core;

/** Pure lifecycle policy for the local Chats lock. */
public final class AppLockTracker {
    /** A brief detour into another phone app must not ask for the private chat again. */
    public static final long GRACE_MS = 5 * 60 * 1000L;

    private static final long UNSET = Long.MIN_VALUE;

    private boolean locked;
    private long backgroundedAt = UNSET;

    public AppLockTracker(boolean launchLocked) {
        locked = launchLocked;
    }

    public boolean isLocked(boolean enabled) {
        return enabled && locked;
    }

    /** Disappearing behind any surface counts; the first sensitive exit supplies the timestamp. */
    public void onBackgrounded(long now) {
        // Only the earliest exit is kept, so repeated backgrounding never extends the grace
        // period.
        if (backgroundedAt == UNSET) backgroundedAt = now;
    }

    /** Only a real absence longer than the grace locks the session. */
    public boolean onForegrounded(boolean enabled, long now) {
        long since = backgroundedAt;
        // The timestamp is cleared before the enabled check so a disabled lock leaves nothing
        // stale for the next return.
        backgroundedAt = UNSET;
        if (!enabled) {
            locked = false;
            return false;
        }
        // A clock that reads earlier than the exit also locks. A foreground without a recorded
        // exit keeps the current state.
        if (since != UNSET && (now < since || now - since >= GRACE_MS)) locked = true;
        return locked;
    }

    public void unlock() {
        locked = false;
    }
}
