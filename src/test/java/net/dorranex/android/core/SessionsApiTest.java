/*
 * Drives SessionsApi through a GatewayClient pointed at a MockWebServer on loopback, then inspects
 * each recorded request for method, path, query, auth header and body. The base URL carries a /gw/
 * prefix, so the asserted paths show that API routes go under it and not at the host root. Each
 * test queues its canned reply before the call, because the server hands out queued replies in
 * order.
 */
package net.dorranex.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SessionsApiTest {
    private final MockWebServer server = new MockWebServer();
    private GatewayClient client;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; server.url then reports the one chosen.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        client = new GatewayClient(GatewayUrl.parse(server.url("/gw/").toString()), "test-key");
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    @Test
    public void messageRowsAsksForTheNewestRows() throws Exception {
        server.enqueue(new MockResponse().setBody(
                "{\"data\":[{\"id\":7,\"role\":\"user\",\"content\":\"hi\"},{\"id\":8,\"role\":\"assistant\",\"content\":\"yo\"}]}"));
        List<Object> rows = SessionsApi.messageRows(client, "s-1", 2);
        assertEquals(2, rows.size());
        // Integral JSON numbers come back as Long, so the id is compared to 8L.
        assertEquals(8L, Json.asObject(rows.get(1)).get("id"));
        RecordedRequest request = server.takeRequest();
        assertEquals("GET", request.getMethod());
        assertEquals("/gw/api/sessions/s-1/messages?limit=2", request.getPath());
        assertEquals("Bearer test-key", request.getHeader("Authorization"));

        // Without a limit no query is sent; an answer without data is invalid.
        server.enqueue(new MockResponse().setBody("{\"rows\":[]}"));
        try {
            SessionsApi.messageRows(client, "s-1", null);
            fail();
        } catch (GatewayException e) {
            assertEquals(GatewayException.Kind.INVALID_RESPONSE, e.kind);
        }
        // This is the limit-less call, since the first request was already taken above.
        assertEquals("/gw/api/sessions/s-1/messages", server.takeRequest().getPath());
    }

    @Test
    public void lockModelPatchesTheSession() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"session\":{\"id\":\"s-1\"}}"));
        SessionsApi.lockModel(client, "s-1", "gpt-x", "openai");
        RecordedRequest request = server.takeRequest();
        assertEquals("PATCH", request.getMethod());
        assertEquals("/gw/api/sessions/s-1", request.getPath());
        // The body is compact JSON with model before provider.
        assertEquals("{\"model\":\"gpt-x\",\"provider\":\"openai\"}", request.getBody().readUtf8());
    }
}
