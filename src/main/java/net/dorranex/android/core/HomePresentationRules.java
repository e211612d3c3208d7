package net.dorranex.android.core;

import java.util.ArrayList;
import java.util.List;

import net.dorranex.android.store.KeyVault;

/**
 * Pure policy for the home first viewport and conversational status.
 *
 * <p>The hero is singular by construction: recovery wins over review, review wins over a failed-task
 * repair, and the brief is merely available for reading.
 */
public final class HomePresentationRules {
    public static final int MAX_EXTRA_ROWS = 2;

    private HomePresentationRules() {}

    /** Classifies a home load failure by its exception type, never from its message. */
    public static Problem problemFor(Exception failure) {
        // No failure means no problem.
        if (failure == null) return Problem.NONE;
        if (failure instanceof GatewayUrl.InvalidUrlException
                || failure instanceof KeyVault.VaultException)
            return Problem.REPAIR;
        if (failure instanceof GatewayException) {
            // Unreachable and timeout are transient and map to OFFLINE. Auth, TLS and URL kinds
            // need user action and map to REPAIR. Any other kind maps to FAILED.
            switch (((GatewayException) failure).kind) {
                case UNREACHABLE:
                case TIMEOUT:
                    return Problem.OFFLINE;
                case UNAUTHORIZED:
                case TLS:
                case INVALID_URL:
                    return Problem.REPAIR;
                default:
                    return Problem.FAILED;
            }
        }
        // Any other failure has no known recovery path and must stay visible.
        return Problem.FAILED;
    }

    /** A snapshot that has not loaded contributes no problem. */
    static Problem effectiveProblem(Snapshot snapshot) {
        return snapshot.loaded ? snapshot.problem : Problem.NONE;
    }

    /** Selects the single primary action represented by the first viewport. */
    public static Hero hero(Snapshot snapshot) {
        // Any effective problem outranks every activity flag. With no problem the order is
        // approval, failed task, brief, then the default ask action.
        switch (effectiveProblem(snapshot)) {
            case OFFLINE: return Hero.RECONNECT;
            case FAILED: return Hero.TRY_AGAIN;
            case REPAIR: return Hero.REPAIR_CONNECTION;
            case NONE:
            default:
                if (snapshot.approvalWaiting) return Hero.REVIEW_APPROVAL;
                if (snapshot.failedTask) return Hero.FIX_FAILED_TASK;
                if (snapshot.unreadBrief) return Hero.READ_BRIEF;
                return Hero.ASK_ASSISTANT;
        }
    }

    /** A quiet, fixed-capacity band of secondary destinations. */
    public static List<Extra> extras(Snapshot snapshot, Hero hero) {
        // Whatever the hero already shows is excluded, and insertion order sets priority when
        // capping. Under RECONNECT with all four flags set, APPROVAL and FAILED_TASK are kept
        // while BRIEF and PROJECT are dropped.
        List<Extra> values = new ArrayList<>(MAX_EXTRA_ROWS);
        if (snapshot.approvalWaiting && hero != Hero.REVIEW_APPROVAL) values.add(Extra.APPROVAL);
        if (snapshot.failedTask && hero != Hero.FIX_FAILED_TASK) values.add(Extra.FAILED_TASK);
        if (snapshot.unreadBrief && hero != Hero.READ_BRIEF) values.add(Extra.BRIEF);
        if (snapshot.hasProject) values.add(Extra.PROJECT);

        // Never show more than MAX_EXTRA_ROWS secondary rows.
        return values.size() > MAX_EXTRA_ROWS ? new ArrayList<>(values.subList(0, MAX_EXTRA_ROWS)) : values;
    }

    /** Maps the snapshot to one status; failures take precedence over activity. */
    public static Status status(Snapshot snapshot) {
        // A problem counts only once loaded. Otherwise approval outranks an active run, and both
        // outrank CHECKING before the load completes.
        if (snapshot.loaded) {
            switch (snapshot.problem) {
                case OFFLINE: return snapshot.hasUpdates
                        ? Status.OFFLINE_WITH_UPDATES : Status.OFFLINE_WITHOUT_UPDATES;
                case FAILED: return Status.LOAD_FAILED;
                case REPAIR: return Status.NEEDS_CONNECTION_CHECK;
                case NONE:
                default:
                    break;
            }
        }
        if (snapshot.approvalWaiting) return Status.WAITING_APPROVAL;
        if (snapshot.runActive) return Status.WORKING;
        if (!snapshot.loaded) return Status.CHECKING;
        if (snapshot.tasksUnknown) return Status.TASKS_UNKNOWN;
        return Status.READY;
    }

    public enum Problem { NONE, OFFLINE, REPAIR, FAILED }

    public enum Hero {
        RECONNECT, TRY_AGAIN, REPAIR_CONNECTION, REVIEW_APPROVAL, FIX_FAILED_TASK,
        READ_BRIEF, ASK_ASSISTANT
    }

    public enum Extra { APPROVAL, FAILED_TASK, BRIEF, PROJECT }

    public enum Status {
        CHECKING, OFFLINE_WITH_UPDATES, OFFLINE_WITHOUT_UPDATES, NEEDS_CONNECTION_CHECK,
        LOAD_FAILED, WAITING_APPROVAL, WORKING, TASKS_UNKNOWN, READY
    }

    public static final class Snapshot {
        public final boolean loaded;
        public final Problem problem;
        public final boolean hasUpdates;
        public final boolean approvalWaiting;
        public final boolean runActive;
        public final boolean failedTask;
        public final boolean unreadBrief;
        public final boolean hasProject;
        public final boolean tasksUnknown;

        public Snapshot(
                boolean loaded, Problem problem, boolean hasUpdates, boolean approvalWaiting,
                boolean runActive, boolean failedTask, boolean unreadBrief, boolean hasProject,
                boolean tasksUnknown) {
            this.loaded = loaded;
            // A null problem is stored as NONE, so the switches never see null.
            this.problem = problem == null ? Problem.NONE : problem;
            this.hasUpdates = hasUpdates;
            this.approvalWaiting = approvalWaiting;
            this.runActive = runActive;
            this.failedTask = failedTask;
            this.unreadBrief = unreadBrief;
            this.hasProject = hasProject;
            this.tasksUnknown = tasksUnknown;
        }
    }
}
