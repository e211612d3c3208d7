/*
 * Checks the status card of SettingsActivity against a gateway that answers only /health/detailed.
 * Each test sets the response in a volatile field before the activity opens. One test reads the
 * figures from a full answer. The other checks that a 404 removes the card and a 401 turns it into
 * a repair prompt.
 */
package net.dorranex.android.ui;

import static net.dorranex.android.ui.UiTestSupport.activate;
import static net.dorranex.android.ui.UiTestSupport.gateway;
import static net.dorranex.android.ui.UiTestSupport.texts;
import static net.dorranex.android.ui.UiTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import java.util.Collections;

import net.dorranex.android.DorraNexApp;
import net.dorranex.android.R;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private MockWebServer server;
    /**
     * This is read on the server's thread, so each test must set it before open() makes the first
     * request.
     */
    private volatile MockResponse health;
    private DorraNexApp app;

    @Before
    public void setUp() throws Exception {
        server = gateway(request -> "/health/detailed".equals(request.getPath()) ? health : new MockResponse().setResponseCode(404));
        activate(server);
        app = (DorraNexApp) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void statusCardShowsTheDetailedHealth() throws Exception {
        health = new MockResponse().setHeader("Content-Type", "application/json").setBody("{\"status\":\"ok\","
                + "\"version\":\"3.4\",\"readiness\":{\"checks\":{\"disk\":{\"status\":\"ok\",\"used_percent\":42}}},"
                + "\"metrics_today\":{\"requests\":1234,\"latency_p95_ms\":812.5}}");
        View settings = open();

        // Each figure appears exactly once: 1234 comes out grouped as 1,234, and 812.5 keeps its
        // decimal.
        waitFor(() -> texts(settings).contains("Status: ok"));
        assertEquals(1, Collections.frequency(texts(settings), "Version: 3.4"));
        assertEquals(1, Collections.frequency(texts(settings), "Requests today: 1,234"));
        assertEquals(1, Collections.frequency(texts(settings), "p95 latency: 812.5 ms"));
        assertEquals(1, Collections.frequency(texts(settings), "Status details"));
    }

    @Test
    public void statusCardHidesWhenUnsupportedAndAsksForRepairWhenTheKeyIsRejected() throws Exception {
        health = new MockResponse().setResponseCode(404);
        View unsupported = open();
        // The checking card stays up until the answer is in, then the whole card goes.
        waitFor(() -> server.getRequestCount() == 1 && !texts(unsupported).contains("Status"));

        health = new MockResponse().setResponseCode(401);
        View rejected = open();
        waitFor(() -> texts(rejected).contains(app.getString(R.string.problem_repair)));
        // A rejected key gets one update-connection action and no Retry.
        assertEquals(1, Collections.frequency(texts(rejected), app.getString(R.string.update_connection_action)));
        assertFalse(texts(rejected).contains("Retry"));
    }

    /**
     * Builds a fresh SettingsActivity through its whole start-up and returns its decor view.
     */
    private static View open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get().getWindow().getDecorView();
    }
}
