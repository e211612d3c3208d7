package net.dorranex.android.core;

/** Shared scroll-restoration predicates. */
public final class ScrollRestoreRules {
    private ScrollRestoreRules() {
    }

    /**
     * True when a pending anchor can be settled within the current content frame.
     */
    public static boolean settlesInRender(
        boolean newChat,
        boolean historyFailed,
        boolean connectionUnavailable
    ) {
        // Any single condition suffices; the anchor waits only when all three are false.
        return newChat || historyFailed || connectionUnavailable;
    }
}
