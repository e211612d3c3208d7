package net.dorranex.android.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import net.dorranex.android.core.AppLockTracker;
import net.dorranex.android.store.AppLockPrefs;

/**
 * Drives AppLockTracker from the activity lifecycle: the app is backgrounded when none of its
 * screens is in view and foregrounded when one returns, and while locked LockActivity is started
 * over whatever screen comes into view.
 */
public final class AppLockCoordinator implements Application.ActivityLifecycleCallbacks {
    private static AppLockCoordinator current;

    // A cold start counts as a return after a long absence, so an enabled lock shows at launch.
    private final AppLockTracker tracker = new AppLockTracker(true);
    private final AppLockPrefs prefs;
    private int visible;

    public AppLockCoordinator(Application app) {
        prefs = new AppLockPrefs(app);
        current = this;
    }

    /** Called by LockActivity after a successful check. */
    public static void unlock() {
        if (current != null) current.tracker.unlock();
    }

    @Override public void onActivityStarted(Activity activity) {
        boolean enabled = prefs.isEnabled();
        if (visible++ == 0) tracker.onForegrounded(enabled, System.currentTimeMillis());
        // The lock screen counts as in view, but is never started over itself.
        if (tracker.isLocked(enabled) && !(activity instanceof LockActivity)) {
            // A lock already in the task comes to the front rather than a second one opening.
            activity.startActivity(new Intent(activity, LockActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        }
    }

    @Override public void onActivityStopped(Activity activity) {
        if (--visible == 0) tracker.onBackgrounded(System.currentTimeMillis());
    }

    @Override public void onActivityCreated(Activity activity, Bundle state) {}

    @Override public void onActivityResumed(Activity activity) {}

    @Override public void onActivityPaused(Activity activity) {}

    @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}

    @Override public void onActivityDestroyed(Activity activity) {}
}
