/*
 * The Home screen, which decides what to open next. onStart calls reload, which sends the user to
 * setup when no profile is active, or else calls fetch on the executor. fetch gathers sessions,
 * failed tasks, the newest unread brief and the current run into a Snapshot. HomePresentationRules
 * turns that snapshot into the status line, the hero action and the extra rows that show draws,
 * and act carries out whichever one is tapped. Two preference files are shared here: THREADS holds
 * each profile's Chat thread, and BRIEFS holds each profile's brief watermark.
 */
package net.dorranex.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.dorranex.android.DorraNexApp;
import net.dorranex.android.R;
import net.dorranex.android.core.BriefingDigest;
import net.dorranex.android.core.ChatSession;
import net.dorranex.android.core.GatewayException;
import net.dorranex.android.core.HomePresentationRules;
import net.dorranex.android.core.HomePresentationRules.Extra;
import net.dorranex.android.core.HomePresentationRules.Hero;
import net.dorranex.android.core.HomePresentationRules.Problem;
import net.dorranex.android.core.HomePresentationRules.Snapshot;
import net.dorranex.android.core.Json;
import net.dorranex.android.core.ProjectFilter;
import net.dorranex.android.core.RunSnapshot;
import net.dorranex.android.core.SessionCache;
import net.dorranex.android.store.SessionStores;
import net.dorranex.android.ui.mesh.GlassCard;
import net.dorranex.android.ui.mesh.GlassCircle;
import net.dorranex.android.ui.mesh.MenuRow;
import net.dorranex.android.ui.mesh.MeshTheme;
import net.dorranex.android.ui.mesh.PrimaryBlack;
import net.dorranex.android.ui.mesh.TopBar;
import net.dorranex.android.ui.mesh.Wordmark;

/**
 * The launcher. Home shows one hero action, at most two extra rows and a message field under the
 * tab bar, whose Chat tab opens the profile's remembered thread and whose Projects tab opens the
 * session list. With no active assistant it opens setup instead.
 */
public final class MainActivity extends Activity {
    /** Profile id to the session id of that profile's Chat tab thread. */
    private static final String THREADS = "mesh_threads";
    /** Profile id to the newest brief date the user opened. */
    private static final String BRIEFS = "mesh_briefs";
    /**
     * A task counts as failed when its last_status, trimmed and lower-cased with the root locale,
     * is one of these three values. For example, " Error " matches.
     */
    private static final Set<String> FAILED_JOB = new HashSet<>(Arrays.asList("blocked_config", "error", "failed"));

    private DorraNexApp app;
    private TopBar bar;
    private TextView status;
    private LinearLayout hero, extras;
    private EditText message;
    /**
     * sentToSetup records that reload has already opened setup once because no assistant was
     * active.
     */
    private boolean sentToSetup, destroyed;
    /** Bumped on every load, so only the newest load's result is shown. */
    private int generation;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        app = (DorraNexApp) getApplication();
        LinearLayout root = MeshTheme.column(this);
        root.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 16));
        // The three callbacks are for tab selection, search and the account button.
        bar = new TopBar(this, this::openTab, this::search,
                () -> startActivity(new Intent(this, AccountActivity.class)));
        root.addView(bar, Ui.matchWrap(this, 0, 12));

        ScrollView scroll = new ScrollView(this);
        LinearLayout content = MeshTheme.column(this);
        Wordmark logo = new Wordmark(this);
        logo.setContentDescription(getString(R.string.cd_logo));
        content.addView(logo, MeshTheme.space(this, 24, 8));
        status = MeshTheme.text(this, "", 15, MeshTheme.skySecondary());
        // The polite live region makes screen readers announce each change of the status line.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        content.addView(status, MeshTheme.space(this, 0, 20));
        content.addView(hero = new GlassCard(this), MeshTheme.space(this, 0, 16));
        content.addView(extras = new GlassCard(this), MeshTheme.space(this, 0, 16));
        scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout composer = new LinearLayout(this);
        composer.setGravity(Gravity.CENTER_VERTICAL);
        message = new EditText(this);
        message.setHint(R.string.home_message_assistant);
        message.setContentDescription(getString(R.string.home_message_assistant));
        message.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        message.setImeOptions(EditorInfo.IME_ACTION_SEND);
        message.setTextSize(17);
        message.setTypeface(MeshTheme.sans(this, false));
        message.setTextColor(MeshTheme.INK);
        message.setHintTextColor(MeshTheme.SECONDARY);
        message.setMinimumHeight(Ui.dp(this, MeshTheme.ROW_HEIGHT));
        message.setPadding(Ui.dp(this, 20), Ui.dp(this, 12), Ui.dp(this, 20), Ui.dp(this, 12));
        message.setBackground(MeshTheme.rounded(this, MeshTheme.glassInput(MeshTheme.onLightInkSky()), 26, true));
        // Any editor action sends the message, and returning true consumes the event.
        message.setOnEditorActionListener((view, action, event) -> { sendMessage(); return true; });
        composer.addView(message, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        GlassCircle send = new GlassCircle(this, "↑");
        send.setContentDescription("Send");
        send.setOnClickListener(view -> sendMessage());
        LinearLayout.LayoutParams sendLp = new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48));
        sendLp.leftMargin = Ui.dp(this, 8);
        composer.addView(send, sendLp);
        root.addView(composer, MeshTheme.space(this, 12, 0));

        MeshTheme.install(this, root);
        Ui.applyInsets(root);
        // An all-false Snapshot with no targets fills Home until the first load's result arrives.
        show(new Home(new Snapshot(false, Problem.NONE, false, false, false, false, false, false, false),
                null, null, null, null));
        // A recreation keeps the user on Home; only a fresh launch follows the requested tab.
        if (state == null) openTab(getIntent().getIntExtra("mesh_tab", 0));
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent, so a later recreation sees the
        // latest tab request.
        setIntent(intent);
        openTab(intent.getIntExtra("mesh_tab", 0));
    }

    @Override protected void onStart() {
        super.onStart();
        // Home is this screen, so the bar points at it whenever it comes back into view.
        bar.select(0, false);
        // Home is loaded again every time it comes into view, for example after returning from
        // Chat or Tasks.
        reload();
    }

    @Override protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    /**
     * The message for a failed gateway call: offline or repair by the failure's kind, else the
     * screen's own fallback.
     */
    static String problemText(Context context, Exception failure, int fallbackRes) {
        switch (HomePresentationRules.problemFor(failure)) {
            case OFFLINE: return context.getString(R.string.problem_offline);
            case REPAIR: return context.getString(R.string.problem_repair);
            default: return context.getString(fallbackRes);
        }
    }

    /** Opens setup when no assistant is active, else loads Home again off the main thread. */
    private void reload() {
        if (app.profiles().active() == null) {
            status.setText(R.string.home_no_assistant);
            // Coming back from setup still without an assistant leaves the app instead of
            // reopening setup for ever.
            if (sentToSetup) { finish(); return; }
            sentToSetup = true;
            startActivity(new Intent(this, SetupActivity.class));
            return;
        }
        // The flag is cleared once an assistant exists, so losing it later opens setup again
        // instead of finishing.
        sentToSetup = false;
        // Suppose two loads start in a row: they get generations 1 and 2. If load 1 finishes last,
        // generation is already 2, so its result is dropped.
        final int gen = ++generation;
        app.executor().execute(() -> {
            Home loaded = fetch();
            runOnUiThread(() -> {
                if (destroyed || gen != generation) return;
                // The assistant went away during the load.
                if (loaded == null) reload(); else show(loaded);
            });
        });
    }

    /** Reads everything Home shows; null when no assistant is active any more. */
    private Home fetch() {
        DorraNexApp.Gateway gateway = null;
        Exception failure = null;
        List<ChatSession> sessions = new ArrayList<>();
        boolean saved = false, failedTask = false, tasksUnknown = false;
        BriefingDigest.Briefing brief = null;
        try {
            gateway = app.gateway();
            // A null Home tells reload that no assistant is active any more.
            if (gateway == null) return null;
            sessions = gateway.client.listSessions(null, 50, 0).sessions;
            try {
                // One failed task is enough to set the flag; the loop still reads the rest.
                for (Map<String, Object> job : gateway.client.jobs()) {
                    String last = Json.str(job, "last_status");
                    if (last != null && FAILED_JOB.contains(last.trim().toLowerCase(Locale.ROOT))) failedTask = true;
                }
            } catch (GatewayException jobsFailure) {
                // Tasks that can't be read leave only the tasks unknown, not the whole Home.
                tasksUnknown = true;
            }
            // A profile that has never opened a brief uses watermark 0. Messages for the briefs
            // are read through the gateway client.
            brief = BriefingDigest.newestUnread(sessions,
                    getSharedPreferences(BRIEFS, MODE_PRIVATE).getLong(gateway.profile.id, 0), gateway.client::messages);
        } catch (Exception e) {
            // A failure reading sessions or the brief ends up here. A failure reading tasks does
            // not, because the inner catch handles it.
            failure = e;
            // Offline, the session list saved on this device stands in for the gateway's.
            if (gateway != null && HomePresentationRules.problemFor(e) == Problem.OFFLINE) {
                SessionCache.Snapshot<List<ChatSession>> kept = SessionStores.cache(this).loadSessions(gateway.profile.id);
                if (kept != null) { saved = true; sessions = kept.value; }
            }
        }
        // The run state is read whether or not the gateway calls failed.
        RunSnapshot.View run = gateway == null ? null : gateway.controller.current();
        List<ChatSession> projects = ProjectFilter.visible(sessions);
        Snapshot snapshot = new Snapshot(true, HomePresentationRules.problemFor(failure), saved,
                run != null && run.approval != null, run != null && run.isActive(), failedTask, brief != null,
                !projects.isEmpty(), tasksUnknown);
        // gateway is null here only when app.gateway() itself threw, so such a Home has no profile
        // and no run session.
        return new Home(snapshot, gateway == null ? null : gateway.profile.id,
                run == null ? null : run.sessionId, brief, projects.isEmpty() ? null : projects.get(0));
    }

    private void show(Home home) {
        status.setText(statusText(HomePresentationRules.status(home.snapshot)));
        Hero chosen = HomePresentationRules.hero(home.snapshot);
        hero.removeAllViews();
        hero.addView(MeshTheme.text(this, getString(heroTitle(chosen)), 22, MeshTheme.INK), MeshTheme.space(this, 0, 12));
        PrimaryBlack action = new PrimaryBlack(this, getString(heroAction(chosen)));
        // The button keeps this load's Home, so it opens the targets that were drawn with it.
        action.setOnClickListener(view -> act(chosen, home));
        hero.addView(action, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        extras.removeAllViews();
        // Each extra row calls act with the matching Hero value, so a row and a hero of the same
        // kind open the same place.
        for (Extra extra : HomePresentationRules.extras(home.snapshot, chosen)) {
            switch (extra) {
                case APPROVAL:
                    extras.addView(new MenuRow(this, "◇", getString(R.string.home_extra_approval),
                            () -> act(Hero.REVIEW_APPROVAL, home)));
                    break;
                case FAILED_TASK:
                    extras.addView(new MenuRow(this, "◷", getString(R.string.home_extra_task),
                            () -> act(Hero.FIX_FAILED_TASK, home)));
                    break;
                case BRIEF:
                    extras.addView(new MenuRow(this, "☷", getString(R.string.home_extra_brief),
                            () -> act(Hero.READ_BRIEF, home)));
                    break;
                // Any other extra is the project row, which opens the first visible project with
                // its display title.
                default:
                    extras.addView(new MenuRow(this, "▱", home.project.displayTitle(),
                            () -> openChat(home.project.id, home.project.displayTitle(), null)));
            }
        }
        // The extras card is hidden when the rules return no rows.
        extras.setVisibility(extras.getChildCount() == 0 ? View.GONE : View.VISIBLE);
    }

    private void act(Hero chosen, Home home) {
        switch (chosen) {
            case RECONNECT:
            // Both RECONNECT and TRY_AGAIN simply load Home again.
            case TRY_AGAIN: reload(); break;
            case REPAIR_CONNECTION: startActivity(new Intent(this, SetupActivity.class)); break;
            case REVIEW_APPROVAL: openChat(home.approvalSession, null, null); break;
            case FIX_FAILED_TASK: startActivity(new Intent(this, JobsActivity.class)); break;
            case READ_BRIEF:
                // The watermark only moves forward, so an older brief never turns unread again.
                SharedPreferences briefs = getSharedPreferences(BRIEFS, MODE_PRIVATE);
                briefs.edit().putLong(home.profileId, BriefingDigest.markOpened(
                        briefs.getLong(home.profileId, 0), home.brief.dateMillis)).apply();
                // The watermark is written before the chat opens, so the brief counts as read even
                // if the user leaves the chat at once.
                openChat(home.brief.sessionId, home.brief.title, null);
                break;
            // The ask hero opens the Chat thread with any typed text as a draft and clears the
            // field. Unlike Send, it opens the thread even when the field is empty.
            default: openThread(takeMessage());
        }
    }

    /** 0 is Home, this screen; 1 the Chat thread; 2 Projects. */
    private void openTab(int tab) {
        // Tab 0 and any unknown value do nothing, because Home is already shown.
        if (tab == 1) openThread(null);
        else if (tab == 2) startActivity(new Intent(this, SessionsActivity.class));
    }

    private void search() {
        new AlertDialog.Builder(this).setTitle(R.string.home_search)
                .setItems(new String[] {getString(R.string.home_search_chat), getString(R.string.home_search_projects)},
                        (dialog, which) -> openTab(which + 1))
                .show();
    }

    private void sendMessage() {
        String text = takeMessage();
        // Send does nothing when the field is empty or only spaces.
        if (text != null) openThread(text);
    }

    /** The message field's trimmed text, or null when empty; the field is cleared. */
    private String takeMessage() {
        String text = message.getText().toString().trim();
        // The field is cleared even when its text was empty after trimming.
        message.setText("");
        return text.isEmpty() ? null : text;
    }

    /**
     * Opens the Chat tab's thread: the session remembered for the active profile, or a new one
     * that is remembered from then on.
     */
    private void openThread(String draft) {
        app.executor().execute(() -> {
            try {
                DorraNexApp.Gateway gateway = app.gateway();
                // With no gateway, reload runs and opens setup or finishes.
                if (gateway == null) { runOnUiThread(this::reload); return; }
                SharedPreferences threads = getSharedPreferences(THREADS, MODE_PRIVATE);
                String thread = threads.getString(gateway.profile.id, null);
                if (thread == null) {
                    // The newly created session is stored under the profile id, so later Chat taps
                    // reopen it instead of creating another.
                    thread = gateway.client.createSession().id;
                    threads.edit().putString(gateway.profile.id, thread).apply();
                }
                String opened = thread;
                runOnUiThread(() -> { if (!destroyed) openChat(opened, null, draft); });
            } catch (Exception failure) {
                runOnUiThread(() -> {
                    if (destroyed) return;
                    // The bar returns to Home because the Chat tab did not open.
                    bar.select(0, false);
                    Toast.makeText(this, problemText(this, failure, R.string.problem_failed), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    private void openChat(String sessionId, String title, String draft) {
        // ChatActivity reads the session id, and optionally the title and draft, from these
        // extras.
        Intent intent = new Intent(this, ChatActivity.class).putExtra("session_id", sessionId);
        if (title != null) intent.putExtra("session_title", title);
        if (draft != null) intent.putExtra("mesh_draft", draft);
        startActivity(intent);
    }

    /**
     * Any status without its own case, including the initial one, shows the checking text.
     */
    private static int statusText(HomePresentationRules.Status value) {
        switch (value) {
            case OFFLINE_WITH_UPDATES: return R.string.home_status_offline_updates;
            case OFFLINE_WITHOUT_UPDATES: return R.string.home_status_offline_empty;
            case NEEDS_CONNECTION_CHECK: return R.string.home_status_repair;
            case LOAD_FAILED: return R.string.home_status_failed;
            case WAITING_APPROVAL: return R.string.home_status_waiting;
            case WORKING: return R.string.home_status_working;
            case TASKS_UNKNOWN: return R.string.home_status_tasks_unknown;
            case READY: return R.string.home_status_ready;
            default: return R.string.home_status_checking;
        }
    }

    /**
     * Hero values without their own case get the ask title, and heroAction gives them the matching
     * ask action.
     */
    private static int heroTitle(Hero value) {
        switch (value) {
            case RECONNECT: return R.string.home_hero_reconnect_title;
            case TRY_AGAIN: return R.string.home_hero_try_again_title;
            case REPAIR_CONNECTION: return R.string.home_hero_repair_title;
            case REVIEW_APPROVAL: return R.string.home_hero_approval_title;
            case FIX_FAILED_TASK: return R.string.home_hero_task_title;
            case READ_BRIEF: return R.string.home_hero_brief_title;
            default: return R.string.home_hero_ask_title;
        }
    }

    private static int heroAction(Hero value) {
        switch (value) {
            case RECONNECT: return R.string.home_hero_reconnect_action;
            case TRY_AGAIN: return R.string.home_hero_try_again_action;
            case REPAIR_CONNECTION: return R.string.home_hero_repair_action;
            case REVIEW_APPROVAL: return R.string.action_review;
            case FIX_FAILED_TASK: return R.string.action_fix;
            case READ_BRIEF: return R.string.action_read;
            default: return R.string.home_hero_ask_action;
        }
    }

    /** One load's snapshot with what its actions open. */
    private static final class Home {
        final Snapshot snapshot;
        final String profileId;
        /** The session of the controller's run, which holds any waiting approval. */
        final String approvalSession;
        final BriefingDigest.Briefing brief;
        /** The first visible project, for the project row. */
        final ChatSession project;

        Home(Snapshot snapshot, String profileId, String approvalSession, BriefingDigest.Briefing brief,
                ChatSession project) {
            this.snapshot = snapshot;
            this.profileId = profileId;
            this.approvalSession = approvalSession;
            this.brief = brief;
            this.project = project;
        }
    }
}
