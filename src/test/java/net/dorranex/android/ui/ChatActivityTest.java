/*
 * Exercises ChatActivity under Robolectric for session s1. One test serves a fixed history and
 * checks how the rows render and that they were cached. The other uses runGateway, a scripted
 * gateway that records each call's body in calls and plays run r1 as server-sent events. approved
 * and completed are set on the server's threads and read when later requests arrive, hence
 * volatile. The stream goes on only after the approval POST has set approved and the client
 * reconnects after event 2.
 */
package net.dorranex.android.ui;

import static net.dorranex.android.ui.UiTestSupport.activate;
import static net.dorranex.android.ui.UiTestSupport.click;
import static net.dorranex.android.ui.UiTestSupport.find;
import static net.dorranex.android.ui.UiTestSupport.gateway;
import static net.dorranex.android.ui.UiTestSupport.json;
import static net.dorranex.android.ui.UiTestSupport.paths;
import static net.dorranex.android.ui.UiTestSupport.shows;
import static net.dorranex.android.ui.UiTestSupport.texts;
import static net.dorranex.android.ui.UiTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.dorranex.android.DorraNexApp;
import net.dorranex.android.core.Profile;
import net.dorranex.android.store.SessionStores;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    /**
     * The whole answer is the first delta plus the second. The same text is also the run output
     * and the final history row.
     */
    private static final String REPLY = "I will clear the build folder first. Done, it is gone.";
    private MockWebServer server;
    /** The body of each call the gateway got, by "METHOD path". */
    private final Map<String, String> calls = new ConcurrentHashMap<>();
    private volatile boolean approved, completed;

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    @Test
    public void opensASessionAndShowsItsHistory() throws Exception {
        // Row 3 carries a terminal tool call, and row 4 is its result, linked by tool_call_id c1.
        server = gateway(paths("/api/sessions/s1/messages", "{\"data\":["
                + "{\"id\":1,\"role\":\"user\",\"content\":\"Plan my week\",\"timestamp\":1700000000},"
                + "{\"id\":2,\"role\":\"assistant\",\"content\":\"Here is **your plan** for Monday\",\"timestamp\":1700000005},"
                + "{\"id\":3,\"role\":\"assistant\",\"content\":\"Checking the calendar\",\"timestamp\":1700000006,"
                + "\"tool_calls\":[{\"id\":\"c1\",\"function\":{\"name\":\"terminal\",\"arguments\":\"{}\"}}]},"
                + "{\"id\":4,\"role\":\"tool\",\"tool_name\":\"terminal\",\"tool_call_id\":\"c1\",\"content\":\"3 meetings\"}]}"));
        Profile profile = activate(server);
        View root = open();

        waitFor(() -> shows(root, "Plan my week"));
        // The reply went through the Markdown formatter: the stars are gone.
        waitFor(() -> shows(root, "Here is your plan for Monday"));
        assertFalse(shows(root, "**"));
        // A call made beside the answer's text keeps its result: one step, not a second, orphan one.
        waitFor(() -> shows(root, "Checking the calendar"));
        // Rows 3 and 4 fold into one step summary, which appears exactly once.
        assertEquals(1, texts(root).stream().filter(text -> text.equals("Worked on 1 step")).count());
        assertEquals("Model", find(root, Button.class, "Choose model").getText().toString());
        // The fresh rows were kept for offline use.
        DorraNexApp app = (DorraNexApp) RuntimeEnvironment.getApplication();
        // A positive saved time shows the messages were cached for this profile and session.
        assertTrue(SessionStores.cache(app).messagesSavedAt(profile.id, "s1") > 0);
    }

    @Test
    public void sendStreamsTheReplyAndAnswersTheApproval() throws Exception {
        server = gateway(this::runGateway);
        activate(server);
        View root = open();
        // The history is asked for once the screen has its gateway.
        waitFor(() -> calls.containsKey("GET /api/sessions/s1/messages"));

        find(root, EditText.class, "Message your assistant").setText("Clean the build folder");
        click(find(root, "Send"));
        // Sending starts run r1. The first stream shows the delta and an approval card with the
        // command.
        waitFor(() -> shows(root, "rm -rf build") && shows(root, "Allow once"));
        assertTrue(shows(root, "I will clear the build folder first."));
        // The run request holds the input and the session id, in that key order.
        assertEquals("{\"input\":\"Clean the build folder\",\"session_id\":\"s1\"}", calls.get("POST /v1/runs"));

        click(find(root, "Allow once"));
        // Allow once goes away when the approval is answered. REPLY needs the resumed stream or
        // the refreshed history.
        waitFor(() -> shows(root, REPLY) && !shows(root, "Allow once"));
        // The approval names the chosen option and the request id from the approval event.
        assertEquals("{\"choice\":\"once\",\"request_id\":\"q1\"}", calls.get("POST /v1/runs/r1/approval"));
    }

    /** Run r1: a delta and an approval request, then, once approved, the rest of the reply and the end. */
    private MockResponse runGateway(RecordedRequest request) {
        // The path includes any query, so such a call matches no case below and gets 404.
        String call = request.getMethod() + " " + request.getPath();
        // A repeated call overwrites its earlier body in the map.
        calls.put(call, request.getBody().readUtf8());
        switch (call) {
            case "POST /v1/runs": return json("{\"run_id\":\"r1\"}");
            case "POST /v1/runs/r1/approval": approved = true; return json("{}");
            // The status turns to completed only after the second stream has been served.
            case "GET /v1/runs/r1": return json(completed ? "{\"status\":\"completed\"}" : "{\"status\":\"running\"}");
            // Before completion the history is empty, so the on-screen text must come from the
            // stream. Afterwards it holds the user message and REPLY.
            case "GET /api/sessions/s1/messages": return json(!completed ? "{\"data\":[]}" : "{\"data\":["
                    + "{\"id\":1,\"role\":\"user\",\"content\":\"Clean the build folder\",\"timestamp\":1700000000},"
                    + "{\"id\":2,\"role\":\"assistant\",\"content\":\"" + REPLY + "\",\"timestamp\":1700000005}]}");
            // The events call falls through to build a stream based on the Last-Event-ID header.
            case "GET /v1/runs/r1/events": break;
            default: return new MockResponse().setResponseCode(404);
        }
        String last = request.getHeader("Last-Event-ID");
        StringBuilder body = new StringBuilder();
        // A first connection gets events 1 and 2, then the body ends with the run awaiting
        // approval.
        if (last == null) {
            frame(body, 1, "message.delta", "\"delta\":\"I will clear the build folder first.\"");
            frame(body, 2, "approval.request", "\"request_id\":\"q1\",\"command\":\"rm -rf build\","
                    + "\"description\":\"Delete the build folder\",\"choices\":[\"once\",\"deny\"]");
        } else if (approved && last.equals("2")) {
            frame(body, 3, "approval.responded", "\"request_id\":\"q1\"");
            frame(body, 4, "message.delta", "\"delta\":\" Done, it is gone.\"");
            frame(body, 5, "run.completed", "\"output\":\"" + REPLY + "\"");
            completed = true;
        }
        return new MockResponse().setHeader("Content-Type", "text/event-stream").setBody(body.toString());
    }

    /**
     * Writes one SSE frame: the id and event lines, then a data line whose JSON repeats the event
     * and seq, names run r1 and appends the extra fields. A blank line closes the frame, which is
     * why the extra fields must not start with a comma.
     */
    private static void frame(StringBuilder out, int seq, String event, String fields) {
        out.append("id: ").append(seq).append("\nevent: ").append(event).append("\ndata: {\"event\":\"").append(event)
                .append("\",\"seq\":").append(seq).append(",\"run_id\":\"r1\",").append(fields).append("}\n\n");
    }

    /**
     * Builds and resumes the chat screen for s1, titled Week, and returns its decor view for
     * searching.
     */
    private static View open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("session_id", "s1").putExtra("session_title", "Week");
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get().getWindow().getDecorView();
    }
}
