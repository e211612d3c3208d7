/*
 * Stores whether the app lock is on as one boolean in a private preference file, reading false
 * when it was never set; writes go through apply, so they persist in the background.
 */
package net.dorranex.android.store;

import android.content.Context;
import android.content.SharedPreferences;

/** The app-wide lock toggle, kept in its own preference file. */
public final class AppLockPrefs {
    private static final String FILE = "mesh_security";
    private static final String KEY = "app_lock_enabled";

    private final SharedPreferences prefs;

    public AppLockPrefs(Context ctx) {
        prefs = ctx.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public boolean isEnabled() {
        return prefs.getBoolean(KEY, false);
    }

    public void setEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY, enabled).apply();
    }
}
