/*
 * Holds one run snapshot for the open session and moves it through starting, streaming and user
 * controls against the gateway client, with all shared state guarded by a single lock. send or
 * retryStart persists the snapshot and hands the start call to the executor through beginStart. On
 * success the run id is stored and attach spawns streamLoop, which reads events after the last
 * sequence number, checks run status after each stream closes, and backs off until the run ends or
 * failures pile up. Each loop is tagged with a generation number and cancel token, so detach,
 * opening another session or sending elsewhere invalidates older loops without waiting for them.
 * Changes are saved through RunPersistence and pushed to the Listener by publish, outside the
 * lock.
 */
package net.dorranex.android.core;

import java.util.UUID;
import java.util.concurrent.ExecutorService;

public final class RunController {

    /** Consecutive stream/status failures after which the loop stops and asks the user to reconnect. */
    public static final int MAX_CONSECUTIVE_STREAM_FAILURES = 6;

    /**
     * Minimum gap between unforced saves: saveLocked(false) called 300 ms after the previous save
     * writes nothing, while one called 800 ms after it writes.
     */
    private static final long SAVE_INTERVAL_MS = 750L;

    public static final String RECONNECT_NOTE =
            "Connection lost. The run continues on the gateway. Tap Reconnect.";

    private final GatewayClient client;
    private final RunPersistence persistence;
    private final ExecutorService executor;
    /**
     * Volatile because executor threads read it in publish and the notify helpers without holding
     * the lock, while setListener may replace or null it at any time.
     */
    private volatile Listener listener;
    /**
     * Blocks the stream thread between loop rounds; withSleeper swaps it so backoff can be
     * shortened or observed.
     */
    private volatile GatewayClient.Sleeper sleeper = new GatewayClient.Sleeper() {
        @Override public void sleep(long millis) throws InterruptedException { Thread.sleep(millis); }
    };

    /**
     * Guards snapshot, starting, streaming, generation, streamToken and lastSave; gateway calls
     * and listener callbacks are made outside it.
     */
    private final Object lock = new Object();
    private RunSnapshot snapshot;
    /**
     * True from beginStart until startRun returns or throws; while set, send, retryStart and
     * discardPending refuse and attach does nothing.
     */
    private boolean starting;
    /**
     * True while a loop for the current generation is expected to run, so repeated attach calls
     * start only one loop.
     */
    private boolean streaming;
    /**
     * Bumped by every attach and detach; a loop compares its captured value with this to learn it
     * has been superseded.
     */
    private int generation;
    private CancelToken streamToken;
    private long lastSave;

    public interface Listener {
        void onRunChanged(RunSnapshot.View run);
        void onConnection(boolean connected, String detail);
        void onActionError(String message);
    }

    public RunController(GatewayClient client, RunPersistence persistence,
                         ExecutorService executor, Listener listener) {
        this.client = client;
        this.persistence = persistence;
        this.executor = executor;
        this.listener = listener;
    }

    /** Replaces the sleeper used between reconnect attempts. */
    public RunController withSleeper(GatewayClient.Sleeper sleeper) {
        this.sleeper = sleeper;
        return this;
    }

    /**
     * Setting null silences all callbacks and also stops beginStart from attaching after a
     * successful start.
     */
    public void setListener(Listener listener) { this.listener = listener; }

    private void notifyConnection(boolean connected, String detail) {
        Listener l = listener;
        if (l != null) l.onConnection(connected, detail);
    }

    private void notifyAction(String message) {
        Listener l = listener;
        if (l != null) l.onActionError(message);
    }

    public RunSnapshot.View current() {
        synchronized (lock) { return snapshot == null ? null : snapshot.view(); }
    }

    // ------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------

    /** Restores the snapshot for `sessionId` and attaches when useful. */
    public void open(final String sessionId) {
        // Switching to another session cancels the old loop before loading; reopening the same
        // session keeps the in-memory snapshot instead of reloading it from persistence.
        synchronized (lock) {
            if (snapshot != null && !snapshot.sessionId.equals(sessionId)) {
                detachLocked();
                snapshot = null;
            }
            if (snapshot == null) {
                snapshot = persistence.load(sessionId);
                if (snapshot != null) snapshot.prepareDeduper();
            }
        }
        publish();
        attach();
    }

    /** Spawn the stream loop when there is an active run nobody is watching. Idempotent. */
    public void attach() {
        final int gen;
        final CancelToken token;
        synchronized (lock) {
            // Nothing can be streamed before the start call has produced a run id, or once the run
            // is no longer active.
            if (snapshot == null || !snapshot.isActive() || snapshot.runId == null) return;
            if (streaming || starting) return;
            streaming = true;
            // The loop receives this generation and token, and stays valid until the next detach
            // or attach bumps the counter.
            gen = ++generation;
            token = new CancelToken();
            streamToken = token;
        }
        executor.execute(new Runnable() {
            @Override public void run() { streamLoop(gen, token); }
        });
    }

    /** Cancels the current stream generation and saves the snapshot. */
    public void detach() {
        synchronized (lock) {
            detachLocked();
            saveLocked(true);
        }
    }

    /**
     * Bumping generation invalidates the running loop even while it waits in runStatus, which is
     * called without the token; cancelling the token covers streamRunEvents.
     */
    private void detachLocked() {
        generation++;
        CancelToken t = streamToken;
        if (t != null) t.cancel();
        streamToken = null;
        streaming = false;
    }

    // ------------------------------------------------------------------
    // Sending
    // ------------------------------------------------------------------

    /**
     * Persists the new run, then starts it. The idempotency key is minted once and saved
     * with the snapshot, so retryStart reuses the same key.
     * Returns false when a run is already active for this session or a start is in progress.
     */
    public boolean send(String sessionId, String userText) {
        return send(sessionId, userText, userText, null, null);
    }

    /**
     * When modelInput is null the start call falls back to visibleText, so the one-argument send
     * passes the same text for both.
     */
    public boolean send(String sessionId, String visibleText, Object modelInput,
                        String provider, String model) {
        final RunSnapshot run;
        synchronized (lock) {
            if (snapshot != null && snapshot.sessionId.equals(sessionId) && snapshot.isActive()) {
                return false;              // the "active chat" restriction is per session
            }
            if (starting) return false;
            if (snapshot != null && !snapshot.sessionId.equals(sessionId)) {
                detachLocked();            // never keep the previous session's sockets alive
            }
            // The new snapshot replaces whatever was cached, including a terminal run of the same
            // session.
            run = new RunSnapshot();
            run.sessionId = sessionId;
            run.userText = visibleText;
            run.input = modelInput;
            run.provider = provider;
            run.model = model;
            run.idempotencyKey = UUID.randomUUID().toString();   // minted exactly once
            run.startedAtMillis = System.currentTimeMillis();
            run.prepareDeduper();
            snapshot = run;
            // Saved before any network call so the idempotency key survives a process restart
            // during the start.
            saveLocked(true);
        }
        publish();
        beginStart(run);
        return true;
    }

    /** Re-send a PENDING_START snapshot with its ORIGINAL key. Used by the Retry button. */
    public boolean retryStart() {
        final RunSnapshot run;
        synchronized (lock) {
            // Only a snapshot still awaiting its start, with no start call in flight, can be
            // resent; reusing the same object keeps its idempotency key.
            if (snapshot == null || snapshot.phase != RunSnapshot.Phase.PENDING_START || starting) return false;
            run = snapshot;
            run.startUncertain = false;       // the original key is kept
            run.errorText = null;
            saveLocked(true);
        }
        publish();
        beginStart(run);
        return true;
    }

    /** Discard a PENDING_START snapshot without ever sending. */
    public void discardPending() {
        synchronized (lock) {
            // Same guard as retryStart, so a start that is still in flight cannot have its record
            // cleared underneath it.
            if (snapshot == null || snapshot.phase != RunSnapshot.Phase.PENDING_START || starting) return;
            persistence.clear(snapshot.sessionId);
            snapshot = null;
        }
        publish();
    }

    /** Drop a terminal snapshot from the cache. */
    public void acknowledgeTerminal() {
        synchronized (lock) {
            if (snapshot != null && snapshot.isTerminal()) {
                persistence.clear(snapshot.sessionId);
                snapshot = null;
            }
        }
        publish();
    }

    /**
     * Sets starting under the lock before queuing, so a second send made before the task runs is
     * already rejected.
     */
    private void beginStart(final RunSnapshot run) {
        synchronized (lock) { starting = true; }
        final CancelToken token = new CancelToken();   // never cancelled here
        executor.execute(new Runnable() {
            @Override public void run() {
                try {
                    final String runId = client.startRun(run.sessionId,
                            run.input == null ? run.userText : run.input,
                            run.provider, run.model, run.idempotencyKey,
                            new GatewayClient.StartListener() {
                                @Override public void onDraining() {
                                    notifyConnection(false, "Gateway is busy or restarting. Waiting to start.");
                                }
                            }, token);
                    synchronized (lock) {
                        starting = false;
                        // starting is cleared before this check so that a result arriving for a
                        // discarded or replaced run does not leave later sends blocked.
                        if (snapshot != run) return;          // dismissed/replaced meanwhile
                        run.runId = runId;
                        run.phase = RunSnapshot.Phase.RUNNING;
                        run.startUncertain = false;
                        saveLocked(true);
                    }
                    publish();
                    if (listener != null) attach();
                } catch (GatewayException error) {
                    synchronized (lock) {
                        starting = false;
                        if (snapshot != run) return;
                        // These two kinds leave the phase unchanged, so a PENDING_START snapshot
                        // stays retryable with its original key.
                        if (error.kind == GatewayException.Kind.START_UNCERTAIN
                                || error.kind == GatewayException.Kind.CANCELLED) {
                            run.startUncertain = true;        // may have started: Retry reuses the key
                            run.errorText = error.kind == GatewayException.Kind.CANCELLED
                                    ? "The app left before the gateway answered. The run may have started."
                                    : error.getMessage();
                        } else {
                            // Any other failure ends the run.
                            run.phase = RunSnapshot.Phase.FAILED;
                            run.errorText = error.getMessage();
                        }
                        saveLocked(true);
                    }
                    publish();
                }
            }
        });
    }

    // ------------------------------------------------------------------
    // The stream loop: runs on the executor, one per generation.
    // ------------------------------------------------------------------

    private boolean stale(int gen, CancelToken token) {
        // A loop is stale once a newer attach or detach changed the generation, or once its own
        // token was cancelled.
        synchronized (lock) { return gen != generation || token.isCancelled(); }
    }

    /**
     * Failure counting example: the stream throws a retryable error (1), status succeeds, no
     * events arrived, so the loop sleeps with backoff index 0; the next stream closes cleanly
     * without events (2). Six such rounds without new events end the loop and ask the user to
     * reconnect.
     */
    private void streamLoop(int gen, CancelToken token) {
        int consecutiveFailures = 0;
        try {
            while (true) {
                if (stale(gen, token)) return;
                String runId;
                int afterSeq;
                synchronized (lock) {
                    // The snapshot may have ended or been cleared between rounds; the loop then
                    // exits and the finally block clears streaming.
                    if (snapshot == null || !snapshot.isActive()) return;
                    runId = snapshot.runId;
                    afterSeq = snapshot.lastSeq;
                }
                boolean streamAdvanced = false;
                boolean streamObservedDisconnect = false;
                try {
                    // Connected is reported before streamRunEvents blocks, even though that call
                    // may still fail.
                    notifyConnection(true, null);
                    client.streamRunEvents(runId, afterSeq, token, new GatewayClient.EventSink() {
                        @Override public boolean onItem(RunEventDecoder.Item item) {
                            synchronized (lock) {
                                // Returning false ends the stream when this loop has been
                                // superseded or the snapshot was cleared.
                                if (gen != generation || snapshot == null) return false;
                                if (snapshot.apply(item)) {
                                    // Forced save when the run ends or an approval card is
                                    // pending; other items are throttled by SAVE_INTERVAL_MS.
                                    saveLocked(snapshot.isTerminal() || snapshot.approval != null);
                                }
                                if (snapshot.isTerminal()) return false;
                            }
                            publish();
                            return true;
                        }
                    });
                    // Reached only when streamRunEvents returns normally, whether the gateway
                    // closed it or onItem returned false.
                    streamObservedDisconnect = true;
                } catch (GatewayException e) {
                    if (stopForTerminalGatewayError(gen, token, e)) return;
                    consecutiveFailures++;
                    notifyConnection(false, e.getMessage());
                }
                // Events that arrived before the stream closed or failed count as progress.
                synchronized (lock) {
                    // With afterSeq 40 and events 41 to 43 applied, lastSeq is 43, so the round
                    // counts as progress even if the stream then failed.
                    if (snapshot != null && snapshot.lastSeq > afterSeq) {
                        streamAdvanced = true;
                    }
                }
                publish();
                synchronized (lock) {
                    // When the stream delivered the terminal state, the run is saved and the loop
                    // exits without a status check.
                    if (snapshot == null || snapshot.isTerminal()) {
                        saveLocked(true);
                        return;
                    }
                }
                boolean statusConnectionFailed = false;
                try {
                    // Reconciles the snapshot with the gateway's status before reconnecting; the
                    // generation is rechecked afterwards because this call ignores the token.
                    RunStatus status = client.runStatus(runId);
                    synchronized (lock) {
                        if (gen != generation || snapshot == null) return;
                        snapshot.applyStatus(status);
                        saveLocked(true);
                    }
                    publish();
                    synchronized (lock) {
                        if (snapshot == null || snapshot.isTerminal()) {
                            return;
                        }
                    }
                } catch (GatewayException e) {
                    if (stopForTerminalGatewayError(gen, token, e)) return;
                    consecutiveFailures++;
                    statusConnectionFailed = true;
                }
                // Each round adds one or two failures: a clean close with no events adds one,
                // unless the status check already counted one; a stream error plus a status error
                // adds two.
                if (streamAdvanced) {
                    consecutiveFailures = 0;
                } else if (streamObservedDisconnect && !statusConnectionFailed) {
                    // A stream that ended without new events counts as a failure.
                    consecutiveFailures++;
                }
                // streaming is cleared only if this loop is still current, so a newer loop's flag
                // is not touched and a later attach can start a fresh loop.
                if (consecutiveFailures >= MAX_CONSECUTIVE_STREAM_FAILURES) {
                    boolean shouldNotify = false;
                    synchronized (lock) {
                        if (gen == generation) {
                            streaming = false;
                            shouldNotify = snapshot != null && snapshot.isActive();
                        }
                    }
                    if (shouldNotify) {
                        notifyConnection(false, RECONNECT_NOTE);
                    }
                    return;
                }
                try {
                    // Backoff index is the failure count minus one, floored at zero: after three
                    // failures it is 2, and after progress it is 0.
                    sleeper.sleep((long) (RetryPolicy.delaySeconds(
                            Math.max(0, consecutiveFailures - 1), 0) * 1000.0));
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the executor thread before exiting.
                    Thread.currentThread().interrupt();
                    synchronized (lock) {
                        if (gen == generation) streaming = false;
                    }
                    return;
                }
            }
        } finally {
            synchronized (lock) {
                // Runs on every exit path, including unexpected exceptions, and only for the
                // current generation.
                if (gen == generation) streaming = false;
            }
        }
    }

    private void failRun(String message) {
        synchronized (lock) {
            // A run that already ended keeps its own phase and error text.
            if (snapshot == null || snapshot.isTerminal()) return;
            snapshot.phase = RunSnapshot.Phase.FAILED;
            snapshot.errorText = message;
            saveLocked(true);
        }
        publish();
    }

    private boolean stopForTerminalGatewayError(int gen, CancelToken token, GatewayException e) {
        // Returns true when the loop must exit; a stale loop or a cancelled call exits quietly
        // without touching the snapshot.
        if (stale(gen, token) || e.kind == GatewayException.Kind.CANCELLED) return true;
        if (e.kind == GatewayException.Kind.RUN_NOT_FOUND) {
            failRun("The gateway no longer has this run. Its result may be in the session history.");
            return true;
        }
        // Errors RetryPolicy rejects end the run as FAILED; retryable ones return false and count
        // toward the failure limit.
        if (!RetryPolicy.shouldRetry(e, 0)) {
            notifyConnection(false, e.getMessage());
            failRun(e.getMessage());
            return true;
        }
        return false;
    }

    // ------------------------------------------------------------------
    // Controls. These only need the run id, so they work while detached.
    // ------------------------------------------------------------------

    public void stop() {
        final String runId;
        // Only the run id is captured under the lock; stop needs no stream, and a failure reaches
        // the user through onActionError.
        synchronized (lock) {
            if (snapshot == null || !snapshot.isActive() || snapshot.runId == null) return;
            runId = snapshot.runId;
        }
        executor.execute(new Runnable() {
            @Override public void run() {
                try {
                    client.stop(runId);
                } catch (GatewayException e) {
                    notifyAction("Stop failed: " + e.getMessage());
                }
            }
        });
    }

    public boolean steer(String text) {
        return steer(text, null);
    }

    public boolean steer(String text, final Runnable onSent) {
        // Blank or whitespace-only text is refused; the text sent is trimmed.
        if (text == null || text.trim().isEmpty()) return false;
        final String runId;
        synchronized (lock) {
            // Only RUNNING runs accept guidance, unlike stop, which accepts any active run with an
            // id.
            if (snapshot == null || snapshot.phase != RunSnapshot.Phase.RUNNING || snapshot.runId == null) {
                return false;
            }
            runId = snapshot.runId;
        }
        final String guidance = text.trim();
        executor.execute(new Runnable() {
            @Override public void run() {
                try {
                    client.steer(runId, guidance);
                } catch (GatewayException e) {
                    notifyAction("Steer was not sent: " + e.getMessage());
                    return;
                }
                // onSent runs on the executor thread, and only after the gateway accepted the
                // guidance.
                if (onSent != null) {
                    onSent.run();
                }
            }
        });
        return true;
    }

    /** Answer the live approval card. Clears it only after the gateway accepted the answer. */
    public void respond(String choice) {
        final String runId;
        final String requestId;
        synchronized (lock) {
            if (snapshot == null || snapshot.approval == null || snapshot.runId == null) return;
            // Only one of the choices offered on the current card can be sent.
            if (!snapshot.approval.choices.contains(choice)) return;     // gateway-supplied only
            runId = snapshot.runId;
            requestId = snapshot.approval.requestId;
        }
        executor.execute(new Runnable() {
            @Override public void run() {
                try {
                    client.respond(runId, requestId, choice);
                    synchronized (lock) {
                        // Clear only the card we answered, and only after acceptance.
                        if (snapshot != null && snapshot.approval != null
                                && (requestId == null || requestId.equals(snapshot.approval.requestId))) {
                            snapshot.approval = null;
                            saveLocked(true);
                        }
                    }
                    publish();
                } catch (GatewayException e) {
                    notifyAction("Approval was not sent: " + e.getMessage());
                    // Publishing again lets the UI re-enable the card after the failed answer.
                    publish();                // card stays; the user can try again
                }
            }
        });
    }

    // ------------------------------------------------------------------

    private void publish() {
        // The listener is read once so a concurrent setListener cannot null it between the check
        // and the call.
        Listener l = listener;
        if (l != null) l.onRunChanged(current());
    }

    /**
     * Callers must hold the lock; lastSave starts at zero, so the first unforced save always
     * writes.
     */
    private void saveLocked(boolean force) {
        if (snapshot == null) return;
        long now = System.currentTimeMillis();
        if (force || now - lastSave >= SAVE_INTERVAL_MS) {
            lastSave = now;
            persistence.save(snapshot);
        }
    }
}
