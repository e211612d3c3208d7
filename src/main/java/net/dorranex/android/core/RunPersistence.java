package net.dorranex.android.core;

/** Durable store for in-flight runs, keyed by session. */
public interface RunPersistence {
    /** The persisted run for a session, or null. */
    RunSnapshot load(String sessionKey);

    /** Stores the run. */
    void save(RunSnapshot run);

    /** Deletes the stored run for a session. */
    void clear(String sessionKey);
}
