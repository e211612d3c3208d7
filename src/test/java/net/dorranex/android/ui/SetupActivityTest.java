package net.dorranex.android.ui;

import static net.dorranex.android.ui.SettingsScreens.await;
import static net.dorranex.android.ui.SettingsScreens.hinted;
import static net.dorranex.android.ui.SettingsScreens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import java.net.InetAddress;
import java.util.List;

import net.dorranex.android.DorraNexApp;
import net.dorranex.android.core.GatewayException;
import net.dorranex.android.core.Profile;
import net.dorranex.android.core.Validators;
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
public class SetupActivityTest {
  private final MockWebServer server = new MockWebServer();
  private DorraNexApp app;
  private String url;

  @Before
  public void setUp() throws Exception {
    AndroidKeyStoreStub.install();
    app = (DorraNexApp) RuntimeEnvironment.getApplication();
    // Answers the connection test only for the right key, as the gateway does.
    server.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        if (!"Bearer good-key".equals(request.getHeader("Authorization"))) {
          return new MockResponse().setResponseCode(401);
        }
        if ("/health".equals(request.getPath())) return json("{\"status\":\"ok\",\"version\":\"2.1\"}");
        if ("/v1/models".equals(request.getPath())) return json("{\"data\":[{\"id\":\"m-large\"}]}");
        return new MockResponse().setResponseCode(404);
      }
    });
    server.start(InetAddress.getByName("127.0.0.1"), 0);
    url = server.url("/").toString();
  }

  @After
  public void tearDown() throws Exception {
    server.shutdown();
  }

  @Test
  public void savedAssistantIsStoredAndListedBack() throws Exception {
    SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
    fill(setup, "Home", "good-key");
    button(setup, "Connect your assistant").performClick();

    assertTrue(setup.isFinishing());
    List<Profile> saved = app.profiles().list();
    assertEquals(1, saved.size());
    assertEquals("Home", app.profiles().active().name);
    assertEquals(url, saved.get(0).url);
    assertEquals("good-key", app.profiles().apiKey(saved.get(0)));

    SetupActivity again = Robolectric.buildActivity(SetupActivity.class).setup().get();
    assertEquals(1, withText(again, "Home  (active)").size());
    assertEquals(1, withText(again, url).size());
  }

  @Test
  public void connectionTestAcceptsTheRightKeyAndReportsAWrongOne() throws Exception {
    SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
    fill(setup, "Home", "good-key");
    button(setup, "Test connection").performClick();
    assertTrue(await(setup, "Connected. Key accepted, model m-large, gateway 2.1."));

    hinted(setup, "Stored encrypted on this device").setText("wrong-key");
    button(setup, "Test connection").performClick();
    assertTrue(await(setup,
        Validators.notAuthorizedMessage(GatewayException.unauthorized().getMessage())));
    assertTrue(app.profiles().list().isEmpty());
  }

  private void fill(SetupActivity setup, String name, String key) {
    hinted(setup, "Assistant name").setText(name);
    hinted(setup, "https://gateway.example:8642/").setText(url);
    hinted(setup, "Stored encrypted on this device").setText(key);
  }

  /** The last button with this text: the form's own, after the pill that reveals it. */
  private static Button button(SetupActivity setup, String text) {
    List<TextView> found = withText(setup, text);
    return (Button) found.get(found.size() - 1);
  }

  private static MockResponse json(String body) {
    return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
  }
}
