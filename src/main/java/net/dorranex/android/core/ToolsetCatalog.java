package net.dorranex.android.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The toolset catalog: each toolset's name, label, description, enabled and configured state,
 * and tool ids. Enabled/configured count only when they are the Boolean {@code true}.
 *
 * A missing map or a non-array {@code data} throws {@link GatewayException#invalidResponse()}.
 */
public final class ToolsetCatalog {
    /** One toolset row, presence plus enablement. */
    public static final class Toolset {
        public final String name;
        /** Upstream label, falling back to the name. */
        public final String label;
        /** Upstream description ("" when absent). */
        public final String description;
        public final boolean enabled;
        /** Upstream configured flag. */
        public final boolean configured;
        /** String tool ids only. */
        public final List<String> tools;

        private Toolset(Map<String, Object> raw, String name) {
            this.name = name;
            String label = Json.str(raw, "label");
            // A missing label falls back to the toolset name.
            this.label = label != null ? label : name;
            String description = Json.str(raw, "description");
            this.description = description != null ? description : "";
            // Anything but a Boolean true reads as false.
            this.enabled = Boolean.TRUE.equals(Json.bool(raw, "enabled"));
            this.configured = Boolean.TRUE.equals(Json.bool(raw, "configured"));
            List<String> ids = new ArrayList<>();
            List<Object> tools = Json.asArray(raw.get("tools"));
            // A missing tools array gives an empty list, and non-string ids are dropped.
            if (tools != null) for (Object t : tools) if (t instanceof String) ids.add((String) t);
            // The list is wrapped so callers cannot change a row's tool ids.
            this.tools = Collections.unmodifiableList(ids);
        }
    }

    public final List<Toolset> toolsets;

    private ToolsetCatalog(List<Toolset> toolsets) {
        this.toolsets = Collections.unmodifiableList(toolsets);
    }

    /** Parse the response; a missing or non-array {@code data} throws invalidResponse. */
    public static ToolsetCatalog parse(Map<String, Object> json) throws GatewayException {
        List<Object> data = json == null ? null : Json.asArray(json.get("data"));
        // A null map or a non-array data field throws, but an empty array yields an empty catalog.
        if (data == null) throw GatewayException.invalidResponse();
        List<Toolset> rows = new ArrayList<>();
        for (Object item : data) {
            Map<String, Object> row = Json.asObject(item);
            String name = Json.str(row, "name");
            // Because of this skip, no Toolset ever holds a null name.
            if (name == null) continue;   // rows without a name are skipped
            rows.add(new Toolset(row, name));
        }
        return new ToolsetCatalog(rows);
    }
}
