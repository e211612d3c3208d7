/*
 * Shows the scheduled tasks of the active assistant and sends changes to them. load fetches the
 * list on the app executor, then render draws one card per task and records which gateway the list
 * came from. Every action — run, pause or resume, delete, save from the edit form, and model
 * changes — goes to that recorded gateway on the executor and reloads or sets the notice when
 * done. Each result posted back to the main thread first checks destroyed, because executor work
 * can finish after the activity is gone.
 */
package net.dorranex.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.dorranex.android.DorraNexApp;
import net.dorranex.android.R;
import net.dorranex.android.core.GatewayClient;
import net.dorranex.android.core.GatewayException;
import net.dorranex.android.core.Json;
import net.dorranex.android.core.ScheduleWords;
import net.dorranex.android.core.TaskModel;
import net.dorranex.android.store.SessionStores;
import net.dorranex.android.ui.mesh.GlassCard;
import net.dorranex.android.ui.mesh.GlassCircle;
import net.dorranex.android.ui.mesh.MeshTheme;
import net.dorranex.android.ui.mesh.PrimaryBlack;

/** Scheduled tasks: the list, run now, pause or resume, edit, change model and delete. */
public final class JobsActivity extends Activity {
    /** Day toggles in the form, Monday first; values index ScheduleWords' days, 0 is Sunday. */
    private static final int[] WEEK = {1, 2, 3, 4, 5, 6, 0};
    /**
     * Indexed by ScheduleWords' day value, Sunday first. WEEK only decides the order in which the
     * day boxes are added to the form.
     */
    private static final String[] DAY_NAMES = {
        "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"
    };

    private DorraNexApp app;
    /** The gateway the shown list came from; actions go to it. */
    private DorraNexApp.Gateway gateway;
    private LinearLayout rows;
    /**
     * stateText carries loading, empty and load-failure text for the list; notice carries action
     * results and action errors.
     */
    private TextView stateText, notice;
    /**
     * twelveHour is read once from the system clock setting and used for every card and form.
     * destroyed is set in onDestroy and checked by every posted update.
     */
    private boolean twelveHour, destroyed;

    /** One gateway call run off the main thread. */
    private interface Call {
        /**
         * Only GatewayException is declared, and act catches only that type.
         */
        void run(GatewayClient client) throws GatewayException;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (DorraNexApp) getApplication();
        // is24HourFormat is inverted here, so twelveHour is true when the device uses a 12-hour
        // clock.
        twelveHour = !android.text.format.DateFormat.is24HourFormat(this);
        LinearLayout root = MeshTheme.column(this);
        root.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), 0);
        Button back = new GlassCircle(this, "\u2039");
        back.setContentDescription(getString(R.string.cd_back));
        back.setOnClickListener(v -> finish());
        root.addView(back, new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)));
        root.addView(MeshTheme.text(this, getString(R.string.tasks_title), 34, MeshTheme.skyText()),
                MeshTheme.space(this, 12, 8));
        notice = MeshTheme.text(this, "", 15, MeshTheme.skyText());
        root.addView(notice, MeshTheme.space(this, 0, 4));
        stateText = MeshTheme.text(this, "Loading tasks…", 15, MeshTheme.skyText());
        root.addView(stateText, MeshTheme.space(this, 0, 4));
        ScrollView scroll = new ScrollView(this);
        rows = MeshTheme.column(this);
        scroll.addView(rows);
        // Zero height with weight 1 makes the list fill whatever height is left below the header
        // texts.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        MeshTheme.install(this, root);
        Ui.applyInsets(root);
        load();
    }

    private void load() {
        app.executor().execute(() -> {
            try {
                DorraNexApp.Gateway g = app.gateway();
                // With no assistant the list stays empty and gateway stays unset.
                if (g == null) {
                    runOnUiThread(() -> {
                        if (!destroyed) stateText.setText("Connect your assistant first.");
                    });
                    return;
                }
                List<Map<String, Object>> jobs = g.client.jobs();
                runOnUiThread(() -> {
                    if (destroyed) return;
                    // gateway is set on the main thread together with render, so the buttons that
                    // render creates always act on the gateway their list came from.
                    gateway = g;
                    render(jobs);
                });
            } catch (Exception failure) {
                runOnUiThread(() -> {
                    if (!destroyed) stateText.setText(
                            MainActivity.problemText(this, failure, R.string.tasks_load_failed));
                });
            }
        });
    }

    private void render(List<Map<String, Object>> jobs) {
        // The New task button is removed with the cards and rebuilt on each render, so it appears
        // only after a successful load.
        rows.removeAllViews();
        // An empty string clears the "Loading tasks…" text once tasks exist.
        stateText.setText(jobs.isEmpty() ? "No scheduled tasks yet." : "");
        PrimaryBlack add = new PrimaryBlack(this, "New task");
        add.setOnClickListener(v -> edit(null));
        rows.addView(add, MeshTheme.space(this, 4, 8));
        for (Map<String, Object> job : jobs) {
            JobPresentation shown = new JobPresentation(job, twelveHour);
            GlassCard card = new GlassCard(this);
            card.addView(MeshTheme.text(this, shown.name, 22, MeshTheme.INK), MeshTheme.space(this, 0, 4));
            card.addView(MeshTheme.text(this, shown.schedule, 15, MeshTheme.INK));
            card.addView(MeshTheme.text(this, shown.model, 13, MeshTheme.SECONDARY));
            if (shown.paused) card.addView(MeshTheme.text(this, "Paused", 13, MeshTheme.SECONDARY));
            if (shown.nextRun != null) card.addView(MeshTheme.text(this, shown.nextRun, 13, MeshTheme.SECONDARY));
            if (shown.lastRun != null) card.addView(MeshTheme.text(this, shown.lastRun, 13, MeshTheme.SECONDARY));
            if (shown.error != null) card.addView(MeshTheme.text(this, shown.error, 13, MeshTheme.RED));
            String id = Json.str(job, "id");
            LinearLayout actions = new LinearLayout(this);
            Button run = Ui.iconButton(this, R.drawable.ic_play, "Run " + shown.name + " now");
            // The id read for this card is captured, so Run targets this task even after other
            // cards change.
            run.setOnClickListener(v -> act(client -> client.jobAction(id, "run")));
            Button change = Ui.iconButton(this, R.drawable.ic_edit, "Edit " + shown.name);
            change.setOnClickListener(v -> edit(job));
            Button more = Ui.iconButton(this, R.drawable.ic_more, "More for " + shown.name);
            more.setOnClickListener(v -> menu(job, shown));
            actions.addView(run);
            actions.addView(change);
            actions.addView(more);
            card.addView(actions, MeshTheme.space(this, 8, 0));
            rows.addView(card, MeshTheme.space(this, 8, 8));
        }
    }

    private void menu(Map<String, Object> job, JobPresentation shown) {
        String id = Json.str(job, "id");
        // The items' order is the order of the which checks below.
        new AlertDialog.Builder(this).setTitle(shown.name)
                .setItems(new String[] {shown.paused ? "Resume" : "Pause", "Change model", "Delete"}, (dialog, which) -> {
                    // pause or resume is chosen from the paused state shown when the menu opened,
                    // not re-read from the gateway.
                    if (which == 0) act(client -> client.jobAction(id, shown.paused ? "resume" : "pause"));
                    else if (which == 1) changeModel(job);
                    else new AlertDialog.Builder(this).setTitle("Delete " + shown.name + "?")
                            .setMessage("The task stops running and is removed from your assistant.")
                            .setNegativeButton("Cancel", null)
                            .setPositiveButton("Delete", (confirm, button) -> act(client -> client.deleteJob(id)))
                            .show();
                })
                .setNegativeButton("Cancel", null).show();
    }

    /** Runs the call on the shown list's gateway, then reloads; a failure shows as the notice. */
    private void act(Call call) {
        // The gateway is captured on the main thread before the hand-off, so the call goes to the
        // list's gateway even if a later load replaces the field.
        DorraNexApp.Gateway g = gateway;
        // An old notice is cleared as soon as a new action starts.
        notice.setText("");
        app.executor().execute(() -> {
            try {
                call.run(g.client);
                runOnUiThread(() -> {
                    // A successful action reloads the whole list, so the card shows the gateway's
                    // new state.
                    if (!destroyed) load();
                });
            } catch (GatewayException failure) {
                // failed posts the message to the main thread; the list is not reloaded after a
                // failure.
                failed(failure);
            }
        });
    }

    private void failed(Exception failure) {
        runOnUiThread(() -> {
            if (!destroyed) notice.setText(MainActivity.problemText(this, failure, R.string.tasks_action_failed));
        });
    }

    /** The create form for a null job, else the edit form seeded from it. */
    private void edit(Map<String, Object> job) {
        LinearLayout form = MeshTheme.column(this);
        int pad = Ui.dp(this, 20);
        form.setPadding(pad, 0, pad, 0);
        EditText name = new EditText(this);
        name.setHint("Name");
        name.setSingleLine();
        form.addView(name);
        EditText prompt = new EditText(this);
        prompt.setHint("What should your assistant do?");
        prompt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        form.addView(prompt);
        // The time picker uses a project style and follows the same 12- or 24-hour choice as the
        // cards.
        TimePicker time = new TimePicker(this, null, 0, R.style.Widget_DorraNex_FormTimePicker);
        time.setIs24HourView(!twelveHour);
        // A schedule the form cannot show starts from 9:00 every day.
        ScheduleWords.Plan plan = job == null ? null : ScheduleWords.parsePlan(Json.str(job, "schedule"));
        // A task whose schedule parsePlan cannot read opens at 9:00, the same as a new task.
        time.setHour(plan == null ? 9 : plan.hour);
        time.setMinute(plan == null ? 0 : plan.minute);
        form.addView(time);
        if (job != null) {
            name.setText(Json.str(job, "name"));
            prompt.setText(Json.str(job, "prompt"));
        }
        // Indexed by day value 0–6. The WEEK loop fills every index once, so check never meets an
        // empty slot.
        CheckBox[] days = new CheckBox[7];
        LinearLayout presets = new LinearLayout(this);
        Button everyDay = Ui.secondaryButton(this, "Every day");
        everyDay.setOnClickListener(v -> check(days, ScheduleWords.allDays()));
        Button weekdays = Ui.secondaryButton(this, "Weekdays");
        weekdays.setOnClickListener(v -> check(days, ScheduleWords.weekdays()));
        presets.addView(everyDay);
        presets.addView(weekdays);
        form.addView(presets);
        for (int day : WEEK) {
            days[day] = new CheckBox(this);
            days[day].setText(DAY_NAMES[day]);
            form.addView(days[day]);
        }
        // The parsed days are ticked, or every day when there is no plan, after which the presets
        // can overwrite them.
        check(days, plan == null ? ScheduleWords.allDays() : plan.days);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        // Save reads the name, prompt, time and boxes only when it is pressed, so edits made in
        // the dialog are what get sent.
        new AlertDialog.Builder(this).setTitle(job == null ? "New task" : "Edit task").setView(scroll)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Save", (dialog, which) -> save(job == null ? null : Json.str(job, "id"),
                        name.getText().toString().trim(), prompt.getText().toString().trim(),
                        time.getHour(), time.getMinute(), days))
                .show();
    }

    private static void check(CheckBox[] boxes, boolean[] days) {
        // Both arrays are indexed by the same day value, so box 0 is Sunday and box 1 is Monday.
        for (int day = 0; day < 7; day++) boxes[day].setChecked(days[day]);
    }

    private void save(String id, String name, String prompt, int hour, int minute, CheckBox[] boxes) {
        boolean[] days = new boolean[7];
        for (int day = 0; day < 7; day++) days[day] = boxes[day].isChecked();
        Map<String, Object> body = new LinkedHashMap<>();
        // A blank name is left out: the gateway names a new task from its prompt.
        if (!name.isEmpty()) body.put("name", name);
        body.put("prompt", prompt);
        try {
            // When ScheduleWords.build throws IllegalArgumentException, its message becomes the
            // notice and no request is sent.
            body.put("schedule", ScheduleWords.build(hour, minute, days));
        } catch (IllegalArgumentException noDays) {
            notice.setText(noDays.getMessage());
            return;
        }
        // The id is null for a new task and the task's id for an edit.
        act(client -> client.saveJob(id, body));
    }

    private void changeModel(Map<String, Object> job) {
        // The gateway is captured the same way act captures it, so the catalog and the change go
        // to the same gateway.
        DorraNexApp.Gateway g = gateway;
        notice.setText("");
        app.executor().execute(() -> {
            try {
                List<GatewayClient.ModelChoice> choices = g.client.modelCatalog();
                runOnUiThread(() -> {
                    if (destroyed) return;
                    // The picker is given this profile's saved models plus the task's current
                    // provider and model. The choice is applied through the same gateway g.
                    ModelPicker.show(this, choices, SessionStores.loadModels(this, g.profile.id), g.profile.id,
                            TaskModel.currentProvider(job), TaskModel.currentModel(job), choice -> applyModel(g, job, choice));
                });
            } catch (GatewayException failure) {
                failed(failure);
            }
        });
    }

    /** A null choice is the assistant default. */
    private void applyModel(DorraNexApp.Gateway g, Map<String, Object> job, GatewayClient.ModelChoice choice) {
        String id = Json.str(job, "id");
        // Choosing the assistant default sends null for both provider and model.
        String model = choice == null ? null : choice.model;
        String provider = choice == null ? null : choice.provider;
        app.executor().execute(() -> {
            try {
                Map<String, Object> after = g.client.changeJobModel(id, provider, model);
                // The default has no model to match, so it took effect when no model is live.
                boolean applied = model == null ? after != null && TaskModel.currentModel(after) == null
                        : TaskModel.isApplied(after, model, provider);
                runOnUiThread(() -> {
                    if (destroyed) return;
                    if (applied) notice.setText("Model changed.");
                    else askAssistant(TaskModel.notAppliedNotice(), job, model, provider);
                    load();
                });
            } catch (GatewayException failure) {
                // Only a stock rejection gets the ask-the-assistant offer. Any other failure
                // becomes the plain notice, and nothing reloads.
                if (!TaskModel.isStockRejection(failure)) {
                    failed(failure);
                    return;
                }
                runOnUiThread(() -> {
                    if (!destroyed) askAssistant(TaskModel.stockRejectionNotice(), job, model, provider);
                });
            }
        });
    }

    /** Shows the notice, offering a chat that asks the assistant for the switch when it can be worded. */
    private void askAssistant(String message, Map<String, Object> job, String model, String provider) {
        // assistantRequest returns null when the request can't be worded. The dialog then offers
        // only Close.
        String draft = TaskModel.assistantRequest(Json.str(job, "id"), Json.str(job, "name"), model, provider);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
                .setNegativeButton("Close", null);
        if (draft != null) {
            builder.setPositiveButton("Ask assistant", (dialog, which) ->
                    startActivity(new Intent(this, ChatActivity.class).putExtra(ChatActivity.EXTRA_DRAFT, draft)));
        }
        builder.show();
    }

    /**
     * The flag is set before super.onDestroy, so callbacks that arrive later skip their updates.
     */
    @Override protected void onDestroy() { destroyed = true; super.onDestroy(); }
}
