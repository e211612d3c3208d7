package net.dorranex.android.core;

/** Tracks which history load generation is currently in flight. */
public final class HistoryLoadGate {
    /**
     * Sentinel for "nothing loading". A candidate equal to MIN_VALUE would read as idle.
     */
    private static final int NONE = Integer.MIN_VALUE;

    private int loadingGeneration = NONE;

    /** Starts loading the given generation; returns false if it is already loading. */
    public boolean begin(int candidate) {
        if (loadingGeneration == candidate) return false;
        loadingGeneration = candidate;
        return true;
    }

    public boolean isLoading(int candidate) {
        return loadingGeneration == candidate;
    }

    /**
     * A finish from an older generation is ignored, so it cannot clear a newer load.
     */
    public void finish(int candidate) {
        if (loadingGeneration == candidate) loadingGeneration = NONE;
    }
}
