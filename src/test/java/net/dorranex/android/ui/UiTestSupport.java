package net.dorranex.android.ui;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import net.dorranex.android.DorraNexApp;
import net.dorranex.android.core.Profile;
import net.dorranex.stubs.AndroidKeyStoreStub;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.robolectric.RuntimeEnvironment;

/** A local gateway answering fixed bodies per path, an active profile on it, and view lookup. */
final class UiTestSupport {
    private UiTestSupport() {}

    /** Starts a server that answers each "path" key with the body after it, and 404 otherwise. */
    static MockWebServer gateway(String... pathsAndBodies) throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                for (int i = 0; i < pathsAndBodies.length; i += 2) {
                    if (request.getPath().equals(pathsAndBodies[i])) {
                        return new MockResponse().setBody(pathsAndBodies[i + 1]);
                    }
                }
                return new MockResponse().setResponseCode(404).setBody("{\"detail\":\"Not found\"}");
            }
        });
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        return server;
    }

    static Profile activeProfile(MockWebServer server) throws Exception {
        AndroidKeyStoreStub.install();
        DorraNexApp app = (DorraNexApp) RuntimeEnvironment.getApplication();
        Profile p = app.profiles().save(null, "Test", server.url("/").toString(), "test-key");
        app.profiles().setActive(p.id);
        return p;
    }

    /** Runs the main looper until a view shows the text, for up to five seconds. */
    static boolean waitForText(View root, String text) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (findText(root, text)) return true;
            Thread.sleep(50);
        }
        return false;
    }

    static boolean findText(View view, String text) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) if (findText(group.getChildAt(i), text)) return true;
        }
        return false;
    }
}
