/*
 * Keeps all gateway profiles as one JSON string in preferences, along with the id of the active
 * profile; each profile carries its API key only as a KeyVault envelope bound to its id. Saving
 * validates the input, seals the key, rewrites the whole list and makes the saved profile active.
 * Deleting rewrites the list and drops the active id when it named the removed profile. The list
 * methods are synchronized so their read-modify-write cycles on the single list value do not
 * interleave, while apiKey decrypts on demand.
 */
package net.dorranex.android.store;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.dorranex.android.core.GatewayUrl;
import net.dorranex.android.core.Profile;
import net.dorranex.android.core.Validators;

/**
 * Profiles persist in SharedPreferences; API keys persist only as
 * {@link KeyVault} envelopes, bound to the profile id as AAD.
 */
public final class ProfileStore {
    private static final String FILE = "dorranex_profiles";
    private static final String K_LIST = "profiles";
    private static final String K_ACTIVE = "active";

    private final SharedPreferences prefs;
    private final KeyVault vault;

    public ProfileStore(Context ctx, KeyVault vault) {
        this.prefs = ctx.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
        this.vault = vault;
    }

    public synchronized List<Profile> list() {
        return Profile.listFromJson(prefs.getString(K_LIST, null));
    }

    public synchronized Profile active() {
        List<Profile> profiles = list();
        String activeId = prefs.getString(K_ACTIVE, null);
        for (Profile p : profiles) {
            if (p.id.equals(activeId)) {
                return p;
            }
        }
        // A missing or stale active id falls back to the first profile; null comes back only when
        // there are no profiles.
        return profiles.isEmpty() ? null : profiles.get(0);
    }

    public synchronized void setActive(String id) {
        prefs.edit().putString(K_ACTIVE, id).apply();
    }

    /** Insert (id == null) or update; returns the saved profile. */
    public synchronized Profile save(String id, String name, String gatewayUrl, String apiKey)
            throws KeyVault.VaultException {
        String error = Validators.checkName(name);
        if (error != null) {
            throw new IllegalArgumentException(error);
        }
        // The key is checked untrimmed, so surrounding spaces fail the ASCII test rather than
        // being stripped.
        if ((error = Validators.checkApiKey(apiKey)) != null) {
            throw new IllegalArgumentException(error);
        }
        GatewayUrl parsed;
        try {
            parsed = GatewayUrl.parse(gatewayUrl);
        } catch (GatewayUrl.InvalidUrlException e) {
            // Rewrapping gives callers one exception type for every input error, carrying the
            // parser's message.
            throw new IllegalArgumentException(e.getMessage());
        }
        // The id must be fixed before encryption because it is the AAD the envelope is bound to.
        String targetId = id != null ? id : UUID.randomUUID().toString();
        // Only the parsed root of the URL and the trimmed name are stored.
        Profile sealed = new Profile(targetId, name.trim(), parsed.root, vault.encrypt(targetId, apiKey));

        List<Profile> profiles = list();
        List<Profile> next = new ArrayList<>();
        boolean replaced = false;
        // A match is replaced in place, keeping its position; an id given but not found is
        // appended as a new entry.
        for (Profile p : profiles) {
            if (p.id.equals(targetId)) {
                next.add(sealed);
                replaced = true;
            } else {
                next.add(p);
            }
        }
        if (!replaced) {
            next.add(sealed);
        }
        // The list and the active id go through one editor, so they are applied together.
        prefs.edit()
                .putString(K_LIST, Profile.listToJson(next))
                .putString(K_ACTIVE, targetId)
                .apply();
        return sealed;
    }

    public synchronized void delete(String id) {
        List<Profile> next = new ArrayList<>();
        for (Profile p : list()) {
            if (!p.id.equals(id)) {
                next.add(p);
            }
        }
        SharedPreferences.Editor editor = prefs.edit().putString(K_LIST, Profile.listToJson(next));
        // After the active profile is removed, active() falls back to the first remaining profile.
        if (id.equals(prefs.getString(K_ACTIVE, null))) {
            editor.remove(K_ACTIVE);
        }
        editor.apply();
    }

    public String apiKey(Profile profile) throws KeyVault.VaultException {
        return vault.decrypt(profile.id, profile.keyEnvelope);
    }
}
