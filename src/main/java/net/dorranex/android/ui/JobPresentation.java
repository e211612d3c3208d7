package net.dorranex.android.ui;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import net.dorranex.android.core.HermesDecode;
import net.dorranex.android.core.Json;
import net.dorranex.android.core.ScheduleWords;
import net.dorranex.android.core.TaskModel;

/** Display lines for one scheduled task; it imports no Android types. */
final class JobPresentation {
    final String name;
    final String schedule;
    final String model;
    final boolean paused;
    /** "Next run · …" and "Last run · …", or null when the time is absent or unreadable. */
    final String nextRun;
    final String lastRun;
    /** The calm line for a recognized failure, else the gateway's raw error, or null. */
    final String error;

    JobPresentation(Map<String, Object> job, boolean twelveHour) {
        name = ScheduleWords.cleanName(Json.str(job, "name"));
        schedule = ScheduleWords.displayLine(Json.str(job, "schedule"), twelveHour);
        model = TaskModel.currentLabel(job);
        // Only an explicit false counts as paused.
        paused = Boolean.FALSE.equals(Json.bool(job, "enabled"));
        nextRun = when("Next run", Json.str(job, "next_run_at"), twelveHour);
        lastRun = when("Last run", Json.str(job, "last_run_at"), twelveHour);
        String humane = TaskModel.humanizeError(job);
        error = humane != null ? humane : TaskModel.errorDetail(job);
    }

    /** Epoch milliseconds of an ISO-8601 time; 0 or less when absent or unreadable. */
    static long time(String iso) {
        return HermesDecode.dateMillis(iso);
    }

    private static String when(String label, String iso, boolean twelveHour) {
        long millis = time(iso);
        if (millis <= 0) return null;
        return label + " · " + new SimpleDateFormat(twelveHour ? "MMM d, h:mm a" : "MMM d, H:mm",
                Locale.getDefault()).format(new Date(millis));
    }
}
