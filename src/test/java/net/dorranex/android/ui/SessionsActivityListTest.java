/*
 * Opens SessionsActivity on a gateway that answers health, models, the first page of sessions and
 * one project's messages. It then checks which sessions are listed as projects and how a row
 * reads.
 */
package net.dorranex.android.ui;

import static net.dorranex.android.ui.UiTestSupport.activate;
import static net.dorranex.android.ui.UiTestSupport.gateway;
import static net.dorranex.android.ui.UiTestSupport.paths;
import static net.dorranex.android.ui.UiTestSupport.shows;
import static net.dorranex.android.ui.UiTestSupport.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import okhttp3.mockwebserver.MockWebServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionsActivityListTest {
    private MockWebServer server;

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    @Test
    public void listsProjectsFromTheGateway() throws Exception {
        // The value is in seconds, as last_active is. s1 sits 300 seconds back, so it should read
        // 5 minutes ago.
        long now = System.currentTimeMillis() / 1000;
        // Paths must match with their query strings, since paths() compares whole paths; anything
        // else gets a 404.
        server = gateway(paths(
                "/health", "{\"status\":\"ok\",\"version\":\"1.0\"}",
                "/v1/models", "{\"data\":[{\"id\":\"m1\"}]}",
                "/api/sessions?limit=30&offset=0", "{\"has_more\":false,\"data\":["
                        + "{\"id\":\"s1\",\"title\":\"Garden plans\",\"preview\":\"Tomatoes in May\",\"source\":\"api_server\",\"last_active\":" + (now - 300) + "},"
                        + "{\"id\":\"s2\",\"title\":\"Nightly digest\",\"source\":\"cron\",\"last_active\":" + now + "}]}",
                "/api/sessions/s1/messages?limit=50", "{\"data\":[]}"));
        activate(server);
        View root = Robolectric.buildActivity(SessionsActivity.class).setup().get().getWindow().getDecorView();

        waitFor(() -> shows(root, "Garden plans"));
        // The row joins the preview and the relative time with a line break.
        assertTrue(shows(root, "Tomatoes in May\n5 minutes ago"));
        // Automation sessions are not projects.
        assertFalse(shows(root, "Nightly digest"));
    }
}
