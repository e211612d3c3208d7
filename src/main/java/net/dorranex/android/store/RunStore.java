/*
 * Saves run snapshots as JSON keyed by profile and session, and records for each profile the
 * session id saved most recently. forProfile hands out a RunPersistence bound to one profile id,
 * and clearProfile wipes every snapshot and the last-session pointer of a profile.
 */
package net.dorranex.android.store;

import android.content.Context;
import android.content.SharedPreferences;

import net.dorranex.android.core.RunPersistence;
import net.dorranex.android.core.RunSnapshot;

/** Persists run snapshots per profile and session, plus the last session id of each profile. */
public final class RunStore {
    private static final String FILE = "dorranex_runs";
    private static final String ACTIVE_PREFIX = "active:";

    private final SharedPreferences prefs;

    public RunStore(Context ctx) {
        prefs = ctx.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    private static String key(String profileId, String sessionId) {
        // Profile "p1" with session "s9" gives "active:p1:s9"; the colon after the profile id
        // keeps the prefix match in clearProfile for "p1" from catching keys of "p10".
        return ACTIVE_PREFIX + profileId + ":" + sessionId;
    }

    /** A per-profile RunPersistence. */
    public RunPersistence forProfile(String profileId) {
        return new RunPersistence() {
            @Override
            public void save(RunSnapshot snapshot) {
                // Each save also moves the profile's last-session pointer to this snapshot's
                // session.
                prefs.edit()
                        .putString(key(profileId, snapshot.sessionId), snapshot.toJson())
                        .putString("last:" + profileId, snapshot.sessionId)
                        .apply();
            }

            @Override
            public RunSnapshot load(String sessionId) {
                String json = prefs.getString(key(profileId, sessionId), null);
                return json == null ? null : RunSnapshot.fromJson(json);
            }

            @Override
            public void clear(String sessionId) {
                SharedPreferences.Editor editor = prefs.edit().remove(key(profileId, sessionId));
                // The pointer is removed only when it names the cleared session, so clearing an
                // older session leaves it in place.
                if (sessionId.equals(prefs.getString("last:" + profileId, null))) {
                    editor.remove("last:" + profileId);
                }
                editor.apply();
            }
        };
    }

    public String lastSessionId(String profileId) {
        return prefs.getString("last:" + profileId, null);
    }

    public void clearProfile(String profileId) {
        SharedPreferences.Editor editor = prefs.edit();
        // Sessions are not indexed, so every key in the file is scanned, and all removals are
        // applied in one commit.
        for (String k : prefs.getAll().keySet()) {
            if (k.startsWith(ACTIVE_PREFIX + profileId + ":") || k.equals("last:" + profileId)) {
                editor.remove(k);
            }
        }
        editor.apply();
    }
}
