/*
 * Drives JobsActivity under Robolectric against a MockWebServer that replays queued replies in
 * order. Each test queues exactly the replies its next steps consume, usually an action's reply
 * followed by the list the screen reads again afterwards. Requests are taken back with next, which
 * polls in short slices so the main thread keeps running, and are compared by method and path.
 * Dialogs are found as the latest AlertDialog. menuItem, confirm, pickModel and described drive
 * them, and listed and message read what the screen or dialog shows.
 */
package net.dorranex.android.ui;

import static net.dorranex.android.ui.UiTestSupport.activate;
import static net.dorranex.android.ui.UiTestSupport.all;
import static net.dorranex.android.ui.UiTestSupport.click;
import static net.dorranex.android.ui.UiTestSupport.find;
import static net.dorranex.android.ui.UiTestSupport.gateway;
import static net.dorranex.android.ui.UiTestSupport.idle;
import static net.dorranex.android.ui.UiTestSupport.json;
import static net.dorranex.android.ui.UiTestSupport.texts;
import static net.dorranex.android.ui.UiTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.List;
import java.util.concurrent.TimeUnit;

import net.dorranex.android.R;
import net.dorranex.android.core.TaskModel;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The scheduled-task screen against a local gateway. */
@RunWith(RobolectricTestRunner.class)
public class JobsActivityTest {
    /**
     * A task named Brief with a 9:00 Monday-and-Wednesday cron; String.format fills enabled, model
     * and provider, in that order.
     */
    private static final String BRIEF = "{\"id\":\"j1\",\"name\":\"Brief\",\"prompt\":\"Sum up\","
            + "\"schedule\":\"0 9 * * 1,3\",\"enabled\":%s,"
            + "\"model\":\"%s\",\"provider\":\"%s\"}";
    private MockWebServer server;
    private JobsActivity activity;

    @Before
    public void setUp() throws Exception {
        server = gateway(null);
        activate(server);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void listShowsEachJobsScheduleModelStateAndError() throws Exception {
        // The first job is paused with a recognized failure status. The second has an interval
        // schedule, no model and an unrecognized error.
        jobs("{\"id\":\"j1\",\"name\":\"Mesh - Morning brief 7:30 am\",\"enabled\":false,"
                + "\"schedule\":\"30 7 * * 1-5\",\"model\":\"m1\",\"provider\":\"p1\","
                + "\"last_run_at\":\"2030-01-02T03:04:05Z\",\"last_status\":\"blocked_config\","
                + "\"last_error\":\"Provider credential missing\"},"
                + "{\"id\":\"j2\",\"name\":\"Backup\",\"enabled\":true,"
                + "\"schedule\":\"@every 30m\","
                + "\"next_run_at\":\"2030-01-02T03:04:05Z\",\"last_error\":\"disk full\"}");
        open();
        // The title shown is Morning brief, without the name's leading Mesh - and trailing time.
        waitFor(() -> listed("Morning brief"));
        // The cron 30 7 * * 1-5 reads as weekdays at 7:30 AM.
        assertTrue(listed("Weekdays at 7:30 AM"));
        assertTrue(listed("Model: m1 · p1"));
        assertTrue(listed("Paused"));
        // The blocked_config status becomes a plain sentence in place of the raw error.
        assertTrue(listed("This task couldn't run because its model provider is unavailable."));
        assertTrue(texts(root()).stream().anyMatch(t -> t.startsWith("Last run · Jan 2, ")));
        // A schedule no phrase fits reads as custom; the raw error shows when it is not recognized.
        assertTrue(listed("Custom schedule"));
        assertTrue(listed("Model: assistant default"));
        assertTrue(listed("disk full"));
        assertTrue(texts(root()).stream().anyMatch(t -> t.startsWith("Next run · Jan 2, ")));
        // The list asks for disabled tasks too, so paused ones appear.
        assertEquals("/api/jobs?include_disabled=true", server.takeRequest().getPath());
    }

    @Test
    public void createAndEditSendTheFormsCron() throws Exception {
        jobs(String.format(BRIEF, true, "m1", "p1"));
        open();
        waitFor(() -> listed("Mondays and Wednesdays at 9:00 AM"));
        // Takes the list request so later next calls see only new requests.
        server.takeRequest();

        click(find(root(), "New task"));
        View form = dialog().getWindow().getDecorView();
        // The form's first two text fields are the name and the prompt.
        List<EditText> fields = all(form, EditText.class);
        fields.get(0).setText("Tea");
        fields.get(1).setText("Remind me");
        TimePicker time = find(form, TimePicker.class, null);
        time.setHour(7);
        time.setMinute(5);
        // 7:05 on Weekdays gives 5 7 * * 1-5: minute, hour, any day of month, any month, days 1 to
        // 5.
        click(find(form, "Weekdays"));
        // Queued before confirm: the create reply, then the list read again after it.
        server.enqueue(json("{\"job\":{\"id\":\"j2\"}}"));
        jobs(String.format(BRIEF, true, "m1", "p1"));
        confirm();
        RecordedRequest create = next();
        assertEquals("POST /api/jobs", line(create));
        assertEquals("{\"name\":\"Tea\",\"prompt\":\"Remind me\",\"schedule\":\"5 7 * * 1-5\"}", create.getBody().readUtf8());
        // The second request is the list reload; idle runs its posted results before the next
        // click.
        assertNotNull(next());
        idle();

        // Editing starts from the task's own plan: 9:00 on Monday and Wednesday.
        click(described("Edit Brief"));
        form = dialog().getWindow().getDecorView();
        time = find(form, TimePicker.class, null);
        assertEquals(9, time.getHour());
        assertEquals(0, time.getMinute());
        assertEquals("Brief", all(form, EditText.class).get(0).getText().toString());
        // Unchecking Wednesday leaves Monday, so the day field becomes 1 while the time and name
        // stay.
        find(form, CheckBox.class, "Wednesday").setChecked(false);
        server.enqueue(json("{\"job\":{\"id\":\"j1\"}}"));
        jobs(String.format(BRIEF, true, "m1", "p1"));
        confirm();
        RecordedRequest edit = next();
        assertEquals("PATCH /api/jobs/j1", line(edit));
        assertEquals("{\"name\":\"Brief\",\"prompt\":\"Sum up\",\"schedule\":\"0 9 * * 1\"}", edit.getBody().readUtf8());
        next();
        idle();

        // With no day left the form sends nothing and says why.
        click(described("Edit Brief"));
        form = dialog().getWindow().getDecorView();
        find(form, CheckBox.class, "Monday").setChecked(false);
        find(form, CheckBox.class, "Wednesday").setChecked(false);
        confirm();
        // The reason is shown, and no request may arrive within 300 ms.
        assertTrue(listed("Pick at least one day"));
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void pauseResumeDeleteAndAFailedRun() throws Exception {
        jobs(String.format(BRIEF, true, "m1", "p1"));
        open();
        waitFor(() -> listed("Brief"));
        server.takeRequest();

        // Pause gets an empty job reply. The list read afterwards shows the job disabled, which
        // brings Paused back.
        server.enqueue(json("{\"job\":{}}"));
        jobs(String.format(BRIEF, false, "m1", "p1"));
        menuItem("Pause");
        assertEquals("POST /api/jobs/j1/pause", line(next()));
        next();
        waitFor(() -> listed("Paused"));

        server.enqueue(json("{\"job\":{}}"));
        jobs(String.format(BRIEF, true, "m1", "p1"));
        menuItem("Resume");
        assertEquals("POST /api/jobs/j1/resume", line(next()));
        next();
        waitFor(() -> !listed("Paused"));

        // A failed action reports itself and leaves the list as it is.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"error\":\"busy\"}"));
        click(described("Run Brief now"));
        assertEquals("POST /api/jobs/j1/run", line(next()));
        waitFor(() -> texts(root()).stream().anyMatch(t -> t.contains(activity.getString(R.string.tasks_action_failed))));
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));

        // Delete asks first; only the confirmation sends it.
        server.enqueue(new MockResponse().setResponseCode(204));
        // The 204 answers the delete, and the empty list is the reload that shows the empty state.
        server.enqueue(json("{\"jobs\":[]}"));
        menuItem("Delete");
        // Choosing Delete only opens a confirmation; 200 ms with no request shows nothing was sent
        // yet.
        assertNull(server.takeRequest(200, TimeUnit.MILLISECONDS));
        confirm();
        assertEquals("DELETE /api/jobs/j1", line(next()));
        waitFor(() -> listed("No scheduled tasks yet."));
    }

    @Test
    public void modelChangeSendsModelAndProviderAndReportsTheOutcome() throws Exception {
        jobs(String.format(BRIEF, true, "m1", "p1"));
        open();
        waitFor(() -> listed("Model: m1 · p1"));
        server.takeRequest();

        pickModel();
        server.enqueue(json("{\"job\":{}}"));
        // Two list replies follow the patch reply, matching the two reads drained after the change
        // appears.
        jobs(String.format(BRIEF, true, "m2", "p2"));
        jobs(String.format(BRIEF, true, "m2", "p2"));
        click(described("Prov · m2"));
        RecordedRequest patch = next();
        assertEquals("PATCH /api/jobs/j1", line(patch));
        // The picked entry Prov · m2 maps to model m2 and provider slug p2.
        assertEquals("{\"model\":\"m2\",\"provider\":\"p2\"}", patch.getBody().readUtf8());
        waitFor(() -> listed("Model changed.") && listed("Model: m2 · p2"));
        // Takes the two reads so the next round starts with an empty request log.
        server.takeRequest();
        server.takeRequest();

        // The gateway accepts the patch but the re-read still shows the old model.
        pickModel();
        server.enqueue(json("{\"job\":{}}"));
        jobs(String.format(BRIEF, true, "m2", "p2"));
        jobs(String.format(BRIEF, true, "m2", "p2"));
        click(described("Prov · m3"));
        // Only the model differs from the saved one, yet both model and provider are sent.
        assertEquals("{\"model\":\"m3\",\"provider\":\"p2\"}", next().getBody().readUtf8());
        // Because the reloads still show m2, the accepted patch yields the not-applied notice.
        waitFor(() -> message().equals(TaskModel.notAppliedNotice()));
    }

    @Test
    public void stockRejectionOffersToAskTheAssistant() throws Exception {
        jobs(String.format(BRIEF, true, "m1", "p1"));
        open();
        waitFor(() -> listed("Brief"));
        server.takeRequest();

        pickModel();
        // A 400 with the message No valid fields to update is reported as the stock rejection.
        server.enqueue(new MockResponse().setResponseCode(400)
                .setBody("{\"error\":{\"message\":\"No valid fields to update\"}}"));
        click(described("Prov · m2"));
        waitFor(() -> message().equals(TaskModel.stockRejectionNotice()));
        // Confirming opens chat with a draft naming the task, its id, the model and the provider.
        confirm();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("Please switch my scheduled task \"Brief\" (id j1) to model m2 on provider p2 and tell me when it is done.",
                chat.getStringExtra("draft_text"));
    }

    private void open() {
        // Opening the screen makes the list request, so a list reply must already be queued.
        activity = Robolectric.buildActivity(JobsActivity.class, new Intent()).setup().get();
    }

    private void jobs(String list) {
        // Wraps the given job objects in the jobs array and queues it as one reply.
        server.enqueue(json("{\"jobs\":[" + list + "]}"));
    }

    /** The next request, letting the main thread run while it is awaited. */
    private RecordedRequest next() throws Exception {
        // takeRequest returns null after 20 ms when nothing is recorded, and waitFor tries again.
        return waitFor(() -> server.takeRequest(20, TimeUnit.MILLISECONDS));
    }

    private static String line(RecordedRequest request) {
        return request.getMethod() + " " + request.getPath();
    }

    /** Opens the model picker over a two-model catalog. */
    private void pickModel() throws Exception {
        // Queued before the menu is used, because choosing Change model fetches the catalog right
        // away.
        server.enqueue(json("{\"providers\":[{\"slug\":\"p2\",\"name\":\"Prov\",\"models\":[\"m2\",\"m3\"]}]}"));
        menuItem("Change model");
        assertEquals("GET /api/model/options", line(next()));
        // Waits until the picker lists the catalog's second entry.
        waitFor(() -> dialog() != null && texts(dialog().getWindow().getDecorView()).contains("Prov · m3"));
    }

    private void menuItem(String label) {
        // The overflow menu is an AlertDialog list; the item is found by its label text.
        click(described("More for Brief"));
        AlertDialog menu = dialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (label.equals(menu.getListView().getItemAtPosition(i))) {
                // Clicks through the shadow by index, then idles so the item's work runs.
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + label);
    }

    private void confirm() {
        // Uses the positive button of the dialog opened last.
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message() {
        AlertDialog latest = dialog();
        // Empty when no dialog shows, so a wait comparing against a notice keeps polling.
        if (latest == null || !latest.isShowing()) return "";
        TextView text = latest.findViewById(android.R.id.message);
        return text == null ? "" : text.getText().toString();
    }

    /** The view with this content description, in the dialog when one shows. */
    private View described(String description) {
        AlertDialog dialog = dialog();
        // Searching a showing dialog first lets one description reach picker entries as well as
        // the main list.
        return find(dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : root(), description);
    }

    private View root() {
        return activity.getWindow().getDecorView();
    }

    private boolean listed(String text) {
        return texts(root()).contains(text);
    }
}
