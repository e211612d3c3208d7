/*
 * Runs AccountsActivity under Robolectric against a MockWebServer gateway whose replies come from
 * the answers map, keyed by request path. Each test fills the map before building the activity. It
 * then polls the view tree with waitFor until the background loads have drawn, and checks the
 * rendered texts, dialogs and started intents. Connectors and hosts load from separate paths, so
 * each can succeed, fail or be missing on its own. Tests swap map entries mid-run to make a Retry
 * succeed.
 */
package net.dorranex.android.ui;

import static net.dorranex.android.ui.UiTestSupport.activate;
import static net.dorranex.android.ui.UiTestSupport.click;
import static net.dorranex.android.ui.UiTestSupport.find;
import static net.dorranex.android.ui.UiTestSupport.gateway;
import static net.dorranex.android.ui.UiTestSupport.idle;
import static net.dorranex.android.ui.UiTestSupport.texts;
import static net.dorranex.android.ui.UiTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import net.dorranex.android.DorraNexApp;
import net.dorranex.android.R;
import net.dorranex.android.ui.mesh.SearchPill;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** AccountsActivity against a local gateway. */
@RunWith(RobolectricTestRunner.class)
public class AccountsActivityTest {
    /**
     * Two machines, a reachable laptop with platform and memory and an offline hub with a detail
     * string. They feed the machine rows, the details dialog and the HUB filter.
     */
    private static final String HOSTS = "{\"generated_at\":\"2026-01-05T10:00:00Z\",\"stale\":false,\"hosts\":["
            + "{\"name\":\"studio-mac\",\"role\":\"laptop\",\"connection\":\"reachable\",\"auth\":\"verified\","
            + "\"platform\":\"macOS\",\"memory_total_bytes\":17179869184},"
            + "{\"name\":\"pi-hub\",\"role\":\"hub\",\"connection\":\"offline\",\"detail\":\"transport unavailable\"}]}";

    /** Path to [status, body]; the gateway answers 404 for anything else. */
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = gateway(request -> {
            // Only the encoded path is matched, so a query string does not change which answer is
            // chosen.
            Object[] answer = answers.get(request.getRequestUrl().encodedPath());
            if (answer == null) return new MockResponse().setResponseCode(404).setBody("{\"detail\":\"Not Found\"}");
            return new MockResponse().setResponseCode((Integer) answer[0]).setBody((String) answer[1]);
        });
        activate(server);
    }

    @After
    public void tearDown() throws Exception { server.shutdown(); }

    @Test
    public void listsAccountsAndMachinesAndFiltersBoth() throws Exception {
        answers.put("/v1/connectors", new Object[]{200, "{\"data\":[{\"name\":\"Email\",\"state\":\"connected\"},"
                + "{\"name\":\"GitHub\",\"state\":\"needs attention\"}]}"});
        answers.put("/v1/hosts", new Object[]{200, HOSTS});
        View root = Robolectric.buildActivity(AccountsActivity.class).setup().get().getWindow().getDecorView();
        // Both lists load in the background, so the test waits until a row from each has drawn.
        waitFor(() -> texts(root).contains("GitHub") && texts(root).contains("pi-hub"));
        List<String> shown = texts(root);
        assertTrue(shown.contains("Email") && shown.contains("connected") && shown.contains("needs attention"));
        // Roles and connection states appear as readable labels: hub as Home hub, reachable as
        // Online.
        assertTrue(shown.contains("Machines") && shown.contains("Laptop · Online") && shown.contains("Home hub · Offline"));
        assertEquals("Bearer test-key", server.takeRequest().getHeader("Authorization"));

        click(find(root, "studio-mac"));
        String details = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // 17179869184 bytes appears as 16 GiB, after the state, role and platform lines.
        assertTrue(details, details.startsWith("Online\nRole: Laptop\nPlatform: macOS") && details.contains("Memory total: 16 GiB"));

        // The filter ignores case. GitHub and pi-hub contain hub; Email and studio-mac do not.
        find(root, SearchPill.class, null).setText("HUB");
        shown = texts(root);
        assertTrue(shown.contains("GitHub") && shown.contains("pi-hub"));
        assertFalse(shown.contains("Email") || shown.contains("studio-mac"));
        find(root, SearchPill.class, null).setText("nothing like it");
        shown = texts(root);
        assertTrue(shown.contains("No accounts match."));
        // With no machine matching, the Machines heading is not shown either.
        assertFalse(shown.contains("Machines"));
    }

    @Test
    public void noAccountsAsksTheAssistantAndMachinesHideOn404() throws Exception {
        // No hosts answer is set, so /v1/hosts gets the default 404.
        answers.put("/v1/connectors", new Object[]{200, "{\"data\":[]}"});
        Activity activity = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        String empty = activity.getString(R.string.accounts_ask_empty);
        // The executor is cast to ThreadPoolExecutor so the wait can check that no load is still
        // running; two requests means both the connectors and hosts calls were made.
        DorraNexApp app = (DorraNexApp) RuntimeEnvironment.getApplication();
        // Once no worker runs, the 404's outcome has been posted to the main thread.
        waitFor(() -> texts(root).contains(empty) && server.getRequestCount() == 2
                && ((ThreadPoolExecutor) app.executor()).getActiveCount() == 0);
        // Running the queued main-thread work lets the 404 outcome reach the screen before the
        // assertion.
        idle();
        assertFalse(texts(root).contains("Machines"));

        click(find(root, activity.getString(R.string.accounts_ask_action)));
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat starts with a prefilled draft that mentions connecting.
        assertTrue(chat.getStringExtra("draft_text").contains("connect"));
    }

    @Test
    public void failuresOfferRetry() throws Exception {
        // Connectors fail with 400 and hosts with 500, so each section shows its own Retry.
        answers.put("/v1/connectors", new Object[]{400, "{\"error\":\"bad\"}"});
        answers.put("/v1/hosts", new Object[]{500, "{\"error\":\"down\"}"});
        View root = Robolectric.buildActivity(AccountsActivity.class).setup().get().getWindow().getDecorView();
        // The hosts GET is retried twice with pauses before it fails.
        waitFor(() -> texts(root).contains("Machines unavailable")
                && texts(root).stream().filter("Retry"::equals).count() == 2);

        // Only connectors are fixed before this click, so Email appears while hosts still fail.
        answers.put("/v1/connectors", new Object[]{200, "{\"data\":[{\"name\":\"Email\",\"state\":\"connected\"}]}"});
        click(find(root, "Retry"));
        waitFor(() -> texts(root).contains("Email"));

        // Hosts are fixed before the second click, which brings the machines in and clears the
        // unavailable notice.
        answers.put("/v1/hosts", new Object[]{200, HOSTS});
        click(find(root, "Retry"));
        waitFor(() -> texts(root).contains("studio-mac"));
        assertFalse(texts(root).contains("Machines unavailable"));
    }
}
