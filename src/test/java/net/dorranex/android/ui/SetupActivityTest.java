/*
 * Exercises SetupActivity's form against a gateway that returns 401 unless the bearer key is
 * good-key, and otherwise serves health and models. fill opens the form and enters the name, the
 * server URL and the key. One test saves the profile and reopens the screen to see it listed. The
 * other runs the connection test with the right key and then a wrong one.
 */
package net.dorranex.android.ui;

import static net.dorranex.android.ui.UiTestSupport.click;
import static net.dorranex.android.ui.UiTestSupport.find;
import static net.dorranex.android.ui.UiTestSupport.gateway;
import static net.dorranex.android.ui.UiTestSupport.json;
import static net.dorranex.android.ui.UiTestSupport.texts;
import static net.dorranex.android.ui.UiTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.Collections;
import java.util.List;

import net.dorranex.android.DorraNexApp;
import net.dorranex.android.core.GatewayException;
import net.dorranex.android.core.Profile;
import net.dorranex.android.core.Validators;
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
public class SetupActivityTest {
    private MockWebServer server;
    private DorraNexApp app;
    private String url;

    @Before
    public void setUp() throws Exception {
        app = (DorraNexApp) RuntimeEnvironment.getApplication();
        // Answers the connection test only for the right key, as the gateway does.
        server = gateway(request -> {
            // The key is checked before the path, so a wrong key gets a 401 even on /health.
            if (!"Bearer good-key".equals(request.getHeader("Authorization"))) {
                return new MockResponse().setResponseCode(401);
            }
            if ("/health".equals(request.getPath())) return json("{\"status\":\"ok\",\"version\":\"2.1\"}");
            if ("/v1/models".equals(request.getPath())) return json("{\"data\":[{\"id\":\"m-large\"}]}");
            return new MockResponse().setResponseCode(404);
        });
        // The saved profile's URL must equal this string exactly, trailing slash included.
        url = server.url("/").toString();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void savedAssistantIsStoredAndListedBack() throws Exception {
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        View root = fill(setup, "Home", "good-key");
        // The key field is matched by its hint and must be masked.
        assertTrue(find(root, EditText.class, "Stored encrypted on this device").getTransformationMethod()
                instanceof PasswordTransformationMethod);
        // Limiting the search to Button picks the control that submits, after fill has already
        // clicked a view with this same text.
        click(find(root, Button.class, "Connect your assistant"));

        // Saving closes setup at once, stores exactly one profile and makes it the active one.
        assertTrue(setup.isFinishing());
        List<Profile> saved = app.profiles().list();
        assertEquals(1, saved.size());
        assertEquals("Home", app.profiles().active().name);
        assertEquals(url, saved.get(0).url);
        assertEquals("good-key", app.profiles().apiKey(saved.get(0)));

        // A new instance reads the store back. The active profile is labelled with two spaces and
        // (active), and its URL shows once.
        View again = Robolectric.buildActivity(SetupActivity.class).setup().get().getWindow().getDecorView();
        assertEquals(1, Collections.frequency(texts(again), "Home  (active)"));
        assertEquals(1, Collections.frequency(texts(again), url));
    }

    @Test
    public void connectionTestAcceptsTheRightKeyAndReportsAWrongOne() throws Exception {
        View root = fill(Robolectric.buildActivity(SetupActivity.class).setup().get(), "Home", "good-key");
        click(find(root, "Test connection"));
        // The reply names the model from /v1/models and the version from /health.
        waitFor(() -> texts(root).contains("Connected. Key accepted, model m-large, gateway 2.1."));

        find(root, EditText.class, "Stored encrypted on this device").setText("wrong-key");
        click(find(root, "Test connection"));
        // The expected refusal is derived from Validators and the unauthorized error's message,
        // not written out.
        String refused = Validators.notAuthorizedMessage(GatewayException.unauthorized().getMessage());
        waitFor(() -> texts(root).contains(refused));
        // Neither connection test saved a profile.
        assertTrue(app.profiles().list().isEmpty());
    }

    /** Opens the form with the pill, as a first start shows it, and fills it in. */
    private View fill(SetupActivity setup, String name, String key) {
        View root = setup.getWindow().getDecorView();
        click(find(root, "Connect your assistant"));
        // The fields are found by their hints, so they must be on screen once the pill has been
        // clicked.
        find(root, EditText.class, "Assistant name").setText(name);
        find(root, EditText.class, "https://gateway.example:8642/").setText(url);
        find(root, EditText.class, "Stored encrypted on this device").setText(key);
        return root;
    }
}
