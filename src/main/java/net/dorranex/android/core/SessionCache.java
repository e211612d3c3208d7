/*
 * Keeps JSON files under one root folder: for each profile a folder named by the hex SHA-256 of
 * the profile, holding sessions.json and messages/<hash of session id>.json. Each file is an
 * object with saved_at in milliseconds beside its payload array. Loads return a Snapshot, or null
 * when the file is missing or malformed or lacks its array. Session rows are written in the
 * gateway's field names so that HermesDecode.session can read them back on load.
 */
package net.dorranex.android.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Saved copies of the session list and of chat transcripts, one folder per profile, so both can
 * be shown offline. Every method is synchronized because several executor threads share one
 * cache; a file that cannot be read or written counts as absent.
 */
public final class SessionCache {
    /**
     * The root folder; write creates it and the subfolders as needed.
     */
    private final File dir;

    public SessionCache(File dir) {
        this.dir = dir;
    }

    /** A saved value and when it was saved. */
    public static final class Snapshot<T> {
        public final T value;
        public final long savedAtMillis;

        Snapshot(T value, long savedAtMillis) {
            this.value = value;
            this.savedAtMillis = savedAtMillis;
        }
    }

    /**
     * Null when the file is absent or has no rows array; savedAtMillis is 0 when saved_at is
     * missing.
     */
    public synchronized Snapshot<List<Object>> loadMessages(String profile, String sessionId) {
        Map<String, Object> saved = read(messagesFile(profile, sessionId));
        // The rows come back as the reader built them, as maps and lists, not decoded messages.
        List<Object> rows = saved == null ? null : Json.asArray(saved.get("rows"));
        return rows == null ? null : new Snapshot<>(rows, savedAt(saved));
    }

    public synchronized void saveMessages(String profile, String sessionId, List<Object> rows, long savedAtMillis) {
        Map<String, Object> saved = new LinkedHashMap<>();
        saved.put("saved_at", savedAtMillis);
        saved.put("rows", rows);
        write(messagesFile(profile, sessionId), saved);
    }

    /** When the chat's rows were saved, or 0 when none are. */
    public synchronized long messagesSavedAt(String profile, String sessionId) {
        Map<String, Object> saved = read(messagesFile(profile, sessionId));
        return saved == null ? 0 : savedAt(saved);
    }

    /**
     * Rows that HermesDecode.session rejects are dropped, so the snapshot can hold fewer sessions
     * than the file has rows.
     */
    public synchronized Snapshot<List<ChatSession>> loadSessions(String profile) {
        Map<String, Object> saved = read(new File(profileDir(profile), "sessions.json"));
        List<Object> rows = saved == null ? null : Json.asArray(saved.get("sessions"));
        if (rows == null) return null;
        List<ChatSession> sessions = new ArrayList<>();
        for (Object row : rows) {
            ChatSession session = HermesDecode.session(Json.asObject(row));
            if (session != null) sessions.add(session);
        }
        return new Snapshot<>(sessions, savedAt(saved));
    }

    /** Stores the sessions in the gateway's own shape; last_active keeps whole seconds. */
    public synchronized void saveSessions(String profile, List<ChatSession> sessions, long savedAtMillis) {
        List<Object> rows = new ArrayList<>();
        for (ChatSession session : sessions) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", session.id);
            row.put("title", session.title);
            row.put("preview", session.preview);
            row.put("model", session.model);
            row.put("source", session.source);
            // A zero or negative time leaves last_active out; 90_500 ms is stored as 90 s, losing
            // the 500 ms.
            if (session.lastActiveMillis > 0) row.put("last_active", session.lastActiveMillis / 1000);
            row.put("message_count", session.messageCount);
            row.put("pinned", session.pinned);
            row.put("archived", session.archived);
            rows.add(row);
        }
        Map<String, Object> saved = new LinkedHashMap<>();
        saved.put("saved_at", savedAtMillis);
        saved.put("sessions", rows);
        write(new File(profileDir(profile), "sessions.json"), saved);
    }

    public synchronized void forgetSession(String profile, String sessionId) {
        // Only that chat's rows go; the session's entry in sessions.json stays until the list is
        // saved again.
        messagesFile(profile, sessionId).delete();
    }

    public synchronized void clearProfile(String profile) {
        // Removes the profile's session list and every saved transcript under it.
        delete(profileDir(profile));
    }

    private File profileDir(String profile) {
        return new File(dir, name(profile));
    }

    private File messagesFile(String profile, String sessionId) {
        return new File(new File(profileDir(profile), "messages"), name(sessionId) + ".json");
    }

    /** Ids become fixed-length hex names, so no id can reach outside its folder. */
    private static String name(String id) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(id.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (byte b : digest) out.append(String.format("%02x", b));
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    private static long savedAt(Map<String, Object> saved) {
        // Json.integer accepts a Long or an integral double, so a saved_at read back as 1.0E12
        // still works.
        Long at = Json.integer(saved.get("saved_at"));
        return at == null ? 0 : at;
    }

    private static Map<String, Object> read(File file) {
        // A missing path or a folder returns null before any read is tried.
        if (!file.isFile()) return null;
        try {
            return Json.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
    }

    /** A failed write leaves at worst an unreadable file, which reads as absent. */
    private static void write(File file, Map<String, Object> content) {
        // Creates the profile folder and messages folder on first use; if that fails, the write
        // below throws and is ignored.
        file.getParentFile().mkdirs();
        try {
            // Replaces any earlier content of the file in one write call.
            Files.write(file.toPath(), Json.write(content).getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }

    /**
     * Depth-first, because File.delete only removes empty folders; listFiles is null for a plain
     * file or a missing path, so those go straight to delete.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }
}
