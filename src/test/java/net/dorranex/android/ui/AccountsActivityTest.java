package net.dorranex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import net.dorranex.android.DorraNexApp;
import net.dorranex.android.R;
import net.dorranex.android.core.Profile;
import net.dorranex.android.ui.mesh.SearchPill;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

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
    private static final String HOSTS = "{\"generated_at\":\"2026-01-05T10:00:00Z\",\"stale\":false,\"hosts\":["
            + "{\"name\":\"studio-mac\",\"role\":\"laptop\",\"connection\":\"reachable\",\"auth\":\"verified\","
            + "\"platform\":\"macOS\",\"memory_total_bytes\":17179869184},"
            + "{\"name\":\"pi-hub\",\"role\":\"hub\",\"connection\":\"offline\",\"detail\":\"transport unavailable\"}]}";

    /** Path to [status, body]; the dispatcher answers 404 for anything else. */
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                Object[] answer = answers.get(request.getRequestUrl().encodedPath());
                if (answer == null) return new MockResponse().setResponseCode(404).setBody("{\"detail\":\"Not Found\"}");
                return new MockResponse().setResponseCode((Integer) answer[0]).setBody((String) answer[1]);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        net.dorranex.stubs.AndroidKeyStoreStub.install();
        DorraNexApp app = (DorraNexApp) RuntimeEnvironment.getApplication();
        Profile p = app.profiles().save(null, "Test", server.url("/").toString(), "test-key");
        app.profiles().setActive(p.id);
    }

    @After
    public void tearDown() throws Exception { server.shutdown(); }

    @Test
    public void listsAccountsAndMachinesAndFiltersBoth() throws Exception {
        answers.put("/v1/connectors", new Object[]{200, "{\"data\":[{\"name\":\"Email\",\"state\":\"connected\"},"
                + "{\"name\":\"GitHub\",\"state\":\"needs attention\"}]}"});
        answers.put("/v1/hosts", new Object[]{200, HOSTS});
        Activity activity = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        await(() -> texts(activity).contains("GitHub") && texts(activity).contains("pi-hub"));
        List<String> shown = texts(activity);
        assertTrue(shown.contains("Email") && shown.contains("connected") && shown.contains("needs attention"));
        assertTrue(shown.contains("Machines") && shown.contains("Laptop · Online") && shown.contains("Home hub · Offline"));
        assertEquals("Bearer test-key", server.takeRequest().getHeader("Authorization"));

        click(find(activity, "studio-mac"));
        String details = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(details, details.startsWith("Online\nRole: Laptop\nPlatform: macOS") && details.contains("Memory total: 16 GiB"));

        find(activity, SearchPill.class).setText("HUB");
        shown = texts(activity);
        assertTrue(shown.contains("GitHub") && shown.contains("pi-hub"));
        assertFalse(shown.contains("Email") || shown.contains("studio-mac"));
        find(activity, SearchPill.class).setText("nothing like it");
        shown = texts(activity);
        assertTrue(shown.contains("No accounts match."));
        assertFalse(shown.contains("Machines"));
    }

    @Test
    public void noAccountsAsksTheAssistantAndMachinesHideOn404() throws Exception {
        answers.put("/v1/connectors", new Object[]{200, "{\"data\":[]}"});
        Activity activity = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        String empty = activity.getString(R.string.accounts_ask_empty);
        DorraNexApp app = (DorraNexApp) RuntimeEnvironment.getApplication();
        // Once no worker runs, the 404's outcome has been posted to the main thread.
        await(() -> texts(activity).contains(empty) && server.getRequestCount() == 2
                && ((ThreadPoolExecutor) app.executor()).getActiveCount() == 0);
        idle();
        assertFalse(texts(activity).contains("Machines"));

        click(find(activity, activity.getString(R.string.accounts_ask_action)));
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertTrue(chat.getStringExtra("draft_text").contains("connect"));
    }

    @Test
    public void failuresOfferRetry() throws Exception {
        answers.put("/v1/connectors", new Object[]{400, "{\"error\":\"bad\"}"});
        answers.put("/v1/hosts", new Object[]{500, "{\"error\":\"down\"}"});
        Activity activity = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        // The hosts GET is retried twice with pauses before it fails.
        await(() -> texts(activity).contains("Machines unavailable")
                && texts(activity).stream().filter("Retry"::equals).count() == 2);

        answers.put("/v1/connectors", new Object[]{200, "{\"data\":[{\"name\":\"Email\",\"state\":\"connected\"}]}"});
        click(find(activity, "Retry"));
        await(() -> texts(activity).contains("Email"));

        answers.put("/v1/hosts", new Object[]{200, HOSTS});
        click(find(activity, "Retry"));
        await(() -> texts(activity).contains("studio-mac"));
        assertFalse(texts(activity).contains("Machines unavailable"));
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    private static void click(View view) {
        // A MenuRow takes the click, not its title label.
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    private static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        for (View view : views(activity.getWindow().getDecorView(), new ArrayList<>())) {
            if (view instanceof TextView && !(view instanceof SearchPill)) out.add(((TextView) view).getText().toString());
        }
        return out;
    }

    private static View find(Activity activity, String text) {
        for (View view : views(activity.getWindow().getDecorView(), new ArrayList<>())) {
            if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        }
        throw new AssertionError("no view shows " + text);
    }

    private static <T extends View> T find(Activity activity, Class<T> type) {
        for (View view : views(activity.getWindow().getDecorView(), new ArrayList<>())) {
            if (type.isInstance(view)) return type.cast(view);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static List<View> views(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) views(group.getChildAt(i), out);
        }
        return out;
    }
}
