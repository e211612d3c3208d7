/*
 * Checks that RunController keeps reconnecting when a broken event stream is still making
 * progress, rather than giving up after a fixed number of drops. A MockWebServer stands in for the
 * gateway: it creates run r1, always reports it as running, and answers each stream request with
 * the next event frame before cutting the connection. The client resumes through the Last-Event-ID
 * header, so every reconnect moves one event further until the completion frame. Persistence and
 * listener callbacks are no-ops apart from collecting connection notes, and the sleeper is
 * replaced so that retries happen without waiting.
 */
package net.dorranex.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import org.junit.After;
import org.junit.Test;

public class RunControllerTest {
    private final MockWebServer server = new MockWebServer();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    @After
    public void stop() throws Exception {
        // shutdownNow interrupts any controller threads still blocked on the stream, so the server
        // can shut down without hanging.
        executor.shutdownNow();
        server.shutdown();
    }

    /** Each round brings a new event and then loses the link; the run still streams to its end. */
    @Test
    public void aStreamThatKeepsAdvancingBeforeDroppingIsNotGivenUp() throws Exception {
        // One more drop than the consecutive-failure limit: a controller that counted every drop,
        // instead of only drops without progress, would give up before the completion frame
        // arrives.
        int drops = RunController.MAX_CONSECUTIVE_STREAM_FAILURES + 1;
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                String call = request.getMethod() + " " + request.getPath();
                if (call.equals("POST /v1/runs")) return new MockResponse().setBody("{\"run_id\":\"r1\"}");
                if (call.equals("GET /v1/runs/r1")) return new MockResponse().setBody("{\"status\":\"running\"}");
                String last = request.getHeader("Last-Event-ID");
                // With no header the stream starts at event 0; a request carrying Last-Event-ID 2
                // is answered with event 3.
                int seq = last == null ? 0 : Integer.parseInt(last) + 1;
                if (seq == drops) return events(frame(seq, "run.completed", "\"output\":\"done\""));
                // The frame fits in the first half of the body, which is all that is sent before the link drops.
                return events(frame(seq, "message.delta", "\"delta\":\"step " + seq + " \"") + ":" + "x".repeat(400) + "\n\n")
                        .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
            }
        });
        // Binding to loopback with port 0 lets the system pick a free port, and server.url then
        // reports it to the client.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        GatewayClient client = new GatewayClient(GatewayUrl.parse(server.url("/").toString()), "test-key");
        List<String> notes = new CopyOnWriteArrayList<>();
        RunController controller = new RunController(client, new RunPersistence() {
            @Override public RunSnapshot load(String sessionKey) { return null; }
            @Override public void save(RunSnapshot run) {}
            @Override public void clear(String sessionKey) {}
        }, executor, new RunController.Listener() {
            @Override public void onRunChanged(RunSnapshot.View run) {}
            // Only notes with a detail are kept, so the test can later look for the reconnect note
            // among them.
            @Override public void onConnection(boolean connected, String detail) { if (detail != null) notes.add(detail); }
            @Override public void onActionError(String message) {}
        }).withSleeper(millis -> {});

        // send starts the run on the executor, so the test has to poll for the outcome.
        controller.send("s1", "Count to seven");
        // Polls for at most ten seconds and stops early once the run is no longer active or the
        // give-up note has appeared.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end && controller.current().isActive()
                && !notes.contains(RunController.RECONNECT_NOTE)) Thread.sleep(20);

        // Both checks are needed, because the loop also ends on timeout while the run is still
        // active.
        assertFalse(notes.contains(RunController.RECONNECT_NOTE));
        assertEquals(RunSnapshot.Phase.COMPLETED, controller.current().phase);
    }

    private static MockResponse events(String body) {
        return new MockResponse().setHeader("Content-Type", "text/event-stream").setBody(body);
    }

    /**
     * The SSE id line carries the same number as seq, which is what the client echoes back as
     * Last-Event-ID on the next connection.
     */
    private static String frame(int seq, String event, String fields) {
        return "id: " + seq + "\nevent: " + event + "\ndata: {\"event\":\"" + event + "\",\"seq\":" + seq
                + ",\"run_id\":\"r1\"," + fields + "}\n\n";
    }
}
