package net.dorranex.android.ui;

import static net.dorranex.android.ui.SettingsScreens.await;
import static net.dorranex.android.ui.SettingsScreens.until;
import static net.dorranex.android.ui.SettingsScreens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;

import net.dorranex.android.DorraNexApp;
import net.dorranex.android.R;
import net.dorranex.android.core.Profile;
import net.dorranex.stubs.AndroidKeyStoreStub;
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

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
  private final MockWebServer server = new MockWebServer();
  private volatile MockResponse health;
  private DorraNexApp app;

  @Before
  public void setUp() throws Exception {
    AndroidKeyStoreStub.install();
    server.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        return "/health/detailed".equals(request.getPath()) ? health : new MockResponse().setResponseCode(404);
      }
    });
    server.start(InetAddress.getByName("127.0.0.1"), 0);
    app = (DorraNexApp) RuntimeEnvironment.getApplication();
    Profile profile = app.profiles().save(null, "Test", server.url("/").toString(), "test-key");
    app.profiles().setActive(profile.id);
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
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

    assertTrue(await(settings, "Status: ok"));
    assertEquals(1, withText(settings, "Version: 3.4").size());
    assertEquals(1, withText(settings, "Requests today: 1,234").size());
    assertEquals(1, withText(settings, "p95 latency: 812.5 ms").size());
    assertEquals(1, withText(settings, "Status details").size());
  }

  @Test
  public void statusCardHidesWhenUnsupportedAndAsksForRepairWhenTheKeyIsRejected() throws Exception {
    health = new MockResponse().setResponseCode(404);
    SettingsActivity unsupported = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    // The checking card stays up until the answer is in, then the whole card goes.
    assertTrue(until(() -> server.getRequestCount() == 1 && withText(unsupported, "Status").isEmpty()));

    health = new MockResponse().setResponseCode(401);
    SettingsActivity rejected = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    assertTrue(await(rejected, app.getString(R.string.problem_repair)));
    assertEquals(1, withText(rejected, app.getString(R.string.update_connection_action)).size());
    assertTrue(withText(rejected, "Retry").isEmpty());
  }
}
