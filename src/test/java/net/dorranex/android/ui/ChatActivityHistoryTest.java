package net.dorranex.android.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import net.dorranex.android.DorraNexApp;
import net.dorranex.android.core.Profile;
import net.dorranex.android.store.SessionStores;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityHistoryTest {
    private MockWebServer server;

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    @Test
    public void opensASessionAndShowsItsHistory() throws Exception {
        server = UiTestSupport.gateway("/api/sessions/s1/messages", "{\"data\":["
                + "{\"id\":1,\"role\":\"user\",\"content\":\"Plan my week\",\"timestamp\":1700000000},"
                + "{\"id\":2,\"role\":\"assistant\",\"content\":\"Here is **your plan** for Monday\",\"timestamp\":1700000005}]}");
        Profile profile = UiTestSupport.activeProfile(server);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("session_id", "s1").putExtra("session_title", "Week");
        Activity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        android.view.View root = activity.getWindow().getDecorView();

        assertTrue(UiTestSupport.waitForText(root, "Plan my week"));
        // The reply went through the Markdown formatter: the stars are gone.
        assertTrue(UiTestSupport.waitForText(root, "Here is your plan for Monday"));
        assertFalse(UiTestSupport.findText(root, "**"));
        // The fresh rows were kept for offline use.
        DorraNexApp app = (DorraNexApp) RuntimeEnvironment.getApplication();
        assertTrue(SessionStores.cache(app).messagesSavedAt(profile.id, "s1") > 0);
    }
}
