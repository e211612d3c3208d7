package net.dorranex.android.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Session calls that work on the gateway's raw rows rather than decoded messages. */
public final class SessionsApi {
    private SessionsApi() {}

    /**
     * The raw message rows of one session, oldest first. With a limit the gateway sends only the
     * newest {@code limit} rows.
     */
    public static List<Object> messageRows(GatewayClient client, String sessionId, Integer limit)
            throws GatewayException {
        Map<String, String> query = null;
        if (limit != null) {
            query = new LinkedHashMap<>();
            query.put("limit", String.valueOf(limit));
        }
        Map<String, Object> json = client.json("GET", "api/sessions/" + GatewayClient.segment(sessionId) + "/messages",
                query, null, 30_000, null);
        List<Object> rows = Json.asArray(json.get("data"));
        if (rows == null) throw GatewayException.invalidResponse();
        return rows;
    }

    /** Keeps the chosen model on the session so later runs in it use the same one. */
    public static void lockModel(GatewayClient client, String sessionId, String model, String provider)
            throws GatewayException {
        client.json("PATCH", "api/sessions/" + GatewayClient.segment(sessionId), null,
                TaskModel.patchBody(model, provider), 30_000, null);
    }
}
