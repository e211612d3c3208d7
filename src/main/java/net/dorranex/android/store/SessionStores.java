/*
 * Holds one process-wide SessionCache, created on first request in the no-backup files directory,
 * and stores each profile's model selection as JSON in a preference file under a "v1." key.
 * clearProfile removes both for one profile.
 */
package net.dorranex.android.store;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import net.dorranex.android.core.ModelPrefs;
import net.dorranex.android.core.SessionCache;

/** Process-wide owners of the lazily created session cache and model-selection store. */
public final class SessionStores {
    private static final String MODELS_FILE = "mesh_models";
    private static SessionCache cache;

    private SessionStores() {
    }

    /**
     * Synchronized so two threads calling it first cannot create two caches; the context matters
     * only on that first call.
     */
    public static synchronized SessionCache cache(Context ctx) {
        if (cache == null) {
            // Files under the no-backup directory are left out of Android's automatic backups.
            cache = new SessionCache(new File(
                    ctx.getApplicationContext().getNoBackupFilesDir(), "session-cache"));
        }
        return cache;
    }

    private static SharedPreferences models(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(MODELS_FILE, Context.MODE_PRIVATE);
    }

    public static ModelPrefs loadModels(Context ctx, String profileId) {
        return ModelPrefs.fromJson(models(ctx).getString("v1." + profileId, null));
    }

    public static void saveModels(Context ctx, String profileId, ModelPrefs prefs) {
        models(ctx).edit().putString("v1." + profileId, prefs.toJson()).apply();
    }

    /** Remove the profile's cached sessions and its model selection. */
    public static void clearProfile(Context ctx, String profileId) {
        cache(ctx).clearProfile(profileId);
        models(ctx).edit().remove("v1." + profileId).apply();
    }
}
