/*
 * Decodes a gateway host listing into an immutable roster. parse requires a "hosts" array and
 * throws an invalid-response GatewayException when the root is null, the array is absent, or any
 * entry is not an object or lacks a name. Each accepted entry becomes a Host whose fields are read
 * one by one from that entry. The stale flag is true only when the root's "stale" reads as Boolean
 * true.
 */
package net.dorranex.android.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Immutable host roster projection; additional fields are ignored. */
public final class HostRoster {
    public static final class Host {
        public final String name;
        public final String role;
        public final String connection;
        public final String auth;
        public final String platform;
        public final String detail;
        /**
         * These are boxed Longs from Json.integer, so callers must allow null here rather than
         * assume zero.
         */
        public final Long memoryTotalBytes;
        public final Long memoryAvailableBytes;
        public final Long diskFreeBytes;

        private Host(Map<String, Object> value) {
            name = Json.str(value, "name");
            role = Json.str(value, "role");
            connection = Json.str(value, "connection");
            auth = Json.str(value, "auth");
            platform = Json.str(value, "platform");
            detail = Json.str(value, "detail");
            memoryTotalBytes = Json.integer(value.get("memory_total_bytes"));
            memoryAvailableBytes = Json.integer(value.get("memory_available_bytes"));
            diskFreeBytes = Json.integer(value.get("disk_free_bytes"));
        }
    }

    public final String generatedAt;
    public final boolean stale;
    public final List<Host> hosts;

    private HostRoster(String generatedAt, boolean stale, List<Host> hosts) {
        this.generatedAt = generatedAt;
        this.stale = stale;
        // The wrapper stops callers changing the hosts, and parse passes a fresh list that it
        // keeps no other reference to.
        this.hosts = Collections.unmodifiableList(hosts);
    }

    public static HostRoster parse(Map<String, Object> root) throws GatewayException {
        List<Object> entries = root == null ? null : Json.asArray(root.get("hosts"));
        if (entries == null) throw GatewayException.invalidResponse();
        List<Host> decoded = new ArrayList<>();
        for (Object entry : entries) {
            Map<String, Object> value = Json.asObject(entry);
            // One bad entry fails the whole parse instead of being skipped, so every Host in a
            // roster has a non-null name.
            if (value == null || Json.str(value, "name") == null) {
                throw GatewayException.invalidResponse();
            }
            decoded.add(new Host(value));
        }
        return new HostRoster(
                Json.str(root, "generated_at"), Boolean.TRUE.equals(Json.bool(root, "stale")), decoded);
    }
}
