/*
 * Drives MainActivity under Robolectric against a MockWebServer gateway whose dispatcher serves
 * jobs, sessions, one brief's messages and thread creation from mutable fields. Each test
 * activates a profile through UiTestSupport. It then cycles the activity through pause, stop,
 * restart and resume so Home loads again, and checks the hero and status texts and the intents
 * Home starts. nextStarted pops Robolectric's recorded starts in order, so each assertion consumes
 * one intent. The lock test moves the main looper's clock around AppLockTracker.GRACE_MS, and the
 * last test maps errors to problem texts.
 */
package net.dorranex.android.ui;

import static net.dorranex.android.ui.UiTestSupport.activate;
import static net.dorranex.android.ui.UiTestSupport.click;
import static net.dorranex.android.ui.UiTestSupport.find;
import static net.dorranex.android.ui.UiTestSupport.gateway;
import static net.dorranex.android.ui.UiTestSupport.shows;
import static net.dorranex.android.ui.UiTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import net.dorranex.android.DorraNexApp;
import net.dorranex.android.R;
import net.dorranex.android.core.ApprovalRequest;
import net.dorranex.android.core.AppLockTracker;
import net.dorranex.android.core.GatewayException;
import net.dorranex.android.core.GatewayUrl;
import net.dorranex.android.core.Profile;
import net.dorranex.android.core.RunSnapshot;
import net.dorranex.android.store.AppLockPrefs;

// AppLockCoordinator is instrumented so its clock is Robolectric's, which the lock test moves on.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "net.dorranex.android.ui.AppLockCoordinator")
public class MainActivityTest {
    /**
     * PROJECT comes from api_server and BRIEF from cron, and BRIEF is 500 seconds more recent. The
     * first test expects the project in the list and the brief only in the hero.
     */
    private static final String PROJECT = "{\"id\":\"p1\",\"title\":\"Garden plan\",\"source\":\"api_server\",\"last_active\":1700000000}";
    private static final String BRIEF = "{\"id\":\"b1\",\"title\":\"Morning brief\",\"source\":\"cron\",\"last_active\":1700000500}";

    private MockWebServer server;
    /**
     * Counts the POSTs to /api/sessions, so created threads get the ids t1, t2 and so on.
     */
    private final AtomicInteger created = new AtomicInteger();
    /**
     * These are volatile because the dispatcher reads them on the server's thread while tests
     * change them between loads.
     */
    private volatile String sessions = "[" + PROJECT + "]";
    private volatile String jobs = "[]";
    private volatile int jobsCode = 200;
    private DorraNexApp app;

    @Before public void start() throws Exception {
        app = (DorraNexApp) RuntimeEnvironment.getApplication();
        server = gateway(request -> {
            String path = request.getPath();
            // Order matters here. The b1 messages path also starts with /api/sessions, and the
            // POST check must come before the listing, or they would get the list body.
            if (path.startsWith("/api/jobs")) return new MockResponse().setResponseCode(jobsCode).setBody("{\"jobs\":" + jobs + "}");
            if (path.startsWith("/api/sessions/b1/messages")) return new MockResponse().setBody(
                    "{\"data\":[{\"id\":\"m1\",\"role\":\"assistant\",\"timestamp\":1700000500,"
                    + "\"content\":\"- The invoice from Acme is overdue and needs your review.\"}]}");
            if (path.startsWith("/api/sessions") && request.getMethod().equals("POST")) {
                return new MockResponse().setBody("{\"session\":{\"id\":\"t" + created.incrementAndGet() + "\"}}");
            }
            if (path.startsWith("/api/sessions")) return new MockResponse().setBody("{\"data\":" + sessions + ",\"has_more\":false}");
            return new MockResponse().setResponseCode(404);
        });
    }

    @After public void stop() throws Exception {
        server.shutdown();
    }

    @Test public void launcherOpensSetupWithoutProfileAndHomeWithOne() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // With no profile saved, the launch goes straight to setup.
        assertEquals(SetupActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Setup saved an assistant; Home loads it when it comes back into view.
        sessions = "[" + BRIEF + "," + PROJECT + "]";
        Profile profile = activate(server);
        // The restart cycle plays the return from setup and makes Home load with the new profile.
        controller.pause().stop().restart().resume();
        MainActivity home = controller.get();
        View root = home.getWindow().getDecorView();
        waitFor(() -> shows(root, "Your brief is ready"));
        assertTrue(shows(root, "Your assistant is ready."));
        assertTrue(shows(root, "Garden plan"));
        // The brief shows only as the hero; as a cron session it is not listed among the projects.
        assertFalse(shows(root, "Morning brief"));

        click(find(root, "Read"));
        Intent chat = nextStarted();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("b1", chat.getStringExtra("session_id"));
        // Opening the brief stores a positive value under the profile id in mesh_briefs, which
        // marks it read.
        assertTrue(app.getSharedPreferences("mesh_briefs", 0).getLong(profile.id, 0) > 0);
        // The opened brief is read, so the next load asks what to do instead.
        controller.pause().stop().restart().resume();
        waitFor(() -> shows(root, "What should your assistant do?"));

        // Signed out: setup opens again, and coming back from it still without one leaves the app.
        app.profiles().delete(profile.id);
        controller.pause().stop().restart().resume();
        assertEquals(SetupActivity.class.getName(), nextStarted().getComponent().getClassName());
        controller.pause().stop().restart().resume();
        // A second return, still without a profile, finishes Home instead of opening setup again.
        assertTrue(home.isFinishing());
    }

    @Test public void heroAndStatusFollowApprovalAndFailedTask() throws Exception {
        Profile profile = activate(server);
        // A 500 from the jobs path leaves Home ready, but the status says the tasks went
        // unchecked.
        jobsCode = 500;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        View root = home.getWindow().getDecorView();
        waitFor(() -> shows(root, "Ready. Scheduled tasks couldn't be checked."));
        assertTrue(shows(root, "What should your assistant do?"));

        jobsCode = 200;
        // One ok job and one Error job are enough to turn the hero to the task.
        jobs = "[{\"id\":\"j1\",\"name\":\"Backup\",\"last_status\":\"ok\"},{\"id\":\"j2\",\"name\":\"Digest\",\"last_status\":\"Error\"}]";
        controller.pause().stop().restart().resume();
        waitFor(() -> shows(root, "A scheduled task needs attention"));
        assertTrue(shows(root, "Your assistant is ready."));
        click(find(root, "Fix"));
        assertEquals(JobsActivity.class.getName(), nextStarted().getComponent().getClassName());

        // A chat left a run waiting for approval in the profile's run controller.
        RunSnapshot run = new RunSnapshot();
        run.sessionId = "a1";
        run.idempotencyKey = "k1";
        run.approval = new ApprovalRequest(null, "r1", "rm -rf build", null, Arrays.asList("once", "deny"));
        // Saving the run and opening a1 on the gateway controller sets up the pending approval
        // this load should find.
        app.runs().forProfile(profile.id).save(run);
        app.gateway().controller.open("a1");
        controller.pause().stop().restart().resume();
        waitFor(() -> shows(root, "Your assistant is waiting for your approval"));
        // The approval takes the hero, and the failed task drops to the status line.
        assertTrue(shows(root, "Waiting for your approval."));
        assertTrue(shows(root, "A scheduled task failed"));
        click(find(root, "Review"));
        assertEquals("a1", nextStarted().getStringExtra("session_id"));

        // With the server shut down, the next load cannot connect.
        server.shutdown();
        controller.pause().stop().restart().resume();
        waitFor(() -> shows(root, "Your assistant can't be reached"));
        assertTrue(shows(root, "Offline. Nothing new was saved on this device."));
    }

    @Test public void chatTabRemembersItsThread() throws Exception {
        Profile profile = activate(server);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        View root = home.getWindow().getDecorView();
        waitFor(() -> shows(root, "Your assistant is ready."));

        click(find(root, "Chat"));
        Intent chat = nextStarted();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // Chat creates thread t1 through the POST and remembers it under the profile id in
        // mesh_threads.
        assertEquals("t1", chat.getStringExtra("session_id"));
        assertEquals("t1", app.getSharedPreferences("mesh_threads", 0).getString(profile.id, null));

        // The message field opens the same thread with its text as the draft.
        EditText field = find(root, EditText.class, "Message your assistant");
        field.setText("Plan my week");
        click(find(root, "Send"));
        chat = nextStarted();
        assertEquals("t1", chat.getStringExtra("session_id"));
        assertEquals("Plan my week", chat.getStringExtra("mesh_draft"));
        // There is still only one creation, so Send reused the remembered thread.
        assertEquals(1, created.get());

        // Tab 2, delivered to the running Home, opens the sessions screen.
        controller.newIntent(new Intent(home, MainActivity.class).putExtra("mesh_tab", 2));
        assertEquals(SessionsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test public void lockShowsAfterGraceAndUnlockLetsTheScreenThrough() throws Exception {
        activate(server);
        new AppLockPrefs(app).setEnabled(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A cold start counts as a long absence.
        assertEquals(LockActivity.class.getName(), nextStarted().getComponent().getClassName());
        AppLockCoordinator.unlock();

        controller.pause().stop();
        // An absence one minute short of the grace period passes without the lock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppLockTracker.GRACE_MS - 60_000));
        controller.restart().resume();
        assertNull(shadowOf(app).getNextStartedActivity());

        controller.pause().stop();
        // A full grace period away brings the lock back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppLockTracker.GRACE_MS));
        controller.restart().resume();
        assertEquals(LockActivity.class.getName(), nextStarted().getComponent().getClassName());

        AppLockCoordinator.unlock();
        // Straight after an unlock, a quick round trip shows no lock.
        controller.pause().stop().restart().resume();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test public void problemTextNamesOfflineRepairOrTheFallback() {
        // Unreachable maps to the offline text, a bad URL to the repair text, and an HTTP 500 to
        // the fallback id passed in.
        assertEquals(app.getString(R.string.problem_offline), MainActivity.problemText(app, GatewayException.unreachable(), R.string.skills_load_failed));
        assertEquals(app.getString(R.string.problem_repair), MainActivity.problemText(app, new GatewayUrl.InvalidUrlException("bad"), R.string.skills_load_failed));
        assertEquals(app.getString(R.string.skills_load_failed), MainActivity.problemText(app, GatewayException.http(500, "boom"), R.string.skills_load_failed));
    }

    /**
     * Waits up to ten seconds for a start and removes it from Robolectric's queue, so repeated
     * calls see successive starts.
     */
    private Intent nextStarted() throws Exception {
        return waitFor(shadowOf(app)::getNextStartedActivity);
    }
}
