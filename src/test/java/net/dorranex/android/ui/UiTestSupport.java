package net.dorranex.android.ui;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Function;

import net.dorranex.android.DorraNexApp;
import net.dorranex.android.core.Profile;
import net.dorranex.stubs.AndroidKeyStoreStub;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.robolectric.RuntimeEnvironment;

/** What the activity tests share: a local gateway and a profile on it, the views on screen, and waiting. */
final class UiTestSupport {
    private UiTestSupport() {}

    /**
     * Installs the keystore stand-in the profile store needs and starts a gateway on 127.0.0.1
     * that answers with the function, or from the server's queue when it is null.
     */
    static MockWebServer gateway(Function<RecordedRequest, MockResponse> answer) throws Exception {
        AndroidKeyStoreStub.install();
        MockWebServer server = new MockWebServer();
        if (answer != null) server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) { return answer.apply(request); }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return server;
    }

    /** Answers each path (query included) with the JSON body after it, and 404 otherwise. */
    static Function<RecordedRequest, MockResponse> paths(String... pathsAndBodies) {
        return request -> {
            for (int i = 0; i < pathsAndBodies.length; i += 2) {
                if (request.getPath().equals(pathsAndBodies[i])) return json(pathsAndBodies[i + 1]);
            }
            return new MockResponse().setResponseCode(404).setBody("{\"detail\":\"Not found\"}");
        };
    }

    static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    /** Saves the profile "Test" with key test-key on the server and makes it the active one. */
    static Profile activate(MockWebServer server) throws Exception {
        DorraNexApp app = (DorraNexApp) RuntimeEnvironment.getApplication();
        Profile profile = app.profiles().save(null, "Test", server.url("/").toString(), "test-key");
        app.profiles().setActive(profile.id);
        return profile;
    }

    /** The views of the type under root in tree order, leaving out what is not visible. */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) return out;
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) out.addAll(all(group.getChildAt(i), type));
        }
        return out;
    }

    /** The texts on screen, one per TextView. */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        for (TextView view : all(root, TextView.class)) out.add(view.getText().toString());
        return out;
    }

    /** Whether some TextView on screen has the text in it. */
    static boolean shows(View root, String text) {
        return texts(root).stream().anyMatch(shown -> shown.contains(text));
    }

    /** The first view of the type on screen whose text, hint or content description is the text; any one when it is null. */
    static <T extends View> T find(View root, Class<T> type, String text) {
        for (T view : all(root, type)) {
            if (text == null || text.contentEquals(String.valueOf(view.getContentDescription()))) return view;
            if (view instanceof TextView && (text.contentEquals(((TextView) view).getText())
                    || text.contentEquals(String.valueOf(((TextView) view).getHint())))) return view;
        }
        throw new AssertionError("no " + type.getSimpleName() + " shows " + text + " in " + texts(root));
    }

    static View find(View root, String text) {
        return find(root, View.class, text);
    }

    /** Clicks the view, or the row holding it when the view itself takes no clicks, and runs what that posted. */
    static void click(View view) {
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    /** Runs the main looper's tasks that are due, without moving its clock. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the main looper's clock run and background threads work until poll gives something
     * other than null or false, for up to ten seconds, and returns that.
     */
    static <T> T waitFor(Callable<T> poll) throws Exception {
        long end = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T value = poll.call();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting");
    }
}
