/*
 * Opens SkillsActivity on a gateway that knows only /v1/skills and returns 404 for the plugin and
 * toolset lists it also asks for. After the skills show, the test waits for all three requests and
 * an idle app executor, and flushes the main looper. It then checks the request order and that the
 * missing lists left nothing on screen.
 */
package net.dorranex.android.ui;

import static net.dorranex.android.ui.UiTestSupport.activate;
import static net.dorranex.android.ui.UiTestSupport.gateway;
import static net.dorranex.android.ui.UiTestSupport.idle;
import static net.dorranex.android.ui.UiTestSupport.paths;
import static net.dorranex.android.ui.UiTestSupport.shows;
import static net.dorranex.android.ui.UiTestSupport.texts;
import static net.dorranex.android.ui.UiTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.concurrent.ThreadPoolExecutor;

import net.dorranex.android.DorraNexApp;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SkillsActivityTest {
    private MockWebServer server;

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    @Test
    public void listsTheGatewaysSkills() throws Exception {
        // The second skill has no category or command and is still listed.
        server = gateway(paths("/v1/skills", "{\"data\":["
                + "{\"name\":\"weather\",\"description\":\"Forecasts for any city\",\"category\":\"daily\",\"command\":\"/weather\"},"
                + "{\"name\":\"summarize\",\"description\":\"Short summaries of long pages\"}]}"));
        activate(server);
        View root = Robolectric.buildActivity(SkillsActivity.class).setup().get().getWindow().getDecorView();

        // The header counts both skills.
        waitFor(() -> texts(root).contains("2 skills"));
        assertTrue(texts(root).contains("weather") && texts(root).contains("Forecasts for any city"));
        assertTrue(texts(root).contains("summarize") && texts(root).contains("Short summaries of long pages"));
        // Add-ons and tools were asked for too; their 404s leave no card, notice or Retry.
        DorraNexApp app = (DorraNexApp) RuntimeEnvironment.getApplication();
        // Both conditions are needed, since three requests may be in while a worker is still
        // handling a 404. The cast expects the app executor to be a ThreadPoolExecutor.
        waitFor(() -> server.getRequestCount() == 3 && ((ThreadPoolExecutor) app.executor()).getActiveCount() == 0);
        // Runs what the workers posted back, so any late card or notice is on screen before the
        // checks.
        idle();
        // takeRequest returns requests in arrival order, so skills are asked for first, then
        // plugins, then toolsets.
        assertEquals("/v1/skills /v1/plugins /v1/toolsets", server.takeRequest().getPath() + " "
                + server.takeRequest().getPath() + " " + server.takeRequest().getPath());
        assertFalse(shows(root, "Tools") || shows(root, "Add-ons") || shows(root, "add-ons") || shows(root, "Retry"));
    }
}
