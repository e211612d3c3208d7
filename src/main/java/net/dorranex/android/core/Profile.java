/*
 * Holds one gateway profile and converts it to and from a JSON map with the keys id, name, url and
 * key. listToJson writes a list of these maps. listFromJson reads one back leniently: null input,
 * a parse failure or a non-array root gives an empty list. Any entry that fromMap rejects is
 * dropped without failing the others.
 */
package net.dorranex.android.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A gateway profile: id, name, url and key envelope. */
public final class Profile {
    public final String id;
    public final String name;
    public final String url;
    /** Stored envelope for the gateway key. */
    public final String keyEnvelope;

    public Profile(String id, String name, String url, String keyEnvelope) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.keyEnvelope = keyEnvelope;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", id);
        map.put("name", name);
        map.put("url", url);
        // The envelope is written under "key", the same name fromMap reads back.
        map.put("key", keyEnvelope);
        return map;
    }

    /** Returns null when a field is missing or the URL does not parse. */
    public static Profile fromMap(Map<String, Object> map) {
        String id = Json.str(map, "id");
        String name = Json.str(map, "name");
        String url = Json.str(map, "url");
        String key = Json.str(map, "key");
        // All four fields must be present.
        if (id == null || name == null || url == null || key == null) return null;
        try {
            // The parse result is discarded; only whether the URL parses matters, and the original
            // string is what gets stored.
            GatewayUrl.parse(url);
        } catch (GatewayUrl.InvalidUrlException e) {
            return null;
        }
        return new Profile(id, name, url, key);
    }

    public static String listToJson(List<Profile> profiles) {
        List<Object> out = new ArrayList<>();
        for (Profile profile : profiles) out.add(profile.toMap());
        return Json.write(out);
    }

    public static List<Profile> listFromJson(String json) {
        List<Profile> out = new ArrayList<>();
        if (json == null) return out;
        Object parsed;
        try {
            parsed = Json.parse(json);
        } catch (Json.JsonException e) {
            return out;
        }
        List<Object> array = Json.asArray(parsed);
        if (array == null) return out;
        for (Object item : array) {
            Profile profile = fromMap(Json.asObject(item));
            if (profile != null) out.add(profile);
        }
        return out;
    }
}
