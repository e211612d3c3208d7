/*
 * Keeps a user's model preferences in memory: a capped favourites list, a most-recent-first
 * recents list and one pinned model per session, all keyed by provider plus model. The mutators
 * enforce caps and drop duplicates as they write. rows resolves the stored picks against a catalog
 * the caller passes in, and filter narrows those rows by query tokens. toJson and fromJson
 * round-trip all three collections, and fromJson reapplies the same caps and duplicate checks when
 * reading. The getters hand out new lists, so callers cannot change the stored ones.
 */
package net.dorranex.android.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ModelPrefs {
    public static final int MAX_FAVORITES = 50;
    public static final int MAX_RECENTS = 5;
    public static final int MAX_SESSION_CHOICES = 100;

    /**
     * A null provider or model is stored as "", so equals and hashCode never see null; same()
     * normalises its arguments the same way, so a null provider matches a pick whose provider is
     * "".
     */
    public static final class Pick {
        public final String provider;
        public final String model;
        public Pick(String provider, String model) {
            this.provider = provider != null ? provider : "";
            this.model = model != null ? model : "";
        }
        boolean same(String provider, String model) {
            return this.provider.equals(provider != null ? provider : "")
                    && this.model.equals(model != null ? model : "");
        }
        @Override public boolean equals(Object object) {
            if (!(object instanceof Pick)) return false;
            Pick other = (Pick) object;
            return same(other.provider, other.model);
        }
        @Override public int hashCode() {
            return provider.hashCode() * 31 + model.hashCode();
        }
    }

    public enum Section { FAVORITES, RECENTS, ALL }

    public static final class Row {
        public final Section section;
        public final GatewayClient.ModelChoice choice;
        public final boolean favorite;
        Row(Section section, GatewayClient.ModelChoice choice, boolean favorite) {
            this.section = section;
            this.choice = choice;
            this.favorite = favorite;
        }
    }

    private final List<Pick> favorites = new ArrayList<>();
    private final List<Pick> recents = new ArrayList<>();
    /**
     * Insertion order doubles as age: setSessionChoice removes a key before putting it back, so a
     * rewritten session moves to the newest end, and trimming starts at the oldest.
     */
    private final LinkedHashMap<String, Pick> sessions = new LinkedHashMap<>();

    public List<Pick> favorites() {
        return new ArrayList<>(favorites);
    }

    public List<Pick> recents() {
        return new ArrayList<>(recents);
    }

    public boolean isFavorite(String provider, String model) {
        for (Pick pick : favorites) if (pick.same(provider, model)) return true;
        return false;
    }

    /** Returns the new state, false when over the cap. */
    public boolean toggleFavorite(String provider, String model) {
        // A null or empty model is refused with no change. Removing a match also returns false, so
        // false alone does not tell a removal from a refused add. With MAX_FAVORITES (50) entries
        // already held, a new pick is refused.
        if (model == null || model.isEmpty()) return false;
        for (Iterator<Pick> iterator = favorites.iterator(); iterator.hasNext();) {
            if (iterator.next().same(provider, model)) {
                iterator.remove();
                return false;
            }
        }
        if (favorites.size() >= MAX_FAVORITES) return false;
        favorites.add(new Pick(provider, model));
        return true;
    }

    public void recordUse(String provider, String model) {
        if (model == null || model.isEmpty()) return;
        // Every earlier copy is removed before the pick goes to the front, and the tail is then
        // trimmed to MAX_RECENTS. For example, recording a sixth distinct model drops the oldest
        // one.
        for (Iterator<Pick> iterator = recents.iterator(); iterator.hasNext();) {
            if (iterator.next().same(provider, model)) iterator.remove();
        }
        recents.add(0, new Pick(provider, model));
        while (recents.size() > MAX_RECENTS) recents.remove(recents.size() - 1);
    }

    public void setSessionChoice(String sessionId, String provider, String model) {
        if (sessionId == null) return;
        // The old choice is removed before the model check, so a null or empty model clears the
        // session's pin rather than being ignored.
        sessions.remove(sessionId);
        if (model == null || model.isEmpty()) return;
        sessions.put(sessionId, new Pick(provider, model));
        // The iterator walks from the oldest key. With 101 entries after the put, one step removes
        // the oldest; the entry just added sits at the newest end and survives.
        Iterator<String> iterator = sessions.keySet().iterator();
        while (sessions.size() > MAX_SESSION_CHOICES && iterator.hasNext()) {
            iterator.next();
            iterator.remove();
        }
    }

    public Pick sessionChoice(String sessionId) {
        return sessionId == null ? null : sessions.get(sessionId);
    }

    /** Picker rows: favourites, recents, then everything. Favourites and recents are resolved against the live catalog, so a deleted model silently falls out. */
    public List<Row> rows(List<GatewayClient.ModelChoice> models) {
        // Favourites keep their list order and recents keep their newest-first order. A recent
        // that is already a favourite is left out of the recents section. The ALL section repeats
        // the whole catalog in its own order, so a favourite shows up twice, with favorite true
        // both times.
        List<Row> out = new ArrayList<>();
        List<GatewayClient.ModelChoice> pinned = new ArrayList<>();
        for (Pick pick : favorites) {
            GatewayClient.ModelChoice found = find(models, pick);
            if (found != null && !pinned.contains(found)) pinned.add(found);
        }
        for (GatewayClient.ModelChoice choice : pinned) out.add(new Row(Section.FAVORITES, choice, true));
        List<GatewayClient.ModelChoice> recent = new ArrayList<>();
        for (Pick pick : recents) {
            GatewayClient.ModelChoice found = find(models, pick);
            if (found != null && !pinned.contains(found) && !recent.contains(found)) recent.add(found);
        }
        for (GatewayClient.ModelChoice choice : recent) out.add(new Row(Section.RECENTS, choice, false));
        for (GatewayClient.ModelChoice choice : models) out.add(new Row(Section.ALL, choice, pinned.contains(choice)));
        return out;
    }

    /** Folded token match across label, model, and provider. */
    public static List<Row> filter(List<Row> rows, String query) {
        String needle = SessionSearch.fold(query).trim();
        // A blank query returns the same list instance, not a copy.
        if (needle.isEmpty()) return rows;
        String[] tokens = needle.split("\\s+");
        List<Row> out = new ArrayList<>();
        rowLoop:
        for (Row row : rows) {
            String hay = SessionSearch.fold(
                    row.choice.label + " " + row.choice.model + " " + row.choice.provider);
            // Each folded token must occur somewhere in the folded label, model and provider text,
            // in any order; "mini open" matches a row whose text holds both words.
            for (String token : tokens) if (!hay.contains(token)) continue rowLoop;
            out.add(row);
        }
        return out;
    }

    private static GatewayClient.ModelChoice find(List<GatewayClient.ModelChoice> models, Pick pick) {
        // Linear scan that takes the first catalog entry matching the pick; null when the catalog
        // no longer has it.
        for (GatewayClient.ModelChoice choice : models) if (pick.same(choice.provider, choice.model)) return choice;
        return null;
    }

    public String toJson() {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("version", 1L);
        root.put("favorites", picks(favorites));
        root.put("recents", picks(recents));
        List<Object> pinned = new ArrayList<>();
        // Sessions are written oldest first, so replaying them through setSessionChoice in
        // fromJson restores the same age order.
        for (Map.Entry<String, Pick> entry : sessions.entrySet()) {
            Map<String, Object> map = pick(entry.getValue());
            map.put("session_id", entry.getKey());
            pinned.add(map);
        }
        root.put("sessions", pinned);
        return Json.write(root);
    }

    /** Lenient load: unreadable input loads as empty and unreadable entries are skipped. */
    public static ModelPrefs fromJson(String json) {
        ModelPrefs prefs = new ModelPrefs();
        // Null input, or a root that parseObject returns as null, gives empty preferences.
        Map<String, Object> root = json == null ? null : Json.parseObject(json);
        if (root == null) return prefs;
        for (Pick pick : readPicks(root.get("favorites"))) {
            // Stored order decides which entries survive the cap: the first 50 distinct favourites
            // and the first 5 distinct recents are kept, and later duplicates are skipped.
            if (prefs.favorites.size() < MAX_FAVORITES && !prefs.favorites.contains(pick)) prefs.favorites.add(pick);
        }
        for (Pick pick : readPicks(root.get("recents"))) {
            if (prefs.recents.size() < MAX_RECENTS && !prefs.recents.contains(pick)) prefs.recents.add(pick);
        }
        List<Object> pinned = Json.asArray(root.get("sessions"));
        if (pinned != null) {
            for (Object item : pinned) {
                Map<String, Object> map = Json.asObject(item);
                String sessionId = Json.str(map, "session_id");
                Pick pick = readPick(map);
                // Going through setSessionChoice means a repeated session_id keeps its later entry
                // and the session cap trims the oldest.
                if (sessionId != null && pick != null) prefs.setSessionChoice(sessionId, pick.provider, pick.model);
            }
        }
        return prefs;
    }

    private static List<Object> picks(List<Pick> picks) {
        List<Object> out = new ArrayList<>();
        for (Pick pick : picks) out.add(pick(pick));
        return out;
    }

    private static Map<String, Object> pick(Pick pick) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("provider", pick.provider);
        map.put("model", pick.model);
        return map;
    }

    private static List<Pick> readPicks(Object value) {
        List<Pick> out = new ArrayList<>();
        List<Object> array = Json.asArray(value);
        if (array == null) return out;
        for (Object item : array) {
            Pick pick = readPick(Json.asObject(item));
            if (pick != null) out.add(pick);
        }
        return out;
    }

    private static Pick readPick(Map<String, Object> map) {
        String model = Json.str(map, "model");
        // Stored values are trimmed here and a blank model rejects the entry; a missing provider
        // becomes "".
        if (model == null || model.trim().isEmpty()) return null;
        String provider = Json.str(map, "provider");
        return new Pick(provider != null ? provider.trim() : "", model.trim());
    }
}
