/*
 * Chat screen that builds its whole view tree in code, then binds to a gateway on each start and
 * shows one session's history plus the live run the gateway's run controller reports. Network and
 * disk work runs on the application's executor, and results come back through the main-thread
 * poster. Each start and stop bumps a generation counter so results from an earlier cycle are
 * dropped by postGen. The composer gathers text, picked skills, file attachments, voice dictation
 * and a model choice, then sends a run or steers the active one. A width-driven second pane lists
 * other sessions, and scroll position is captured and restored across every re-render and layout
 * change.
 */
package net.dorranex.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.dorranex.android.DorraNexApp;
import net.dorranex.android.R;
import net.dorranex.android.core.AdaptiveWindowRules;
import net.dorranex.android.core.ApprovalRequest;
import net.dorranex.android.core.AssistantName;
import net.dorranex.android.core.AttachmentInput;
import net.dorranex.android.core.BoundedText;
import net.dorranex.android.core.ChatMessage;
import net.dorranex.android.core.ChatSession;
import net.dorranex.android.core.ComposerLayoutRules;
import net.dorranex.android.core.GatewayClient;
import net.dorranex.android.core.GatewayException;
import net.dorranex.android.core.HistoryLoadGate;
import net.dorranex.android.core.Json;
import net.dorranex.android.core.ModelPrefs;
import net.dorranex.android.core.OfflineSessions;
import net.dorranex.android.core.Profile;
import net.dorranex.android.core.RunController;
import net.dorranex.android.core.RunDetail;
import net.dorranex.android.core.RunSnapshot;
import net.dorranex.android.core.ScrollRestoreRules;
import net.dorranex.android.core.SessionsApi;
import net.dorranex.android.core.SessionsCopy;
import net.dorranex.android.core.SkillStack;
import net.dorranex.android.core.ToolActivity;
import net.dorranex.android.core.ToolPresentation;
import net.dorranex.android.core.ToolPresentation.Icon;
import net.dorranex.android.core.Validators;
import net.dorranex.android.store.SessionStores;
import net.dorranex.android.ui.mesh.GlassCard;
import net.dorranex.android.ui.mesh.GlassCircle;
import net.dorranex.android.ui.mesh.MeshTheme;
import net.dorranex.android.ui.mesh.TopBar;

/**
 * Acts as the run controller's listener while started; onStart registers it and onStop clears it.
 * Each callback is re-posted through the main poster before any view is touched.
 */
public final class ChatActivity extends Activity implements RunController.Listener {
    /**
     * Intent extra holding an outside draft; onCreate finishes at once unless this or a session id
     * is present, and startDraftChat removes it once a real session exists.
     */
    static final String EXTRA_DRAFT = "draft_text";
    /**
     * Held as a catalog banner when the model list arrives while the screen is stopped, so the
     * next start can report it through deliverPendingActionError.
     */
    static final String MODEL_LIST_READY = "Model list is ready. Tap Choose model.";
    /**
     * Request codes that onActivityResult uses to tell the document picker's result from the
     * speech recognizer's.
     */
    private static final int PICK_FILE = 101, VOICE = 102;
    private DorraNexApp app;
    /**
     * Main-looper handler behind the UiPoster seam; onDestroy calls clear so queued renders,
     * scroll tasks and posted results never run after destroy.
     */
    private UiPoster main = new UiPoster() {
        private final Handler handler = new Handler(Looper.getMainLooper());
        @Override void post(Runnable action) { handler.post(action); }
        @Override void postDelayed(Runnable action, long delayMs) { handler.postDelayed(action, delayMs); }
        @Override void clear() { handler.removeCallbacksAndMessages(null); }
    };
    private DorraNexApp.Gateway gateway;
    /**
     * A null sessionId marks a draft chat with no server session yet; startDraftChat fills it in
     * when the first message is sent.
     */
    private String sessionId, sessionTitle;
    /**
     * True while createSession is in flight; it keeps Send disabled and makes onSendOrStop return,
     * so one draft cannot create two sessions.
     */
    private boolean creatingSession;
    /**
     * Null provider and model mean no explicit choice; values come from saved state, the model
     * picker or the per-session choice read by restoreChatModel.
     */
    private String selectedProvider, selectedModel;
    private LinearLayout chatPane, history, live, panes, sidebar;
    private WrapLayout skillChips;
    /**
     * Ordered picks that showSkillPicker trims to registered commands and SkillStack.build puts in
     * front of the typed text.
     */
    private final List<String> pickedSkills = new ArrayList<>();
    /**
     * Insertion-ordered command to description map, so the picker lists skills in catalog order
     * and a repeated command keeps its first description.
     */
    private final Map<String, String> registeredSkills = new LinkedHashMap<>();
    private final List<AttachmentInput.Item> attachments = new ArrayList<>();
    /**
     * Last history fetched or read from the offline cache; renderHistory, search and
     * alreadyInHistory all read it.
     */
    private List<ChatMessage> loaded = new ArrayList<>();
    /**
     * loadHistory proceeds only when begin accepts the generation, and finish is called when the
     * result is posted; other callers check isLoading first to avoid starting a second fetch.
     */
    private final HistoryLoadGate historyLoad = new HistoryLoadGate();

    /**
     * Bumped by every onStart and onStop; postGen compares it with the value captured when work
     * began, so a result from a previous start cycle is silently dropped.
     */
    private int generation;
    private boolean started, destroyed;
    private View warnBanner;
    private Button attach, voice, send, skillsButton, modelButton, reconnectButton;
    private Button stopButton;
    private LinearLayout composerBox, composerActions, composerInputRow;
    private View composerSpacer, connectionNotice;
    private TextView titleView, profileView, avatarView, profilePill, connection, emptyState, attachmentLabel;
    private EditText input;
    private View errorBanner, pendingBanner;
    /**
     * Set when a sidebar failure sends the user to setup; onStart runs it once and clears it so
     * the session list reloads on return.
     */
    private Runnable reloadSidebarAfterSetup;
    /**
     * Tracked so only one of these dialogs is shown at a time and onDestroy can dismiss whichever
     * is open.
     */
    private AlertDialog modelPicker, menuDialog, skillPicker;
    /**
     * historyFailed keeps applyConnection from overwriting the history or offline notice;
     * errorFromHistory marks an error banner that a later successful fetch may hide.
     */
    private boolean sidebarLoaded, historyFailed, errorFromHistory, connectionUnavailable;
    /**
     * renderQueued coalesces render requests; composerStacked records which composer arrangement
     * is currently attached.
     */
    private boolean renderQueued, composerStacked;
    private boolean attachmentLoading;
    /**
     * Starts at -1 so the first panes layout never matches the width check and the sidebar
     * decision runs once.
     */
    private int availableWidthDp = -1;
    /**
     * A message waiting for the screen to be started; pendingFromCatalog marks it as coming from
     * the model catalog so a gateway change or a later catalog can drop it.
     */
    private String pendingActionError;
    private boolean pendingFromCatalog;
    private LinearLayout actionRow;
    /**
     * Kept outside the views because bubbles are rebuilt on every render; deliver forgets the
     * live-assistant keys so a new run starts collapsed.
     */
    private final RunDetail.Expansion expansion = new RunDetail.Expansion();
    /**
     * Reused by captureScroll, so successive captures return the same object and a caller sees its
     * fields change on the next capture.
     */
    private final ScrollPosition currentScroll = new ScrollPosition();
    /**
     * String URIs of attachments that are loaded or still loading; saved with the instance state
     * so onCreate can read them again, and a failed batch removes its own entries.
     */
    private final ArrayList<String> attachmentUris = new ArrayList<>();
    /**
     * pendingScroll is a saved position waiting for real content to render; queuedScroll is the
     * target the posted restore task will apply.
     */
    private ScrollPosition pendingScroll, queuedScroll;
    private ScrollView scroll;
    /**
     * Profile id the saved skill picks belonged to, passed to SkillStack.keepOnBind and cleared
     * once a non-null gateway binds.
     */
    private String restoredSkillsProfile;
    /**
     * Runs after layout through scroll.post so heights are final; it waits while a saved position
     * is still pending and consumes queuedScroll so each target is applied once.
     */
    private final Runnable restoreScrollTask = () -> {
        if (destroyed || pendingScroll != null || queuedScroll == null) return;
        ScrollPosition target = queuedScroll;
        queuedScroll = null;
        View content = scroll.getChildAt(0);
        if (content == null) return;
        int maxY = content.getHeight();
        int y = target.y;
        // Bottom-anchored targets use the content height as the wanted y, leaving the final clamp
        // to AdaptiveWindowRules.scrollY.
        if (target.bottom) y = maxY;
        else if (target.messageId != null) {
            // Rows are tagged with their message id by bubble(), and their parent is the history
            // or live container inside the content column.
            View row = content.findViewWithTag(target.messageId);
            if (row != null && row.getParent() instanceof View) {
                View parent = (View) row.getParent();
                // Message-anchored y is the container's top plus the row's top plus the saved
                // offset; a container at 400, row at 120 and offset 30 give 550. A missing row
                // falls back to the raw y.
                y = parent.getTop() + row.getTop() + target.offset;
            }
        }
        scroll.scrollTo(0, AdaptiveWindowRules.scrollY(y, maxY, scroll.getHeight()));
    };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        app = (DorraNexApp) getApplication();
        sessionId = getIntent().getStringExtra("session_id");
        sessionTitle = getIntent().getStringExtra("session_title");
        // Nothing to show without a session or a draft, so the activity finishes before buildUi
        // runs.
        if (sessionId == null && getIntent().getStringExtra(EXTRA_DRAFT) == null) { finish(); return; }
        buildUi();
        // A fresh launch takes the mesh_draft extra and a recreation takes the saved draft; either
        // replaces any EXTRA_DRAFT text that buildUi already placed.
        String draft = state == null ? getIntent().getStringExtra("mesh_draft") : state.getString("draft");
        if (draft != null) input.setText(draft);
        if (state != null) {
            selectedProvider = state.getString("provider");
            selectedModel = state.getString("model");
            modelButton.setText(selectedModel == null ? "Model" : selectedModel);
            // The saved selection is clamped to the restored text: start into 0..length and end
            // into start..length, so a saved 5..12 over 8 characters becomes 5..8.
            int start = Math.min(input.length(), Math.max(0, state.getInt("draft_start")));
            int end = Math.min(input.length(), Math.max(start, state.getInt("draft_end")));
            input.setSelection(start, end);
            if (state.getBoolean("draft_focus")) input.requestFocus();
            // Held until renderHistory or render decides the real content is present, since the
            // scroll view is empty at this point.
            pendingScroll = new ScrollPosition();
            pendingScroll.bottom = state.getBoolean("scroll_bottom");
            pendingScroll.messageId = state.getString("scroll_message");
            pendingScroll.offset = state.getInt("scroll_offset");
            pendingScroll.y = state.getInt("scroll_y");
            ArrayList<String> restored = state.getStringArrayList("attachments");
            // Attachments are read again from their URIs on the executor, which the persistable
            // permission taken in onActivityResult allows after recreation.
            if (restored != null && !restored.isEmpty()) loadAttachments(restored);
            restoredSkillsProfile = state.getString("skills_profile");
            // The registry is rebuilt from the two parallel saved lists, and the saved picks are
            // kept only where SkillStack.select accepts them against those restored commands.
            registeredSkills.putAll(SkillStack.registry(state.getStringArrayList("skills_registry_commands"),
                    state.getStringArrayList("skills_registry_descriptions")));
            pickedSkills.addAll(SkillStack.select(state.getStringArrayList("skills_picked"), registeredSkills.keySet()));
            if (!pickedSkills.isEmpty()) renderSkillChips();
        }
    }

    /**
     * Fields such as composerActions, send, composerBox, input and reconnectButton must exist
     * before applyComposerLayout, setConnectionNotice and the text watcher are used, which sets
     * the order of construction here.
     */
    private void buildUi() {
        LinearLayout root = new LinearLayout(this); chatPane = root; root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.TRANSPARENT);
        // Tab 1 is this chat screen, so tapping it does nothing; any other tab returns to
        // MainActivity with that tab and finishes this activity.
        TopBar bar = new TopBar(this, tab -> { if (tab == 1) return;
            startActivity(new Intent(this, MainActivity.class).putExtra("mesh_tab", tab)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)); finish(); },
            this::searchMessages, () -> startActivity(new Intent(this, AccountActivity.class)));
        bar.select(1, false);
        LinearLayout.LayoutParams barLp = Ui.matchWrap(this, 12, 12);
        barLp.leftMargin = barLp.rightMargin = Ui.dp(this, 16);
        root.addView(bar, barLp);
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), Ui.dp(this, 8));
        Profile activeProfile = app.profiles().active();
        // The session stored for the active profile under mesh_threads counts as the restored
        // thread; it gets no title and no back button.
        String activeThread = activeProfile == null ? null
                : getSharedPreferences("mesh_threads", MODE_PRIVATE).getString(activeProfile.id, null);
        boolean restoredThread = sessionId != null && sessionId.equals(activeThread);
        if (!restoredThread) {
            titleView = MeshTheme.text(this, headerTitle(sessionTitle), 17, MeshTheme.skyText()); titleView.setGravity(Gravity.CENTER);
            titleView.setSingleLine(true); titleView.setEllipsize(TextUtils.TruncateAt.END);
            root.addView(titleView, MeshTheme.space(this, 0, 12));
            Button back = Ui.iconButton(this, R.drawable.ic_back, "Back to projects"); back.setOnClickListener(v -> finish());
            top.addView(back); }
        // Tapping the assistant chip opens setup; a long press shows a menu whose three items map
        // to finish, setup and chooseModel by index.
        LinearLayout chip = new LinearLayout(this); chip.setGravity(Gravity.CENTER_VERTICAL);
        chip.setMinimumHeight(Ui.dp(this, MeshTheme.TOUCH_TARGET)); chip.setPadding(Ui.dp(this, 10), Ui.dp(this, 4), Ui.dp(this, 14), Ui.dp(this, 4));
        chip.setBackground(MeshTheme.rounded(this, MeshTheme.GLASS_CONTROL, 24, true));
        avatarView = Ui.text(this, "M", 13, R.color.text, true); avatarView.setGravity(Gravity.CENTER);
        avatarView.setBackground(MeshTheme.rounded(this, MeshTheme.PERIWINKLE, 14, false));
        chip.addView(avatarView, new LinearLayout.LayoutParams(Ui.dp(this, 28), Ui.dp(this, 28)));
        profileView = Ui.text(this, "Mesh", 15, R.color.text, true); profileView.setSingleLine(true);
        profileView.setMaxWidth(Ui.dp(this, 200)); profileView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nameLp.leftMargin = Ui.dp(this, 8); nameLp.rightMargin = Ui.dp(this, 12);
        chip.addView(profileView, nameLp);
        chip.addView(MeshTheme.text(this, "⌄", 17, MeshTheme.skySecondary()));
        chip.setContentDescription("Choose assistant. Long press for conversation actions.");
        chip.setOnClickListener(v -> startActivity(new Intent(this, SetupActivity.class)));
        chip.setOnLongClickListener(v -> {
            menuDialog = new AlertDialog.Builder(this).setTitle(headerTitle(sessionTitle))
                    .setItems(new String[] { "Back to projects", "Choose assistant", "Choose model" }, (d, which) -> {
                        if (which == 0) finish();
                        else if (which == 1) startActivity(new Intent(this, SetupActivity.class));
                        else chooseModel();
                    }).show();
            return true; });
        top.addView(chip);
        stopButton = Ui.iconButton(this, R.drawable.ic_stop, "Stop the running task");
        stopButton.setVisibility(View.GONE);
        // Only the controller's stop is called; render shows or hides this button from whether the
        // run is active.
        stopButton.setOnClickListener(v -> { if (gateway != null) gateway.controller.stop(); });
        top.addView(stopButton); root.addView(top);

        LinearLayout notice = new GlassCard(this);
        connection = MeshTheme.text(this, "", 15, MeshTheme.INK); connection.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        notice.addView(connection);
        reconnectButton = Ui.secondaryButton(this, "Reconnect"); bindReconnect(reconnectButton);
        notice.addView(reconnectButton, Ui.matchWrap(this, 8, 0));
        // The notice starts hidden and with no reconnect button until onStart or a history result
        // sets text.
        connectionNotice = notice; setConnectionNotice(null, false);
        LinearLayout.LayoutParams noticeLp = Ui.matchWrap(this, 0, 8); noticeLp.leftMargin = noticeLp.rightMargin = Ui.dp(this, 16);
        root.addView(notice, noticeLp);

        LinearLayout banners = new LinearLayout(this); banners.setOrientation(LinearLayout.VERTICAL);
        int bannerInset = Ui.dp(this, 12); banners.setPadding(bannerInset, 0, bannerInset, 0);
        LinearLayout httpBanner = new GlassCard(this);
        httpBanner.setOrientation(LinearLayout.HORIZONTAL); httpBanner.setGravity(Gravity.CENTER_VERTICAL);
        httpBanner.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8));
        httpBanner.addView(MeshTheme.text(this, getString(R.string.chat_plaintext_notice), 13, MeshTheme.INK),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        GlassCircle dismiss = new GlassCircle(this, "×"); dismiss.setContentDescription("Dismiss connection notice");
        // Dismissing stores the profile's current URL under its id; onStart compares against it,
        // so changing the profile's URL brings the banner back.
        dismiss.setOnClickListener(v -> { if (gateway != null) getSharedPreferences("mesh_http_notice", MODE_PRIVATE)
                .edit().putString(gateway.profile.id, gateway.profile.url).apply(); warnBanner.setVisibility(View.GONE); });
        httpBanner.addView(dismiss, new LinearLayout.LayoutParams(Ui.dp(this, MeshTheme.TOUCH_TARGET), Ui.dp(this, MeshTheme.TOUCH_TARGET)));
        warnBanner = httpBanner; httpBanner.setVisibility(View.GONE);
        errorBanner = Ui.banner(this, R.drawable.bg_banner_error, "", R.color.text); errorBanner.setVisibility(View.GONE);
        pendingBanner = Ui.banner(this, R.drawable.bg_banner_warn, "", R.color.text); pendingBanner.setVisibility(View.GONE);
        // The row inside the pending banner holds the Try again and Discard buttons, which render
        // clears and rebuilds each time.
        actionRow = new LinearLayout(this); actionRow.setOrientation(LinearLayout.HORIZONTAL);
        ((LinearLayout) pendingBanner).addView(actionRow, Ui.matchWrap(this, 8, 0));
        banners.addView(httpBanner, Ui.matchWrap(this, 4, 4));
        banners.addView(errorBanner, Ui.matchWrap(this, 4, 4)); banners.addView(pendingBanner, Ui.matchWrap(this, 4, 4));

        scroll = new ScrollView(this); LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL); int pad = Ui.dp(this, 12);
        content.setPadding(pad, pad, pad, pad);
        // The notice is moved out of root into the scrolling content so it scrolls with the
        // messages; it must be removed first because a view can have only one parent.
        root.removeView(notice); content.addView(notice, noticeLp); content.addView(banners);
        emptyState = MeshTheme.text(this, getString(R.string.empty_chat_title) + "\n" + getString(R.string.empty_chat_body), 16, MeshTheme.skySecondary());
        emptyState.setGravity(Gravity.CENTER); emptyState.setPadding(0, Ui.dp(this, 48), 0, 0); emptyState.setVisibility(View.GONE);
        // history holds loaded messages and live holds the current run's bubbles; captureScroll
        // and the width listener walk these containers.
        content.addView(emptyState); history = new LinearLayout(this); history.setOrientation(LinearLayout.VERTICAL); content.addView(history);
        live = new LinearLayout(this); live.setOrientation(LinearLayout.VERTICAL); content.addView(live);
        // Weight 1 with zero height lets the message list take whatever height the bars and
        // composer leave.
        scroll.addView(content); root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout pillRow = new LinearLayout(this); pillRow.setGravity(Gravity.CENTER_VERTICAL);
        pillRow.setPadding(Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 12), 0);
        profilePill = Ui.text(this, "Assistant", 12, R.color.text, true); profilePill.setSingleLine(true);
        profilePill.setEllipsize(TextUtils.TruncateAt.END); pillRow.addView(profilePill, new LinearLayout.LayoutParams(0, Ui.dp(this, 36), 1));
        profilePill.setGravity(Gravity.CENTER_VERTICAL);
        TextView reasoningPill = Ui.text(this, "Reasoning: Auto", 12, R.color.text_muted, false); reasoningPill.setSingleLine(true);
        reasoningPill.setGravity(Gravity.CENTER);
        pillRow.addView(reasoningPill, new LinearLayout.LayoutParams(0, Ui.dp(this, 36), 1.55f));
        modelButton = Ui.secondaryButton(this, "Model"); modelButton.setTextSize(12); modelButton.setSingleLine(true);
        modelButton.setEllipsize(TextUtils.TruncateAt.END); modelButton.setMinHeight(0); modelButton.setMinimumHeight(0);
        modelButton.setPadding(Ui.dp(this, 8), 0, Ui.dp(this, 8), 0);
        modelButton.setContentDescription("Choose model"); modelButton.setOnClickListener(v -> chooseModel());
        pillRow.addView(modelButton, new LinearLayout.LayoutParams(0, Ui.dp(this, MeshTheme.TOUCH_TARGET), 1.2f));

        // composerInset is used further down for the attachment label's padding, not for the
        // composer box itself.
        composerBox = new LinearLayout(this); composerBox.setOrientation(LinearLayout.VERTICAL);
        int composerInset = Ui.dp(this, 10); composerBox.setPadding(Ui.dp(this, 8), Ui.dp(this, 2), Ui.dp(this, 8), Ui.dp(this, 2));
        composerBox.setBackground(MeshTheme.rounded(this, MeshTheme.GLASS_INPUT, 26, true));
        composerInputRow = new LinearLayout(this); composerInputRow.setOrientation(LinearLayout.HORIZONTAL);
        composerInputRow.setGravity(Gravity.BOTTOM); composerActions = new LinearLayout(this);
        composerActions.setOrientation(LinearLayout.HORIZONTAL); composerActions.setGravity(Gravity.CENTER_VERTICAL);
        attach = Ui.iconButton(this, R.drawable.ic_attach, "Choose image or text attachment");
        attach.setBackgroundColor(Color.TRANSPARENT);
        attach.setContentDescription("Choose image or text attachment");
        attach.setOnClickListener(v -> { Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.setType("*/*"); i.addCategory(Intent.CATEGORY_OPENABLE); i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(i, PICK_FILE); });
        skillsButton = Ui.iconButton(this, R.drawable.ic_skills, "Choose skills for this message");
        skillsButton.setBackgroundColor(Color.TRANSPARENT);
        skillsButton.setOnClickListener(v -> chooseSkills());
        voice = Ui.iconButton(this, R.drawable.ic_mic, "Dictate message");
        voice.setBackgroundColor(Color.TRANSPARENT); voice.setOnClickListener(v -> {
            Intent speech = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            speech.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            speech.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak your message");
            try { startActivityForResult(speech, VOICE); } catch (ActivityNotFoundException e) { showError("Voice input is not available on this device."); } });
        input = new EditText(this); input.setHint(R.string.hint_message); input.setContentDescription(getString(R.string.cd_message_input));
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setMaxLines(3); input.setTextSize(16); input.setTextColor(Ui.color(this, R.color.text));
        input.setHintTextColor(Ui.color(this, R.color.text_muted));
        input.setTypeface(MeshTheme.sans(this, false)); input.setBackgroundColor(Color.TRANSPARENT);
        int inputInset = Ui.dp(this, 16);
        input.setPadding(inputInset, Ui.dp(this, 12), inputInset, Ui.dp(this, 12));
        input.setMinHeight(Ui.dp(this, MeshTheme.TOUCH_TARGET));
        composerInputRow.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        composerActions.addView(attach); composerActions.addView(skillsButton); composerActions.addView(voice);
        composerSpacer = new View(this);
        // The same button sends a new message or, while a run in this session is active, sends its
        // text as guidance.
        send = Ui.primaryIconButton(this, R.drawable.ic_send, getString(R.string.cd_send)); send.setOnClickListener(v -> onSendOrStop());
        LinearLayout.LayoutParams sendLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); sendLp.leftMargin = 0;
        composerActions.addView(send, sendLp);
        composerBox.addView(composerInputRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The first arrangement comes from the configured screen width and font scale; the root
        // layout listener later corrects it with the real pane width.
        applyComposerLayout(ComposerLayoutRules.stacked(getResources().getConfiguration().screenWidthDp,
                getResources().getConfiguration().fontScale));
        skillChips = new WrapLayout(this); skillChips.setGap(Ui.dp(this, 6));
        skillChips.setPadding(Ui.dp(this, 16), Ui.dp(this, 4), Ui.dp(this, 16), 0);
        root.addView(pillRow);
        skillChips.setVisibility(View.GONE); root.addView(skillChips);
        // Send starts hidden; updateComposerAction swaps it with the voice button once there is
        // text, an attachment or a picked skill.
        send.setVisibility(View.GONE);
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Each edit re-runs updateComposerAction so the send and voice buttons track whether
            // the composer has content.
            public void onTextChanged(CharSequence s, int start, int before, int count) { updateComposerAction(); }
            public void afterTextChanged(Editable s) {} });
        LinearLayout.LayoutParams composerLp = Ui.matchWrap(this, 8, 12); composerLp.leftMargin = composerLp.rightMargin = Ui.dp(this, 16);
        root.addView(composerBox, composerLp);
        attachmentLabel = Ui.text(this, "", 12, R.color.text_muted, false); attachmentLabel.setPadding(composerInset, 0, composerInset, composerInset);
        // buildAdaptiveUi wraps root in the two-pane host and passes that host to
        // MeshTheme.install.
        root.addView(attachmentLabel); buildAdaptiveUi(root);
        String external = getIntent().getStringExtra(EXTRA_DRAFT);
        // An outside draft is used only when the composer is still empty, with the caret moved to
        // its end.
        if (external != null && !external.isEmpty() && input.getText().length() == 0) {
            input.setText(external); input.setSelection(input.length());
        }
    }

    private void applyComposerLayout(boolean stacked) {
        // The first call always attaches the actions because they have no parent yet. Later calls
        // return early if nothing changed.
        if (composerActions == null || (composerStacked == stacked && composerActions.getParent() != null)) return;
        composerStacked = stacked;
        ViewGroup currentParent = (ViewGroup) composerActions.getParent();
        if (currentParent != null) currentParent.removeView(composerActions);
        // The spacer is taken out first so switching back and forth never adds a second copy;
        // removing a view that is not a child does nothing.
        composerActions.removeView(composerSpacer);
        if (stacked) {
            // In the stacked row the spacer goes just before Send with weight 1, pushing Send to
            // the right end while attach, skills and voice stay left.
            composerActions.addView(composerSpacer, composerActions.indexOfChild(send),
                    new LinearLayout.LayoutParams(0, 0, 1));
            composerBox.addView(composerActions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            // Side by side, the actions sit at the end of the input row with their natural width,
            // after the weighted input.
            composerInputRow.addView(composerActions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * The host is a horizontal row of a sidebar, hidden until the window is wide enough, and the
     * chat column with weight 1.
     */
    private void buildAdaptiveUi(LinearLayout root) {
        panes = new LinearLayout(this); panes.setOrientation(LinearLayout.HORIZONTAL);
        panes.setTag("adaptive-chat-host");
        panes.setBackgroundColor(Color.TRANSPARENT);
        sidebar = new LinearLayout(this); sidebar.setOrientation(LinearLayout.VERTICAL);
        sidebar.setTag("adaptive-chat-sidebar");
        sidebar.setPadding(Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 12));
        sidebar.setBackgroundColor(Ui.color(this, R.color.surface_alt));
        TextView heading = Ui.text(this, "Chats", 24, R.color.text, true); Ui.heading(heading);
        sidebar.addView(heading); Button all = Ui.secondaryButton(this, "All chats");
        all.setOnClickListener(v -> finish()); sidebar.addView(all, Ui.matchWrap(this, 8, 8));
        ListView list = new ListView(this); list.setDivider(null);
        // Rows are plain session titles; loadTabletSessions fills them and sets the click listener
        // to match.
        ArrayAdapter<String> sessions = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(sessions); sidebar.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        sidebar.setVisibility(View.GONE); panes.addView(sidebar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
        panes.addView(root, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        MeshTheme.install(this, panes); Ui.applyInsets(panes);
        // Only real size changes are handled; the scroll position is captured before margins
        // change and restored afterwards so the reader keeps their place.
        root.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int paneWidth = right - left, oldWidth = oldRight - oldLeft, oldHeight = oldBottom - oldTop;
            if (paneWidth == oldWidth && bottom - top == oldHeight) return;
            // Pixels divided by density give dp, so a 1080 px pane at density 2.625 is about 411
            // dp when ComposerLayoutRules decides the arrangement.
            applyComposerLayout(ComposerLayoutRules.stacked(paneWidth /
                    getResources().getDisplayMetrics().density, getResources().getConfiguration().fontScale));
            ScrollPosition position = captureScroll();
            if (paneWidth != oldWidth) {
                // Bubble insets are 12 percent of the pane width, so 1000 px gives 120 px. User
                // bubbles carry a left margin and assistant bubbles a right one, which is how each
                // child is told apart; live bubbles are rebuilt by render instead.
                int bubbleInset = Math.round(paneWidth * 0.12f);
                for (int index = 0; index < history.getChildCount(); index++) {
                    View bubble = history.getChildAt(index);
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) bubble.getLayoutParams();
                    if (lp.leftMargin > 0) lp.leftMargin = bubbleInset; else lp.rightMargin = bubbleInset;
                    bubble.setLayoutParams(lp);
                }
            }
            restoreScroll(position);
        });
        panes.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int width = AdaptiveWindowRules.widthDp(right - left, panes.getPaddingLeft(), panes.getPaddingRight(),
                    getResources().getDisplayMetrics().density);
            int seamHeight = bottom - top - panes.getPaddingTop() - panes.getPaddingBottom();
            // The input's maximum height is a quarter of the pane's inner height, held between 48
            // dp and 144 dp; a very tall pane gets 144 dp and a short one 48 dp.
            int ceiling = Math.max(Ui.dp(this, 48), Math.min(Ui.dp(this, 144), seamHeight / 4));
            if (input.getMaxHeight() != ceiling) input.setMaxHeight(ceiling);
            // Everything below depends only on width, so height-only changes stop after updating
            // the input ceiling.
            if (width == availableWidthDp) return;
            ScrollPosition position = captureScroll();
            availableWidthDp = width;
            boolean showSidebar = AdaptiveWindowRules.twoPane(width);
            sidebar.setVisibility(showSidebar ? View.VISIBLE : View.GONE);
            sidebar.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this,
                    AdaptiveWindowRules.sidebarWidthDp(width)), ViewGroup.LayoutParams.MATCH_PARENT));
            // Sessions are fetched the first time the sidebar becomes visible; sidebarLoaded stays
            // set so later width changes do not fetch again.
            if (showSidebar && !sidebarLoaded) { sidebarLoaded = true; loadTabletSessions(list, sessions); }
            restoreScroll(position);
        });
    }

    /**
     * Shows a loading row, then fetches sessions on the executor by calling listSessions(null, 50,
     * 0) and replaces the rows on the main thread. Choosing another session opens a new chat
     * activity for it and finishes this one.
     */
    private void loadTabletSessions(ListView list, ArrayAdapter<String> sessions) {
        SessionsCopy.SidebarState loading = SessionsCopy.sidebarLoading();
        // Clicks are disabled during loading when the loading state says so, so a stale failure
        // listener cannot fire on the loading row.
        if (!loading.clickEnabled) list.setOnItemClickListener(null);
        sessions.clear(); sessions.add(loading.text);
        app.executor().execute(() -> {
            try {
                // A missing gateway is reported through the failure path with no cause rather than
                // as an exception.
                DorraNexApp.Gateway current = app.gateway(); if (current == null) { showTabletSessionsFailure(list, sessions, null); return; }
                List<ChatSession> found = current.client.listSessions(null, 50, 0).sessions;
                main.post(() -> { if (destroyed) return;
                    sessions.clear(); for (ChatSession s : found) sessions.add(s.displayTitle());
                    list.setOnItemClickListener((parent, view, position, id) -> {
                        // Positions match found because the adapter was filled from found in the
                        // same order; choosing the session already shown does nothing.
                        ChatSession selected = found.get(position);
                        if (selected.id.equals(sessionId)) return;
                        Intent intent = new Intent(this, ChatActivity.class); intent.putExtra("session_id", selected.id);
                        intent.putExtra("session_title", selected.displayTitle()); startActivity(intent); finish(); }); });
            } catch (Exception e) { showTabletSessionsFailure(list, sessions, e); }
        });
    }

    /**
     * Shows the failure text as the only row; when it is clickable, a tap either sends the user to
     * setup or retries, as the failure state chooses.
     */
    private void showTabletSessionsFailure(ListView list, ArrayAdapter<String> sessions, Exception cause) {
        SessionsCopy.SidebarState failure = SessionsCopy.sidebarFailure(cause);
        main.post(() -> {
            if (destroyed) return;
            sessions.clear(); sessions.add(failure.text);
            if (!failure.clickEnabled) return;
            list.setOnItemClickListener((parent, view, position, id) -> tabletRecoveryAction(failure.opensSetup,
                    () -> {
                        // The listener is removed so repeated taps do not open setup again, and
                        // the reload is stashed for onStart to run on return.
                        list.setOnItemClickListener(null); reloadSidebarAfterSetup = () -> loadTabletSessions(list, sessions);
                        startActivity(new Intent(this, SetupActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    },
                    () -> loadTabletSessions(list, sessions)).run());
        });
    }

    /**
     * Null-to-text fallbacks used by the header, the connection notice, the uncertain-start banner
     * and the failed-tool details.
     */
    static String headerTitle(String session) { return session == null ? "New chat" : session; }
    static String connectionSubtitle(String phase) { return phase == null ? "Reconnecting…" : phase; }
    static String errorText(String stored) { return stored == null ? "The start of this run is unresolved." : stored; }
    static String detailsText(String summary) { return summary == null ? "No details available yet." : summary; }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // A cancelled picker or recognizer, or one returning no intent, changes nothing.
        if (result != RESULT_OK || data == null) return;
        if (code == VOICE) {
            ArrayList<String> heard = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Only the recognizer's first result is used, and it is appended to the existing draft
            // rather than replacing it.
            if (heard != null && !heard.isEmpty()) input.append(heard.get(0));
            return;
        }
        if (code != PICK_FILE) return;
        List<Uri> uris = new ArrayList<>();
        // Multiple selections arrive as clip data; a single pick may come only through getData.
        if (data.getClipData() != null) for (int i = 0; i < data.getClipData().getItemCount(); i++)
            uris.add(data.getClipData().getItemAt(i).getUri());
        else if (data.getData() != null) uris.add(data.getData());
        // The limit counts already loaded attachments plus this batch, and an oversized batch is
        // rejected whole.
        if (attachments.size() + uris.size() > AttachmentInput.MAX_ATTACHMENTS) { showError("Attach up to 10 items."); return; }
        ArrayList<String> strings = new ArrayList<>();
        for (Uri uri : uris) {
            // A persistable read grant is taken only when the picker offered one, so the URI stays
            // readable if the activity is recreated; a refusal is ignored and the current grant is
            // still used.
            if ((data.getFlags() & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0) {
                try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); }
                catch (SecurityException ignored) {}
            }
            strings.add(uri.toString());
        }
        loadAttachments(strings);
    }

    /**
     * Records the URIs at once, then reads every item on the executor; the batch is
     * all-or-nothing, so one unreadable item discards the whole batch and removes its URIs.
     * attachmentLoading disables Send and Attach until the result is posted.
     */
    private void loadAttachments(List<String> strings) {
        attachmentUris.addAll(strings);
        attachmentLoading = true; updateComposerAction();
        app.executor().execute(() -> {
            List<AttachmentInput.Item> items = new ArrayList<>();
            try { for (String text : strings) items.add(PickerFiles.load(this, Uri.parse(text))); main.post(() -> {
                if (destroyed) return; attachments.addAll(items); attachmentLoading = false;
                attachmentLabel.setText(attachments.size() + " attachment(s) ready · tap to clear");
                // Tapping the label clears every attachment and its URI, not just this batch.
                attachmentLabel.setOnClickListener(v -> { attachments.clear(); attachmentUris.clear();
                    attachmentLabel.setText(""); updateComposerAction(); });
                updateComposerAction();
            }); } catch (Exception e) {
                String message = SessionsCopy.prefixedError(e, "Attachment could not be read");
                main.post(() -> {
                    if (destroyed) return; attachmentUris.removeAll(strings); attachmentLoading = false;
                    updateComposerAction(); applyAttachmentReadError(message);
                });
            }
        });
    }

    /**
     * The gateway is captured before fetching so the applyModelCatalog overloads can drop a
     * catalog or error that arrives after the gateway changed.
     */
    private void chooseModel() {
        DorraNexApp.Gateway current = gateway; if (current == null) { showError("Connect an assistant first."); return; }
        app.executor().execute(() -> {
            try {
                List<GatewayClient.ModelChoice> choices = current.client.modelCatalog();
                main.post(() -> applyModelCatalog(choices, current));
            } catch (GatewayException e) { String error = e.getMessage();
                main.post(() -> applyModelCatalogError(error, current)); }
        });
    }

    /**
     * Skill errors are dropped if the screen stopped, was destroyed or changed gateway while the
     * list loaded.
     */
    private void chooseSkills() {
        DorraNexApp.Gateway current = gateway; if (current == null) { showError("Connect an assistant first."); return; }
        app.executor().execute(() -> {
            try {
                List<Map<String, Object>> index = current.client.skills();
                main.post(() -> showSkillPicker(index, current));
            } catch (GatewayException e) { String message = SessionsCopy.prefixedError(e, "Could not load skills");
                main.post(() -> { if (destroyed || !started || current != gateway) return; showError(message); }); }
        });
    }

    private void showSkillPicker(List<Map<String, Object>> index, DorraNexApp.Gateway current) {
        // Only one of the three dialogs may be open, and a skill list from an older gateway or a
        // stopped screen is ignored.
        if (destroyed || !started || current != gateway || shown(modelPicker) || shown(menuDialog)
                || shown(skillPicker)) return;
        registeredSkills.clear();
        for (Map<String, Object> skill : index) {
            String command = SkillStack.commandOf(skill);
            // Entries without a command are skipped, and a repeated command keeps its first
            // description; a missing description becomes an empty string.
            if (command == null || registeredSkills.containsKey(command)) continue;
            String description = Json.str(skill, "description"); registeredSkills.put(command, description == null ? "" : description.trim());
        }
        if (registeredSkills.isEmpty()) { showError("This assistant has no skills to pick."); return; }
        // Picks the current assistant does not offer are dropped before the dialog opens.
        pickedSkills.retainAll(registeredSkills.keySet());
        List<String> offered = new ArrayList<>(registeredSkills.keySet());
        // The dialog edits a copy; Done commits it through SkillStack.select, while Cancel leaves
        // pickedSkills as it was.
        List<String> selected = new ArrayList<>(pickedSkills);
        CharSequence[] labels = new CharSequence[offered.size()]; boolean[] checked = new boolean[offered.size()];
        for (int i = 0; i < offered.size(); i++) {
            String description = registeredSkills.get(offered.get(i));
            // A description is shown after the command, capped by BoundedText.cap to 60, and an
            // empty one shows the command alone.
            labels[i] = description.isEmpty() ? offered.get(i)
                    : offered.get(i) + " · " + BoundedText.cap(description, 60);
            checked[i] = selected.contains(offered.get(i));
        }
        // The one-element array lets the check listener reach the dialog, which is created only
        // after the listener is built.
        AlertDialog[] holder = new AlertDialog[1];
        holder[0] = new AlertDialog.Builder(this).setTitle("Choose skills (up to 5)")
                .setMultiChoiceItems(labels, checked, (d, which, isChecked) -> {
            String command = offered.get(which); if (!isChecked) { selected.remove(command); return; }
            // Checking past SkillStack.MAX unticks the row again and leaves the selection
            // unchanged.
            if (selected.size() >= SkillStack.MAX) { holder[0].getListView().setItemChecked(which, false);
                Toast.makeText(this, "Up to 5 skills per message.",
                        Toast.LENGTH_SHORT).show(); return; }
            if (!selected.contains(command)) selected.add(command);
        }).setNegativeButton("Cancel", null).setPositiveButton("Done", (d, which) -> {
            pickedSkills.clear(); pickedSkills.addAll(SkillStack.select(selected, registeredSkills.keySet()));
            renderSkillChips(); }).create();
        holder[0].show(); skillPicker = holder[0];
    }

    /**
     * Rebuilds every chip from pickedSkills; each chip removes its own command and re-renders, and
     * the composer is updated because picked skills count as content.
     */
    private void renderSkillChips() {
        skillChips.removeAllViews();
        for (String command : pickedSkills) {
            Button chip = Ui.secondaryButton(this, command + "  ✕");
            chip.setTextSize(13); chip.setAllCaps(false); chip.setMinHeight(0);
            chip.setMinimumHeight(Ui.dp(this, MeshTheme.TOUCH_TARGET));
            chip.setContentDescription("Remove skill " + command);
            chip.setOnClickListener(v -> { pickedSkills.remove(command); renderSkillChips(); });
            skillChips.addView(chip);
        }
        skillChips.setVisibility(pickedSkills.isEmpty() ? View.GONE : View.VISIBLE);
        updateComposerAction();
    }

    /**
     * Drops a catalog fetched for a gateway that is no longer bound.
     */
    void applyModelCatalog(List<GatewayClient.ModelChoice> choices, DorraNexApp.Gateway captured) {
        if (captured != gateway) return; applyModelCatalog(choices);
    }

    void applyModelCatalog(List<GatewayClient.ModelChoice> choices) {
        if (destroyed) return;
        // An empty catalog goes through the error path, including its hold-while-stopped handling.
        if (choices.isEmpty()) { applyModelCatalogError("No models are available."); return; }
        // While stopped, the picker is not shown; the ready message is held as a catalog message
        // instead, for the next start to show.
        if (!started) { holdBanner(MODEL_LIST_READY, true); return; }
        // A catalog message held earlier is cleared now that a picker can be shown.
        if (pendingFromCatalog) holdBanner(null, false);
        showModelPicker(choices);
    }

    private static boolean shown(AlertDialog dialog) { return dialog != null && dialog.isShowing(); }

    /**
     * Model preferences are loaded per profile; the callback stores the choice, records its use
     * when non-null, saves the preferences and then keeps the choice for this chat.
     */
    private void showModelPicker(List<GatewayClient.ModelChoice> choices) {
        if (shown(modelPicker) || shown(menuDialog) || shown(skillPicker)) return;
        DorraNexApp.Gateway current = gateway;
        ModelPrefs prefs = SessionStores.loadModels(this, current.profile.id);
        modelPicker = ModelPicker.show(this, choices, prefs, current.profile.id,
                selectedProvider, selectedModel, choice -> {
            // A null choice resets to no explicit model, so the button falls back to its Model
            // label.
            selectedProvider = choice == null ? null : choice.provider;
            selectedModel = choice == null ? null : choice.model;
            modelButton.setText(choice == null ? "Model" : choice.model);
            if (choice != null) prefs.recordUse(choice.provider, choice.model);
            SessionStores.saveModels(this, current.profile.id, prefs);
            keepModelForChat(current); });
    }

    /**
     * A draft chat has no session yet, so nothing is kept here; startDraftChat calls this again
     * once the session exists. The local per-session choice is saved even when the model is null,
     * but the server lock is asked for only with a model.
     */
    private void keepModelForChat(DorraNexApp.Gateway current) {
        String session = sessionId;
        if (session == null) return;
        String model = selectedModel;
        String provider = selectedProvider;
        ModelPrefs prefs = SessionStores.loadModels(this, current.profile.id);
        prefs.setSessionChoice(session, provider, model);
        SessionStores.saveModels(this, current.profile.id, prefs);
        if (model == null) return;
        app.executor().execute(() -> {
            try {
                SessionsApi.lockModel(current.client, session, model, provider);
            } catch (GatewayException e) {
                String message = SessionsCopy.prefixedError(e,
                        "Your next message uses " + model + ", but this chat could not keep it");
                main.post(() -> {
                    // The lock error is shown only if the same gateway and session are still
                    // current.
                    if (current != gateway || !session.equals(sessionId)) return;
                    applyActionError(message);
                });
            }
        });
    }

    private void restoreChatModel(DorraNexApp.Gateway current) {
        // A model already chosen, from saved state or the picker, takes priority over the stored
        // per-session choice.
        if (sessionId == null || selectedModel != null) return;
        ModelPrefs.Pick kept = SessionStores.loadModels(this, current.profile.id).sessionChoice(sessionId);
        if (kept == null) return;
        selectedModel = kept.model;
        // An empty stored provider is read back as no provider.
        selectedProvider = kept.provider.isEmpty() ? null : kept.provider;
        modelButton.setText(selectedModel);
    }

    /**
     * A null message clears the hold, and the catalog flag is set only together with a message.
     */
    private void holdBanner(String message, boolean fromCatalog) {
        pendingActionError = message;
        pendingFromCatalog = message != null && fromCatalog;
    }

    private void bindGateway(DorraNexApp.Gateway current) {
        // A message held from the old gateway's catalog no longer applies after a switch.
        if (gateway != current && pendingFromCatalog) holdBanner(null, false);
        // On a gateway change, picked skills survive only if SkillStack.keepOnBind allows it,
        // given whether this is the first bind, the restored profile and the new profile id.
        if (gateway != current && !pickedSkills.isEmpty()
                && !SkillStack.keepOnBind(gateway == null, restoredSkillsProfile,
                current == null ? null : current.profile.id)) {
            pickedSkills.clear(); renderSkillChips();
        }
        // Only the restored profile reset is conditional; the gateway field is assigned for null
        // and non-null alike.
        if (current != null) restoredSkillsProfile = null; gateway = current;
    }

    /**
     * Resets per-start flags and opens a new generation before resolving the gateway on the
     * executor. The result lands as a startup error, a missing gateway or a bound gateway, each
     * applied through postGen.
     */
    @Override protected void onStart() {
        super.onStart();
        Runnable deferredReload = reloadSidebarAfterSetup;
        // The deferred sidebar reload is cleared before running so it happens once per return from
        // setup.
        if (deferredReload != null) { reloadSidebarAfterSetup = null; deferredReload.run(); }
        started = true; historyFailed = false; connectionUnavailable = false;
        final int gen = ++generation; setConnectionNotice(null, false);
        app.executor().execute(new Runnable() { @Override public void run() {
            DorraNexApp.Gateway current;
            try {
                current = app.gateway();
            } catch (Exception e) {
                final String message = SessionsCopy.gatewayStartupError(e);
                final String status = SessionsCopy.gatewayStartupStatus(e);
                // A startup failure marks the connection unavailable, which ScrollRestoreRules
                // later reads when deciding where scroll restore settles.
                postGen(gen, new Runnable() { @Override public void run() { connectionUnavailable = true;
                    setConnectionNotice(status, true); showError(message); queueRender(); } });
                return;
            }
            if (current == null) { postGen(gen, () -> { bindGateway(null); connectionUnavailable = true;
                setConnectionNotice("Connect your assistant first.", true); queueRender(); }); return; }
            postGen(gen, new Runnable() { @Override public void run() {
                bindGateway(current); String assistant = AssistantName.display(current.profile.name);
                profileView.setText(assistant); avatarView.setText(avatarInitial(assistant));
                profilePill.setText("● " + assistant);
                boolean dismissed = current.profile.url.equals(getSharedPreferences("mesh_http_notice", MODE_PRIVATE)
                        .getString(current.profile.id, null));
                // The plain-connection banner shows only for plaintext URLs whose current address
                // was not dismissed.
                warnBanner.setVisibility(current.url.plaintext && !dismissed ? View.VISIBLE : View.GONE);
                current.controller.setListener(ChatActivity.this);
                if (sessionId == null) { connection.setText("Connected"); Ui.tint(connection, R.color.ok); }
                else { restoreChatModel(current); current.controller.open(sessionId); loadHistory(gen); }
                // A message held while stopped is shown now that the screen is started.
                queueRender(); deliverPendingActionError();
            } });
        } });
    }

    /**
     * Saves the draft with its selection and focus, the model choice, attachment URIs and the
     * scroll position for onCreate to read back.
     */
    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state); state.putString("draft", input.getText().toString());
        state.putInt("draft_start", input.getSelectionStart()); state.putInt("draft_end", input.getSelectionEnd());
        state.putBoolean("draft_focus", input.hasFocus());
        state.putString("provider", selectedProvider); state.putString("model", selectedModel);
        state.putStringArrayList("attachments", new ArrayList<>(attachmentUris));
        // Skills are saved only when some are picked, together with the full registry so the picks
        // can be checked on restore without a network call.
        if (!pickedSkills.isEmpty()) {
            state.putStringArrayList("skills_picked", new ArrayList<>(pickedSkills));
            state.putString("skills_profile", gateway != null ? gateway.profile.id : restoredSkillsProfile);
            ArrayList<String> names = new ArrayList<>(registeredSkills.keySet()), texts = new ArrayList<>();
            for (String name : names) texts.add(registeredSkills.get(name));
            state.putStringArrayList("skills_registry_commands", names);
            state.putStringArrayList("skills_registry_descriptions", texts);
        }
        // An unsettled saved position is passed on as is, rather than capturing the empty or
        // partial content on screen.
        ScrollPosition position = pendingScroll != null ? pendingScroll : captureScroll();
        state.putBoolean("scroll_bottom", position.bottom); state.putString("scroll_message", position.messageId);
        state.putInt("scroll_offset", position.offset); state.putInt("scroll_y", position.y);
    }

    @Override protected void onStop() {
        // Clearing started and bumping the generation makes every postGen result from this cycle a
        // no-op.
        started = false; generation++;
        if (gateway != null) { gateway.controller.setListener(null); gateway.controller.detach(); }
        if (reconnectButton != null) reconnectButton.setVisibility(View.GONE);
        super.onStop();
    }
    /**
     * main.clear drops every posted and delayed runnable, including queued renders, so none touch
     * views after destroy. Open pickers and the menu are dismissed with the window.
     */
    @Override protected void onDestroy() { destroyed = true; pendingActionError = null; pendingFromCatalog = false; main.clear();
        for (AlertDialog dialog : new AlertDialog[] {modelPicker, menuDialog, skillPicker}) if (shown(dialog)) dialog.dismiss();
        super.onDestroy(); }

    /**
     * Wraps an action so it runs on the main thread only if the screen is alive, started and still
     * in the generation it was queued for.
     */
    private void postGen(final int gen, final Runnable action) {
        main.post(new Runnable() { @Override public void run() { if (!destroyed && started && gen == generation) action.run(); } });
    }

    /**
     * The snapshot argument is ignored; render reads controller.current() itself, and queueRender
     * merges bursts of updates.
     */
    @Override public void onRunChanged(final RunSnapshot.View ignored) { main.post(new Runnable(){@Override public void run(){queueRender();}}); }
    @Override public void onConnection(final boolean connected, final String status) {
        main.post(new Runnable(){@Override public void run(){applyConnection(connected,status);}});
    }

    void applyConnection(boolean connected, String status) {
        // While history has failed or is offline, its notice owns the card and connection updates
        // are ignored.
        if (destroyed || !started || historyFailed) return;
        setConnectionNotice(connected ? null : connectionSubtitle(status),
                !connected && "Connection lost. The run continues on the gateway. Tap Reconnect.".equals(status));
    }

    /**
     * A null text hides the card and its button; the button shows only with text and the reconnect
     * flag.
     */
    private void setConnectionNotice(String text, boolean reconnect) {
        connectionNotice.setVisibility(text == null ? View.GONE : View.VISIBLE);
        connection.setText(text == null ? "" : text);
        reconnectButton.setVisibility(text != null && reconnect ? View.VISIBLE : View.GONE);
    }

    void bindReconnect(Button button) { button.setOnClickListener(this::onReconnect); }

    /**
     * Without a gateway, reconnect means setup. Otherwise an active run is re-attached, and
     * history is reloaded unless a load for this generation is still running.
     */
    private void onReconnect(View ignored) {
        DorraNexApp.Gateway current = gateway;
        if (current == null) { startActivity(new Intent(this, SetupActivity.class)); return; }
        RunSnapshot.View run = current.controller.current();
        if (run != null && run.isActive()) current.controller.attach();
        if (sessionId != null && !historyLoad.isLoading(generation)) {
            setConnectionNotice(null, false); loadHistory(generation);
        }
    }

    @Override public void onActionError(final String message) {
        main.post(new Runnable(){@Override public void run(){applyActionError(message);}});
    }

    /**
     * Dropped after destroy, held while stopped, shown immediately while started.
     */
    void applyActionError(String message) {
        if (destroyed) return;
        if (!started) { holdBanner(message, false); return; }
        showError(message);
    }

    /**
     * Same routing as action errors, but a held message is flagged as from the catalog so a later
     * catalog or gateway change can clear it.
     */
    void applyModelCatalogError(String message) {
        if (destroyed) return;
        if (!started) { holdBanner(message, true); return; }
        showError(message);
    }

    void applyModelCatalogError(String message, DorraNexApp.Gateway captured) {
        if (captured != gateway) return; applyModelCatalogError(message);
    }

    /**
     * Attachment read failures use the same routing as action errors and are held without the
     * catalog flag.
     */
    void applyAttachmentReadError(String message) {
        if (destroyed) return;
        if (!started) { holdBanner(message, false); return; }
        showError(message);
    }

    void deliverPendingActionError() {
        String pending = pendingActionError;
        // showError clears the hold, so a held message is delivered once.
        if (pending != null && !destroyed && started) showError(pending);
    }

    /**
     * Takes the first code point, so a surrogate pair is not split, and uppercases it in the
     * default locale; "zoe" gives "Z", and an empty name gives "M".
     */
    private static String avatarInitial(String name) {
        if (name.isEmpty()) return "M";
        return name.substring(0, name.offsetByCodePoints(0, 1)).toUpperCase(Locale.getDefault());
    }

    /**
     * Loads the session through OfflineSessions with the local cache, falling back to an offline
     * copy when the gateway cannot be reached. The result is applied through postGen for the
     * captured generation.
     */
    private void loadHistory(final int gen) {
        if (gateway == null || sessionId == null || !historyLoad.begin(gen)) return;
        final DorraNexApp.Gateway current = gateway;
        app.executor().execute(new Runnable() { @Override public void run() {
            List<ChatMessage> result = null; String err = null;
            OfflineSessions.History cached = null;
            try {
                OfflineSessions.History fresh = OfflineSessions.load(current.client,
                        SessionStores.cache(ChatActivity.this), current.profile.id,
                        sessionId, System.currentTimeMillis());
                result = fresh.messages; cached = fresh.offline() ? fresh : null;
            }
            catch (GatewayException e) { err = e.getMessage(); }
            final OfflineSessions.History cachedHistory = cached;
            final List<ChatMessage> fetched = result; final String error = err;
            postGen(gen, new Runnable() { @Override public void run() {
                historyLoad.finish(gen);
                // An offline copy marks history as failed, shows a reconnectable banner with the
                // cached row count and save time, and renders the cached messages.
                if (cachedHistory != null) {
                    historyFailed = true;
                    setConnectionNotice(OfflineSessions.chatBanner(cachedHistory.offlineRows,
                            cachedHistory.offlineSavedAtMillis, System.currentTimeMillis()), true);
                    loaded = fetched; renderHistory(); queueRender(); return;
                }
                if (fetched != null || error != null) {
                    RunSnapshot.View active = current.controller.current();
                    String notice = SessionsCopy.historyConnection(fetched != null,
                            active != null && active.isActive());
                    // The history notice is shown with Reconnect only when the fetch failed; a
                    // successful fetch hides the card.
                    if (notice != null) setConnectionNotice(fetched == null ? notice : null, fetched == null);
                }
                if (fetched != null) {
                    historyFailed = false;
                    // An error banner raised by an earlier failed load is hidden once history
                    // arrives.
                    if (errorFromHistory) { hideError(); errorFromHistory = false; }
                    loaded = fetched; renderHistory();
                    RunSnapshot.View state = current.controller.current();
                    // A finished run that did not fail is acknowledged once its messages are in
                    // history; a failed run is kept so its Send again and Dismiss actions stay.
                    if (state != null && !state.isActive() && state.phase != RunSnapshot.Phase.FAILED)
                        current.controller.acknowledgeTerminal();
                } else if (error != null) {
                    historyFailed = true;
                    setConnectionNotice(SessionsCopy.historyConnection(false, false), true);
                    RunSnapshot.View active = current.controller.current();
                    // A fetch error is shown in the banner only while a run is active, and is
                    // marked as owned by history.
                    if (active != null && active.isActive()) { showError(error); errorFromHistory = true; }
                }
                queueRender();
            } });
        } });
    }

    private void renderHistory() {
        // A saved position is preferred so the first real history lands where the reader was; it
        // is consumed here.
        ScrollPosition position = pendingScroll != null ? pendingScroll : captureScroll();
        pendingScroll = null; history.removeAllViews();
        for (ChatMessage message : loaded)
            history.addView(bubble(message), bubbleParams(message.role == ChatMessage.Role.USER));
        restoreScroll(position);
    }

    /**
     * Merges bursts into one render 80 ms later, so ten run updates inside that window cause a
     * single rebuild.
     */
    private void queueRender() {
        if (renderQueued) return; renderQueued = true;
        main.postDelayed(new Runnable() { @Override public void run() {
            renderQueued = false; applyQueuedRender();
        } }, 80);
    }

    void applyQueuedRender() { if (!destroyed && started) render(); }

    /**
     * Rebuilds the live area from the controller's snapshot, updates banners and composer
     * controls, and restores the scroll position captured at the start. A snapshot for another
     * session is treated as no run.
     */
    private void render() {
        ScrollPosition position = captureScroll(); DorraNexApp.Gateway current = gateway;
        RunSnapshot.View state = current == null ? null : current.controller.current();
        live.removeAllViews(); if (!(state != null && sessionId != null && sessionId.equals(state.sessionId))) state = null;
        boolean active = state != null && state.isActive();
        pendingBanner.setVisibility(View.GONE); actionRow.removeAllViews();
        if (state != null) {
            // The live user bubble is skipped when the same text is already the latest user
            // message in history.
            if (!alreadyInHistory(state)) {
                ChatMessage user =
                        new ChatMessage("live-user", ChatMessage.Role.USER,
                                state.userText, 0, ChatMessage.State.COMPLETED);
                live.addView(bubble(user), bubbleParams(true));
            }
            // When the start is uncertain, the banner offers a retry that repeats the request or a
            // discard that drops it.
            if (state.startUncertain) {
                Ui.setBannerMessage(pendingBanner, errorText(state.errorText)
                        + "\nTrying again repeats this request without starting a second task.");
                Button retry = Ui.secondaryButton(this, "Try again");
                retry.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View ignored) {
                    if (gateway != null) gateway.controller.retryStart(); } });
                Button discard = Ui.secondaryButton(this, "Discard");
                discard.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View ignored) {
                    // Only discardPending depends on the gateway check; history is reloaded either
                    // way, and loadHistory itself returns without a gateway.
                    if (gateway != null) gateway.controller.discardPending(); loadHistory(generation); } });
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                rp.rightMargin = Ui.dp(this, 8); actionRow.addView(retry, rp);
                actionRow.addView(discard, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                pendingBanner.setVisibility(View.VISIBLE);
            } else {
                boolean starting = state.phase == RunSnapshot.Phase.PENDING_START;
                if (starting || state.phase == RunSnapshot.Phase.RUNNING || state.phase == RunSnapshot.Phase.COMPLETED
                        || state.phase == RunSnapshot.Phase.CANCELLED || state.phase == RunSnapshot.Phase.FAILED) {
                    // An active run shows as streaming, then FAILED and CANCELLED map directly and
                    // any other listed phase shows as completed; a cancelled run therefore gets a
                    // Stopped note.
                    ChatMessage.State presented = state.isActive()
                            ? ChatMessage.State.STREAMING
                            : state.phase == RunSnapshot.Phase.FAILED ? ChatMessage.State.FAILED
                            : state.phase == RunSnapshot.Phase.CANCELLED ? ChatMessage.State.CANCELLED
                            : ChatMessage.State.COMPLETED;
                    ChatMessage assistant =
                            new ChatMessage("live-assistant", ChatMessage.Role.ASSISTANT,
                                    state.assistantText, 0, presented);
                    assistant.reasoning = state.reasoning; assistant.tools.addAll(state.tools); assistant.errorText = state.errorText;
                    live.addView(bubble(assistant), bubbleParams(false));
                }
            }
            if (state.approval != null) live.addView(approvalCard(state.approval), Ui.matchWrap(this, 8, 8));
            // A failed run offers Send again, which acknowledges the failure and resends the same
            // user text, or Dismiss, which only acknowledges it.
            if (state.phase == RunSnapshot.Phase.FAILED) {
                Button retry = Ui.secondaryButton(this, "Send again"); final String again = state.userText;
                retry.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View ignored) {
                    if (gateway == null) return; gateway.controller.acknowledgeTerminal();
                    gateway.controller.send(sessionId, again); } });
                live.addView(retry, Ui.matchWrap(this, 4, 4));
                Button dismiss = Ui.secondaryButton(this, "Dismiss");
                dismiss.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View ignored) {
                    if (gateway != null) gateway.controller.acknowledgeTerminal(); } });
                live.addView(dismiss, Ui.matchWrap(this, 4, 4));
            }
            // A finished run that did not fail triggers a history reload so its messages move from
            // the live area into history, unless a load is running or history has failed.
            if (!state.isActive() && state.phase != RunSnapshot.Phase.FAILED && !historyLoad.isLoading(generation) && !historyFailed)
                loadHistory(generation);
        }
        boolean pendingDecision = pendingDecision(state);
        emptyState.setVisibility(loaded.isEmpty() && state == null ? View.VISIBLE : View.GONE);
        // While a start decision is pending, typing and sending are blocked until the user retries
        // or discards.
        input.setEnabled(!pendingDecision);
        send.setEnabled(sendEnabled(gateway != null, pendingDecision) && !attachmentLoading && !creatingSession);
        attach.setEnabled(!active && !pendingDecision && !attachmentLoading); stopButton.setVisibility(active ? View.VISIBLE : View.GONE);
        if (active) send.setContentDescription("Steer the running task");
        else send.setContentDescription(getString(R.string.cd_send));
        input.setHint(active ? R.string.hint_steer : R.string.hint_message);
        // ScrollRestoreRules decides whether a saved position settles here, using whether the chat
        // is a draft, history failed or the connection is unavailable; otherwise it waits for
        // renderHistory.
        if (pendingScroll != null && ScrollRestoreRules.settlesInRender(sessionId == null, historyFailed,
                connectionUnavailable)) { position = pendingScroll; pendingScroll = null; }
        if (pendingScroll == null) restoreScroll(position);
    }

    /**
     * A null user text counts as present, so no live user bubble is drawn. Only the last four
     * messages are examined, and the newest user message among them decides by trimmed equality;
     * history ending with a user "hi" matches a run text of " hi".
     */
    private boolean alreadyInHistory(RunSnapshot.View state) {
        if (state.userText == null) return true;
        for (int i = loaded.size() - 1, examined = 0; i >= 0 && examined < 4; i--, examined++) {
            ChatMessage message = loaded.get(i);
            if (message.role == ChatMessage.Role.USER)
                return message.text != null && message.text.trim().equals(state.userText.trim());
        }
        return false;
    }

    /**
     * Sends guidance when a run in this session is active, otherwise a new message. Skill commands
     * are folded into the text, validation is skipped when attachments are present, and a draft
     * chat first creates its session.
     */
    private void onSendOrStop() {
        DorraNexApp.Gateway current = gateway; if (current == null || attachmentLoading) return;
        RunSnapshot.View state = current.controller.current();
        if (state != null && sessionId != null && sessionId.equals(state.sessionId) && state.isActive()) {
            String guidance = input.getText().toString().trim();
            if (guidance.isEmpty()) { showError("Enter guidance, or tap Stop."); return; }
            // steer returns false when the task cannot take guidance yet; when accepted, its
            // callback posts steerSent back to the main thread.
            if (!current.controller.steer(guidance, () -> main.post(() -> steerSent(guidance)))) {
                showError("The task is still starting. Try guiding it again in a moment.");
            }
            return;
        }
        String typed = SkillStack.build(pickedSkills, registeredSkills.keySet(),
                input.getText().toString());
        String error = attachments.isEmpty() ? Validators.checkMessage(typed) : null;
        if (error != null) { showError(error); return; }
        // The previous finished run is acknowledged before starting a new one.
        if (creatingSession) return; current.controller.acknowledgeTerminal();
        Object body = AttachmentInput.runInput(typed.trim(), attachments);
        if (sessionId == null) startDraftChat(current, typed.trim(), body);
        else deliver(current, typed.trim(), body);
    }

    private void steerSent(String guidance) {
        if (destroyed) return;
        // The input is cleared only if it still holds the sent guidance, so text typed meanwhile
        // is kept.
        if (input.getText().toString().trim().equals(guidance)) input.setText(""); hideError();
        Toast.makeText(this, "Guidance sent", Toast.LENGTH_SHORT).show();
    }

    /**
     * Creates the session on the executor, then adopts it as this screen's chat and delivers the
     * first message. A result arriving after destroy or a gateway change only re-enables Send.
     */
    private void startDraftChat(final DorraNexApp.Gateway current, final String text, final Object body) {
        creatingSession = true; send.setEnabled(false);
        app.executor().execute(() -> {
            try {
                ChatSession created = current.client.createSession();
                main.post(() -> {
                    creatingSession = false; if (destroyed || current != gateway) { send.setEnabled(true); return; }
                    // titleView exists here because a draft chat has no session id, so buildUi
                    // never treats it as the restored thread.
                    sessionId = created.id; sessionTitle = created.displayTitle(); titleView.setText(sessionTitle);
                    // Updating the intent makes a recreated activity reopen this session instead
                    // of the draft.
                    getIntent().putExtra("session_id", sessionId); getIntent().putExtra("session_title", sessionTitle);
                    getIntent().removeExtra(EXTRA_DRAFT);
                    current.controller.open(sessionId);
                    if (selectedModel != null) keepModelForChat(current);
                    deliver(current, text, body); queueRender();
                });
            } catch (GatewayException e) { String message = SessionsCopy.prefixedError(e, "Could not start the chat");
                main.post(() -> { creatingSession = false; send.setEnabled(true);
                    if (!destroyed) showError(message); }); }
        });
    }

    /**
     * controller.send returns false for a rejected run, and the composer is then left untouched so
     * nothing is lost. On success the composer, skills and attachments are cleared and the live
     * bubble's expansion is reset.
     */
    private void deliver(DorraNexApp.Gateway current, String text, Object body) {
        if (!current.controller.send(sessionId, text, body, selectedProvider, selectedModel)) {
            showError("A run is already active or unresolved for this chat."); return;
        }
        input.setText(""); expansion.forget(RunDetail.Expansion.thinkingKey("live-assistant"));
        expansion.forget(RunDetail.Expansion.stepsKey("live-assistant"));
        pickedSkills.clear(); renderSkillChips();
        attachments.clear(); attachmentUris.clear(); attachmentLabel.setText(""); updateComposerAction();
        hideError(); Ui.hideKeyboard(this);
    }

    /**
     * Showing an error replaces any held message and clears history ownership of the banner; the
     * live region is assertive so screen readers announce it.
     */
    private void showError(String message) {
        errorFromHistory = false; holdBanner(null, false); Ui.setBannerMessage(errorBanner, message);
        errorBanner.setVisibility(View.VISIBLE); errorBanner.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE);
    }
    private void hideError() { errorBanner.setVisibility(View.GONE); }

    /**
     * Filters loaded messages by a case-insensitive substring using Locale.ROOT and replaces the
     * history views with the matches; Show all re-renders everything. An empty query matches every
     * message with text.
     */
    private void searchMessages() {
        final EditText query = new EditText(this); query.setHint("Search messages");
        new AlertDialog.Builder(this).setTitle("Search messages").setView(query).setNegativeButton("Cancel", null)
                .setPositiveButton("Search", (d, w) -> { String needle = query.getText().toString().toLowerCase(Locale.ROOT);
                    history.removeAllViews(); for (ChatMessage message : loaded)
                        if (message.text != null && message.text.toLowerCase(Locale.ROOT).contains(needle))
                            history.addView(bubble(message), bubbleParams(message.role == ChatMessage.Role.USER)); })
                .setNeutralButton("Show all", (d, w) -> renderHistory()).show();
    }

    /**
     * Any text, attachment or picked skill counts as content; content shows Send and hides voice,
     * and no content shows voice instead.
     */
    private void updateComposerAction() {
        boolean hasContent = input.length() > 0 || !attachments.isEmpty() || !pickedSkills.isEmpty();
        // While attachments load, Send and Attach stay disabled whatever the run state.
        if (attachmentLoading) { send.setEnabled(false); attach.setEnabled(false); }
        else {
            RunSnapshot.View state = gateway == null ? null : gateway.controller.current();
            boolean pendingDecision = pendingDecision(state);
            send.setEnabled(sendEnabled(gateway != null, pendingDecision) && !creatingSession);
            attach.setEnabled(!pendingDecision && !(state != null && state.isActive()));
        }
        send.setVisibility(hasContent ? View.VISIBLE : View.GONE);
        voice.setVisibility(hasContent ? View.GONE : View.VISIBLE);
    }

    /**
     * Inset is 12 percent of the chat pane on the side away from the sender; before layout the
     * configured screen width is used, so a 1080 px pane gives 130 px.
     */
    private LinearLayout.LayoutParams bubbleParams(boolean fromUser) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.gravity = fromUser ? Gravity.END : Gravity.START;
        lp.topMargin = lp.bottomMargin = Ui.dp(this, 8);
        int width = chatPane.getWidth(); if (width == 0) width = Ui.dp(this, getResources().getConfiguration().screenWidthDp);
        int margin = Math.round(width * 0.12f); if (fromUser) lp.leftMargin = margin; else lp.rightMargin = margin;
        return lp;
    }

    /**
     * Builds one message as a column tagged with its id, which captureScroll and the restore task
     * use as the anchor. The bubble is added only if it ended up with content, and tool steps and
     * the failure chip sit around it.
     */
    private View bubble(ChatMessage message) {
        LinearLayout column = MeshTheme.column(this); column.setTag(message.id);
        if (message.state == ChatMessage.State.STREAMING && !message.tools.isEmpty())
            column.addView(skyCaption(ToolPresentation.liveLine(message.tools)), Ui.matchWrap(this, 0, 6));
        LinearLayout bubble = MeshTheme.column(this); int pad = Ui.dp(this, 14);
        bubble.setPadding(pad, Ui.dp(this, 14), pad, Ui.dp(this, 14));
        boolean user = message.role == ChatMessage.Role.USER;
        bubble.setBackground(MeshTheme.rounded(this, user ? MeshTheme.BUBBLE_USER : Color.WHITE, MeshTheme.BUBBLE_RADIUS, user));
        StringBuilder content = new StringBuilder(user ? "You: " : "Assistant: ");
        View thinking = user ? null : RunDetailViews.thinking(this, message.id, message.reasoning, expansion);
        if (thinking != null) bubble.addView(thinking, Ui.matchWrap(this, 0, 6));
        // A failed message with no text shows its error as the body; with text present, the error
        // is added underneath in error color instead.
        String text = message.state == ChatMessage.State.FAILED
                && (message.text == null || message.text.isEmpty()) ? message.errorText : message.text;
        if (text != null && !text.isEmpty()) {
            if (user) { TextView body = Ui.text(this, text, 16, R.color.on_bubble_user, false); body.setTextIsSelectable(true); bubble.addView(body); }
            else bubble.addView(MarkdownView.render(this, text));
            content.append(text);
        }
        else if (message.state == ChatMessage.State.STREAMING && message.tools.isEmpty())
            bubble.addView(Ui.text(this, "Working…", 15, R.color.text_muted, false));
        if (message.state == ChatMessage.State.CANCELLED)
            bubble.addView(Ui.text(this, "Stopped", 13, R.color.text_muted, false));
        if (message.state == ChatMessage.State.FAILED && message.errorText != null && message.text != null && !message.text.isEmpty())
            bubble.addView(Ui.text(this, message.errorText, 13, R.color.error, false));
        if (message.imageCount > 0) bubble.addView(Ui.text(this, getResources().getQuantityString(R.plurals.attachment_image_count, message.imageCount, message.imageCount), 13, R.color.text_muted, false));
        bubble.setContentDescription(content.toString());
        if (bubble.getChildCount() > 0) { LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); bp.gravity = user ? Gravity.END : Gravity.START;
            bp.topMargin = Ui.dp(this, message.tools.isEmpty() ? 0 : 2); column.addView(bubble, bp); }
        if (message.state == ChatMessage.State.STREAMING) addSteps(column, message);
        // Finished messages with tools get a summary caption, their steps and, when a tool failed,
        // a chip leading to the details.
        if (message.state != ChatMessage.State.STREAMING && !message.tools.isEmpty()) {
            column.addView(skyCaption(ToolPresentation.finishedCaption(message.tools)), Ui.matchWrap(this, 2, 0));
            addSteps(column, message);
            String failed = ToolPresentation.failedLabel(message.tools);
            if (failed != null) { LinearLayout.LayoutParams chip = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                chip.topMargin = Ui.dp(this, 6); column.addView(failedChip(message.tools, failed), chip); }
        }
        return column;
    }

    private TextView skyCaption(String text) {
        TextView caption = Ui.text(this, text, 13, R.color.text_muted, false);
        caption.setTextColor(MeshTheme.skySecondary()); return caption;
    }

    private void addSteps(LinearLayout column, ChatMessage message) {
        View steps = RunDetailViews.steps(this, message.id, message.tools, expansion);
        if (steps != null) column.addView(steps, Ui.matchWrap(this, 0, 0));
    }

    /**
     * The chip's icon comes from the first failed tool, defaulting to terminal. Tapping lists each
     * failed tool's verb with its result or, if none, its subtitle.
     */
    private View failedChip(List<ToolActivity> tools, String label) {
        Icon icon = Icon.TERMINAL;
        for (ToolActivity activity : tools) if ("failed".equals(activity.state)) { icon = ToolPresentation.from(activity).icon; break; }
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackground(MeshTheme.rounded(this, MeshTheme.INK, 26, false));
        int pad = Ui.dp(this, 10); row.setPadding(pad, pad, pad, pad);
        int iconRes = icon == Icon.GLOBE ? R.drawable.ic_globe
                : icon == Icon.DOCUMENT ? R.drawable.ic_document : R.drawable.ic_terminal;
        ImageView status = new ImageView(this); status.setImageResource(iconRes);
        status.setImageTintList(ColorStateList.valueOf(MeshTheme.INK_ON));
        status.setContentDescription(null); LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(Ui.dp(this, 24), Ui.dp(this, 24));
        lp.rightMargin = Ui.dp(this, 12); row.addView(status, lp);
        row.addView(MeshTheme.text(this, label, 13, MeshTheme.INK_ON));
        row.setMinimumHeight(Ui.dp(this, MeshTheme.TOUCH_TARGET)); row.setFocusable(true);
        row.setContentDescription(label + ". Show details");
        row.setOnClickListener(v -> {
            StringBuilder details = new StringBuilder();
            for (ToolActivity activity : tools) if ("failed".equals(activity.state)) {
                if (details.length() > 0) details.append("\n\n");
                String summary = activity.result != null ? activity.result : ToolPresentation.from(activity).subtitle;
                details.append(ToolPresentation.verb(activity)).append('\n').append(detailsText(summary));
            }
            new AlertDialog.Builder(this).setTitle(label).setMessage(details.toString())
                    .setPositiveButton("Close", null).show();
        });
        return row;
    }

    /**
     * Shows the command in monospace, the detail only when it differs, and one button per choice,
     * with deny styled as secondary.
     */
    private View approvalCard(final ApprovalRequest request) {
        final LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_banner_warn); int pad = Ui.dp(this, 14); card.setPadding(pad, pad, pad, pad);
        TextView title = Ui.text(this, "Approval needed", 17, R.color.text, true); Ui.heading(title); card.addView(title);
        TextView body = Ui.text(this, request.command, 15, R.color.text, false); body.setTypeface(Typeface.MONOSPACE);
        body.setTextIsSelectable(true); card.addView(body, Ui.matchWrap(this, 6, 4));
        if (request.detail != null && !request.detail.equals(request.command)) card.addView(Ui.text(this, request.detail, 14, R.color.text_muted, false));
        for (final String choice : request.choices) {
            Button button = "deny".equals(choice) ? Ui.secondaryButton(this, label(choice))
                    : Ui.primaryButton(this, label(choice));
            button.setContentDescription(label(choice) + " this request");
            button.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View ignored) {
                // Every button on the card is disabled before responding so a second tap cannot
                // send another choice; the next render replaces the card.
                for (int i = 0; i < card.getChildCount(); i++) if (card.getChildAt(i) instanceof Button) card.getChildAt(i).setEnabled(false);
                if (gateway != null) gateway.controller.respond(choice);
            } });
            card.addView(button, Ui.matchWrap(this, 8, 0));
        }
        return card;
    }

    /**
     * Known choices get fixed labels; any other value has its first character uppercased, so
     * "later" becomes "Later", and an empty value stays empty.
     */
    private static String label(String value) {
        switch (value) { case "always": return "Always allow"; case "once": return "Allow once";
            case "deny": return "Deny"; case "session": return "Allow for session";
            default: return value.isEmpty() ? value : Character.toUpperCase(value.charAt(0)) + value.substring(1); }
    }

    /**
     * Restore order: bottom wins, then the message id with its offset, then raw y.
     */
    private static final class ScrollPosition { String messageId; int offset, y; boolean bottom; }

    private ScrollPosition captureScroll() {
        // While a restore is queued, its target is returned unchanged so a capture taken before it
        // runs does not record an intermediate position.
        if (queuedScroll != null) return queuedScroll;
        ScrollPosition position = currentScroll; position.messageId = null; position.offset = 0;
        position.y = scroll.getScrollY(); View content = scroll.getChildAt(0);
        // With no content the position counts as at the bottom; otherwise
        // AdaptiveWindowRules.followBottom decides with a 24 dp allowance.
        position.bottom = content == null || AdaptiveWindowRules.followBottom(content.getHeight(),
                scroll.getHeight(), position.y, Ui.dp(this, 24));
        for (LinearLayout group : new LinearLayout[]{ history, live }) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i); if (!(child.getTag() instanceof String)) continue;
                // The anchor is the first tagged row whose bottom is below the scroll top; a
                // container at 300, row 100..400 and y 450 give bottom 700 and offset 50.
                int bottom = group.getTop() + child.getBottom();
                if (bottom <= position.y) continue;
                position.messageId = (String) child.getTag();
                position.offset = position.y - group.getTop() - child.getTop();
                return position;
            }
        }
        return position;
    }

    private void restoreScroll(ScrollPosition position) {
        // The newest target replaces any earlier one and the task is reposted once, so only the
        // last request in a frame is applied.
        queuedScroll = position; scroll.removeCallbacks(restoreScrollTask);
        scroll.post(restoreScrollTask);
    }

    /** A failed run replaces the uncertain-start decision with its own Send again / Dismiss actions. */
    private static boolean pendingDecision(RunSnapshot.View state) {
        // Blocks input and Send while the start is uncertain, unless the run has already failed.
        return state != null && state.startUncertain && state.phase != RunSnapshot.Phase.FAILED; }

    /**
     * Sending needs a bound gateway and no pending start decision.
     */
    static boolean sendEnabled(boolean gatewayConnected, boolean pendingStart) {
        return gatewayConnected && !pendingStart; }

    /**
     * Only selects the action; the caller runs it.
     */
    static Runnable tabletRecoveryAction(boolean opensSetup, Runnable openSetup, Runnable retry) {
        return opensSetup ? openSetup : retry;
    }

    /**
     * The three main-thread operations the activity uses: post, delayed post and clearing all
     * pending work.
     */
    abstract static class UiPoster {
        abstract void post(Runnable action);
        abstract void postDelayed(Runnable action, long delayMs);
        abstract void clear();
    }
}
