/*
 * Holds a run's status word with its output and error text, and sorts the status into finished,
 * failed and cancelled groups by exact, case-sensitive string match.
 */
package net.dorranex.android.core;

public final class RunStatus {
    public final String status;
    public final String output;
    public final String error;

    public RunStatus(String status, String output, String error) {
        this.status = status;
        this.output = output;
        this.error = error;
    }

    /**
     * Any unlisted word, including a capitalised form such as "FAILED", means the run is still
     * going; a null status makes the switch throw NullPointerException.
     */
    public boolean isTerminal() {
        switch (status) {
            case "success":
            case "succeeded":
            case "completed":
            case "failed":
            case "error":
            case "cancelled":
            case "canceled":
            case "interrupted":
            case "stopped":
                return true;
            default:
                return false;
        }
    }

    /**
     * Success words fall in neither this group nor isCancelled, so a terminal status that is
     * neither one means success.
     */
    public boolean isFailure() {
        return status.equals("failed") || status.equals("error");
    }

    public boolean isCancelled() {
        return status.equals("cancelled") || status.equals("canceled")
            || status.equals("interrupted") || status.equals("stopped");
    }
}
