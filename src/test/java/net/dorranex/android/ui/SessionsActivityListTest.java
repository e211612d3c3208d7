package net.dorranex.android.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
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
        long now = System.currentTimeMillis() / 1000;
        server = UiTestSupport.gateway(
                "/health", "{\"status\":\"ok\",\"version\":\"1.0\"}",
                "/v1/models", "{\"data\":[{\"id\":\"m1\"}]}",
                "/api/sessions?limit=30&offset=0", "{\"has_more\":false,\"data\":["
                        + "{\"id\":\"s1\",\"title\":\"Garden plans\",\"preview\":\"Tomatoes in May\",\"source\":\"api_server\",\"last_active\":" + (now - 300) + "},"
                        + "{\"id\":\"s2\",\"title\":\"Nightly digest\",\"source\":\"cron\",\"last_active\":" + now + "}]}",
                "/api/sessions/s1/messages?limit=50", "{\"data\":[]}");
        UiTestSupport.activeProfile(server);
        Activity activity = Robolectric.buildActivity(SessionsActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();

        assertTrue(UiTestSupport.waitForText(root, "Garden plans"));
        assertTrue(UiTestSupport.findText(root, "Tomatoes in May\n5 minutes ago"));
        // Automation sessions are not projects.
        assertFalse(UiTestSupport.findText(root, "Nightly digest"));
    }
}
