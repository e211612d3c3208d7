/*
 * Shows the gateway's projects as a searchable, paged list. On wide windows it adds a second pane
 * that previews the selected conversation. Each load runs on the app executor and posts back
 * through post(), which drops the result once the activity is destroyed or reload has bumped
 * token, so only the latest reload's work reaches the views. reload checks the gateway and run
 * state. loadPage then fetches rows into sessions, and applyFilter copies the search matches into
 * shown for SessionAdapter. When the gateway reports offline, the last saved list is shown
 * instead. List and detail scroll positions survive recreation through the saved-state bundle.
 */
package net.dorranex.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.dorranex.android.DorraNexApp;
import net.dorranex.android.R;
import net.dorranex.android.core.AdaptiveWindowRules;
import net.dorranex.android.core.ChatHygiene;
import net.dorranex.android.core.ChatMessage;
import net.dorranex.android.core.ChatSession;
import net.dorranex.android.core.ConnectionTestCopy;
import net.dorranex.android.core.GatewayClient;
import net.dorranex.android.core.OfflineSessions;
import net.dorranex.android.core.RunSnapshot;
import net.dorranex.android.core.SessionCache;
import net.dorranex.android.core.SessionPage;
import net.dorranex.android.core.SessionSearch;
import net.dorranex.android.core.SessionsCopy;
import net.dorranex.android.store.SessionStores;
import net.dorranex.android.ui.mesh.GlassCard;
import net.dorranex.android.ui.mesh.GlassCircle;
import net.dorranex.android.ui.mesh.MeshTheme;
import net.dorranex.android.ui.mesh.PillFrosted;
import net.dorranex.android.ui.mesh.PrimaryBlack;
import net.dorranex.android.ui.mesh.SearchPill;

/**
 * The sessions list = your projects: a display title, glass cards for each
 * project, a search pill and a “New project” action, on the shared mesh scaffold.
 */
public final class SessionsActivity extends Activity {
	static final String EXTRA_SESSION_ID = "session_id";
	static final String EXTRA_SESSION_TITLE = "session_title";
	/**
	 * Number of rows requested from listSessions per page.
	 */
	private static final int PAGE = 30;

	private DorraNexApp app;
	private final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * Every loaded row except automation sources, in server order. The search filter and the
	 * two-pane default selection read from this list.
	 */
	private final List<ChatSession> sessions = new ArrayList<>();
	/**
	 * The subset of sessions matching the current search text. The adapter, item clicks and long
	 * clicks all index into this list, never into sessions.
	 */
	private final List<ChatSession> shown = new ArrayList<>();
	private BaseAdapter adapter;
	private SearchPill search;
	private TextView pageTitle;
	private TextView status;
	private TextView noMatch;
	private Button loadMore;
	private Button newChat;
	private Button emptyAction;
	private TextView emptyTitle;
	private TextView emptyBody;
	private View emptyBox;
	private ListView list;
	private View errorBanner;
	private View offlineBanner;
	private View resumeBanner;
	private boolean offline;
	private String resumeSessionId;
	/**
	 * Raw server offset for the next page. It counts rows before the automation filter, so it can
	 * exceed sessions.size().
	 */
	private int offset;
	// Bumped on every reload so a stale request's results are discarded.
	private int token;
	/**
	 * True only while the last page said more exist and returned at least one row. It controls the
	 * Load more footer and the no-match hint.
	 */
	private boolean hasMore;
	/**
	 * Guards loadPage so that only one page request is in flight at a time.
	 */
	private boolean loading;
	/**
	 * Set in onDestroy. post() checks it so that late worker results never touch views after
	 * teardown.
	 */
	private boolean destroyed;
	private int savedListPosition;
	private int savedListTop;
	/**
	 * While true, loadPage keeps fetching until savedListPosition is loaded and then scrolls
	 * there. captureListScroll ignores the live list meanwhile, so a partly loaded list cannot
	 * overwrite the position being restored.
	 */
	private boolean restoreList;

	// Wide screens show the list and the selected project together. Phones open
	// ChatActivity instead.
	private LinearLayout panes;
	private LinearLayout listPane;
	private LinearLayout tabletDetail;
	private ChatSession selectedSession;
	private boolean twoPane;
	/**
	 * Starts at -1, so the first layout pass is handled as a width change.
	 */
	private int availableWidthDp = -1;
	private ScrollView detailScroll;
	/**
	 * False until the messages for renderedSessionId have been added to detailScroll. Capturing or
	 * restoring scroll before that would read an empty column.
	 */
	private boolean detailContentLoaded;
	private String renderedSessionId;
	/**
	 * Saved detail scroll state: a raw scroll Y, plus the id tag of the first message visible at
	 * that Y and how far into that message the Y falls. The message anchor survives reflow when
	 * the pane width changes.
	 */
	private int detailY;
	private String detailMessage;
	private int detailOffset;

	/** Receives the connection outcome for the list header. */
	interface ListStatusView {
		void bind(boolean newChatEnabled, String status, int statusColorId, String error);
	}

	/**
	 * Applies a bindListStatus result to the header. The error banner is touched only when an
	 * error is given, so a success does not clear an unrelated earlier error.
	 */
	private final ListStatusView listStatusView = (enabled, text, colorRes, error) -> {
		newChat.setEnabled(enabled);
		status.setText(text);
		Ui.tint(status, colorRes);
		if (error != null) setError(error);
	};

	/** Receives the empty-state recovery action. */
	interface RecoveryActionView {
		void bind(boolean enabled, String text, Runnable action);
	}

	/** Binds the empty-state action to setup or retry, as the state requires. */
	static SessionsCopy.SidebarState bindEmptyRecoveryAction(Exception error, String emptyBody,
															 RecoveryActionView action,
															 Runnable openSetup,
															 Runnable retry) {
		SessionsCopy.SidebarState recovery = SessionsCopy.emptyState(error, emptyBody);
		action.bind(recovery.clickEnabled,
				recovery.opensSetup ? "Set up assistant" : "Retry",
				recovery.opensSetup ? openSetup : retry);
		return recovery;
	}

	/**
	 * A gateway call run off the main thread. A non-null result is a session id to open; null
	 * means the list should reload.
	 */
	private interface SessionOperation { String perform() throws Exception; }

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		app = (DorraNexApp) getApplication();
		// On recreation, rebuild only a placeholder selection from the saved id and title. The
		// full row arrives with the next load. restoreList asks that load to scroll back to the
		// saved row.
		if (state != null) {
			String openId = state.getString("selected_session");
			if (openId != null) selectedSession = new ChatSession(openId,
					state.getString("selected_title"), null, null, 0, null, null, false, false);
			savedListPosition = state.getInt("list_position");
			savedListTop = state.getInt("list_top");
			restoreList = true;
			detailY = state.getInt("detail_y");
			detailMessage = state.getString("detail_message");
			detailOffset = state.getInt("detail_offset");
		}

		// Page header: a round glass back-circle, then the display title over a
		// status line.
		LinearLayout content = new LinearLayout(this);
		listPane = content;
		content.setOrientation(LinearLayout.VERTICAL);
		int pad = Ui.dp(this, 16);
		content.setPadding(pad, pad, pad, 0);

		LinearLayout header = new LinearLayout(this);
		header.setOrientation(LinearLayout.HORIZONTAL);
		header.setGravity(Gravity.CENTER_VERTICAL);
		GlassCircle back = new GlassCircle(this, "\u2039");
		back.setContentDescription(getString(R.string.cd_back));
		back.setOnClickListener(v -> finish());
		header.addView(back, new LinearLayout.LayoutParams(Ui.dp(this, MeshTheme.TOUCH_TARGET), Ui.dp(this, MeshTheme.TOUCH_TARGET)));

		LinearLayout titleBlock = new LinearLayout(this);
		titleBlock.setOrientation(LinearLayout.VERTICAL);
		TextView title = MeshTheme.text(this, "Projects", 34, MeshTheme.skyText());
		pageTitle = title;
		title.setSingleLine(true);
		Ui.heading(title);
		titleBlock.addView(title);
		status = Ui.text(this, "Not connected", 13, R.color.text_muted, false);
		status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
		titleBlock.addView(status);
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
		titleParams.leftMargin = Ui.dp(this, 12);
		header.addView(titleBlock, titleParams);
		Button settings = Ui.iconButton(this, R.drawable.ic_settings,
				getString(R.string.cd_settings));
		settings.setContentDescription(getString(R.string.cd_settings));
		settings.setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
		header.addView(settings);
		content.addView(header, Ui.matchWrap(this, 0, 12));

		LinearLayout utilities = new LinearLayout(this);
		Button jobs = Ui.iconButton(this, R.drawable.ic_schedule, "Scheduled jobs");
		jobs.setOnClickListener(v -> startActivity(new Intent(this, JobsActivity.class)));
		utilities.addView(jobs, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		Button skills = Ui.iconButton(this, R.drawable.ic_skills, "Skills");
		skills.setOnClickListener(v -> startActivity(new Intent(this, SkillsActivity.class)));
		utilities.addView(skills, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		content.addView(utilities, Ui.matchWrap(this, 0, 8));

		// Frosted floating search pill.
		search = new SearchPill(this, "Search chats");
		search.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
			@Override public void onTextChanged(CharSequence s, int a, int b, int c) { applyFilter(); }
			@Override public void afterTextChanged(Editable s) {}
		});
		content.addView(search, Ui.matchWrap(this, 0, 8));

		errorBanner = Ui.banner(this, R.drawable.bg_banner_error, "", R.color.text);
		errorBanner.setVisibility(View.GONE);
		content.addView(errorBanner, Ui.matchWrap(this, 0, 8));

		offlineBanner = Ui.banner(this, R.drawable.bg_banner_warn, "", R.color.text);
		offlineBanner.setVisibility(View.GONE);
		content.addView(offlineBanner, Ui.matchWrap(this, 0, 8));

		// Shown while the last run is still active; tapping reopens that chat.
		resumeBanner = Ui.banner(this, R.drawable.bg_card,
				"Your assistant is still working. Tap to return.", R.color.text);
		resumeBanner.setClickable(true);
		resumeBanner.setContentDescription("Resume the active run");
		resumeBanner.setOnClickListener(v -> {
			if (resumeSessionId != null) openChat(resumeSessionId);
		});
		resumeBanner.setVisibility(View.GONE);
		content.addView(resumeBanner, Ui.matchWrap(this, 0, 8));

		newChat = new PrimaryBlack(this, "New project");
		newChat.setContentDescription(getString(R.string.cd_new_chat));
		newChat.setOnClickListener(v -> createSession());
		content.addView(newChat, Ui.matchWrap(this, 0, 8));

		// Empty state, shown in place of the list.
		emptyBox = new LinearLayout(this);
		LinearLayout empty = (LinearLayout) emptyBox;
		empty.setOrientation(LinearLayout.VERTICAL);
		empty.setGravity(Gravity.CENTER);
		int p = Ui.dp(this, 24);
		empty.setPadding(p, p, p, p);
		emptyTitle = Ui.text(this, "", 20, R.color.text, true);
		emptyTitle.setGravity(Gravity.CENTER);
		emptyBody = Ui.text(this, "", 15, R.color.text_muted, false);
		emptyBody.setGravity(Gravity.CENTER);
		emptyAction = new PillFrosted(this, "Connect your assistant");
		// Gives the empty-state button its initial text and handler before any load result exists.
		setEmptyRecoveryAction(null);
		empty.addView(emptyTitle);
		empty.addView(emptyBody, Ui.matchWrap(this, 8, 16));
		empty.addView(emptyAction);
		content.addView(emptyBox, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		list = new ListView(this);
		list.setDivider(null);
		list.setVerticalScrollBarEnabled(false);

		loadMore = Ui.secondaryButton(this, getString(R.string.load_more));
		loadMore.setOnClickListener(v -> loadPage(false));
		LinearLayout footer = new LinearLayout(this);
		footer.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 16));
		footer.addView(loadMore, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The footer is added as non-selectable, but it still occupies a position after the data
		// rows. The click handlers below bound-check against shown.size() for that reason.
		list.addFooterView(footer, null, false);

		adapter = new SessionAdapter();
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> p, View v, int position, long id) {
				if (position < 0 || position >= shown.size()) return; // footer row
				// On phones a tap opens the chat screen. In two-pane mode it only swaps the
				// right-hand preview.
				if (!twoPane) openChat(shown.get(position).id);
				else showTabletDetail(shown.get(position));
			}
		});
		list.setOnItemLongClickListener((parent, v, position, id) -> {
			if (position >= 0 && position < shown.size()) sessionActions(shown.get(position));
			// Returns true even for the footer, so a long press there never falls through to a
			// normal click.
			return true;
		});

		noMatch = Ui.text(this, "", 15, R.color.text_muted, false);
		noMatch.setVisibility(View.GONE);
		content.addView(noMatch, Ui.matchWrap(this, 4, 4));

		content.addView(list, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		FrameLayout shell = new FrameLayout(this);
		panes = new LinearLayout(this);
		panes.setOrientation(LinearLayout.HORIZONTAL);
		panes.addView(content, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		tabletDetail = new LinearLayout(this);
		tabletDetail.setOrientation(LinearLayout.VERTICAL);
		tabletDetail.setPadding(Ui.dp(this, 24), Ui.dp(this, 28), Ui.dp(this, 20), 0);
		tabletDetail.setBackground(MeshTheme.rounded(this, MeshTheme.GLASS_CARD, MeshTheme.CARD_RADIUS, true));
		tabletDetail.addView(Ui.text(this, "Choose a conversation", 22, R.color.text, true));
		tabletDetail.setVisibility(View.GONE);
		panes.addView(tabletDetail, new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.MATCH_PARENT, 1));
		shell.addView(panes, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
				Gravity.TOP | Gravity.CENTER_HORIZONTAL));
		// Mesh background behind the list.
		MeshTheme.install(this, shell);
		Ui.applyInsets(shell);
		// Runs on every layout pass but acts only when the usable width, capped at 960 dp,
		// changes. The detail scroll is captured before twoPane flips, because capture is skipped
		// once twoPane is false. Entering two-pane with no preview built yet shows the restored
		// selection, or else the first loaded project.
		shell.addOnLayoutChangeListener((view, l, t, r, b, ol, ot, or, ob) -> {
			int contentMax = 960;
			int width = AdaptiveWindowRules.widthDp(r - l,
					shell.getPaddingLeft(), shell.getPaddingRight(),
					getResources().getDisplayMetrics().density);
			width = Math.min(contentMax, width);
			if (width == availableWidthDp) return;
			captureDetailScroll();
			availableWidthDp = width;
			twoPane = AdaptiveWindowRules.twoPane(width);
			FrameLayout.LayoutParams paneParams = new FrameLayout.LayoutParams(
					Ui.dp(this, width), ViewGroup.LayoutParams.MATCH_PARENT,
					Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			panes.setLayoutParams(paneParams);
			listPane.setLayoutParams(new LinearLayout.LayoutParams(
					twoPane ? Ui.dp(this, AdaptiveWindowRules.sidebarWidthDp(width))
							: ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			tabletDetail.setVisibility(twoPane ? View.VISIBLE : View.GONE);
			pageTitle.setTextSize(twoPane ? 24 : 34);
			if (twoPane && detailScroll == null) {
				if (selectedSession != null) showTabletDetail(selectedSession);
				else if (!sessions.isEmpty()) showTabletDetail(sessions.get(0));
			}
			restoreDetailScroll();
		});
		// Starts with the empty box hidden and the list visible. A blank title means "no empty
		// state".
		showEmpty("", "", false);
	}

	/**
	 * Reloads every time the screen becomes visible, so returning from a chat, settings or setup
	 * shows fresh data.
	 */
	@Override protected void onStart() {
		super.onStart();
		reload();
	}

	@Override protected void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		// Refreshes the saved positions from the live views first. When a list restore is still
		// pending, captureListScroll leaves the earlier saved position in place.
		captureListScroll();
		captureDetailScroll();
		if (selectedSession != null) {
			out.putString("selected_session", selectedSession.id);
			out.putString("selected_title", SessionsCopy.projectTitle(selectedSession));
		}
		out.putInt("list_position", savedListPosition);
		out.putInt("list_top", savedListTop);
		out.putInt("detail_y", detailY);
		out.putString("detail_message", detailMessage);
		out.putInt("detail_offset", detailOffset);
	}

	/**
	 * Skipped while a restore is pending or the list is empty, because the visible position would
	 * then be meaningless.
	 */
	private void captureListScroll() {
		if (list == null || sessions.isEmpty() || restoreList) return;
		savedListPosition = list.getFirstVisiblePosition();
		View first = list.getChildAt(0);
		savedListTop = first == null ? 0 : first.getTop();
	}

	private void captureDetailScroll() {
		// Captures only when the rendered content matches the current selection and the pane has
		// been laid out in two-pane mode. Otherwise the previously saved values stand.
		if (detailScroll == null || !detailContentLoaded || detailScroll.getHeight() == 0 || !twoPane
				|| selectedSession == null || !selectedSession.id.equals(renderedSessionId)) return;
		detailY = detailScroll.getScrollY();
		LinearLayout column = (LinearLayout) detailScroll.getChildAt(0);
		detailMessage = null;
		for (int i = 0; i < column.getChildCount(); i++) {
			View child = column.getChildAt(i);
			// Finds the first child tagged with a String whose bottom lies below the scroll Y.
			// showTabletDetail sets that tag to the message id on each rendered body. For example,
			// detailY 900 and a message spanning 850 to 1200 give detailOffset 50.
			if (!(child.getTag() instanceof String) || child.getBottom() <= detailY) continue;
			detailMessage = (String) child.getTag();
			detailOffset = detailY - child.getTop();
			break;
		}
	}

	private void restoreDetailScroll() {
		final ScrollView scroll = detailScroll;
		if (scroll == null || !detailContentLoaded || !twoPane) return;
		// Deferred with post so the column has been measured. The check discards the task if the
		// activity is gone or a newer preview has replaced this ScrollView.
		scroll.post(() -> {
			if (destroyed || detailScroll != scroll) return;
			View column = scroll.getChildAt(0);
			int y = detailY;
			if (detailMessage != null) {
				View message = column.findViewWithTag(detailMessage);
				// Prefers the message anchor, for example that message's new top plus 50. The raw
				// detailY is used when no anchor was saved or that message is no longer rendered.
				// The result is passed through AdaptiveWindowRules.scrollY together with the
				// content and viewport heights.
				if (message != null) y = message.getTop() + detailOffset;
			}
			scroll.scrollTo(0, AdaptiveWindowRules.scrollY(y, column.getHeight(),
					scroll.getHeight()));
		});
	}

	@Override protected void onDestroy() {
		// Bumping token and clearing the handler queue stops any already queued or later worker
		// result from running against the dead activity.
		destroyed = true;
		token++;
		main.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private void showEmpty(String title, String body, boolean showAction) {
		// An empty title means "show the list". The action button's visibility is controlled
		// separately by showAction.
		boolean any = !title.isEmpty();
		emptyBox.setVisibility(any ? View.VISIBLE : View.GONE);
		list.setVisibility(any ? View.GONE : View.VISIBLE);
		emptyTitle.setText(title);
		emptyBody.setText(body);
		emptyAction.setVisibility(showAction ? View.VISIBLE : View.GONE);
	}

	/**
	 * Binds the real button. Setup starts SetupActivity, and retry calls reload. A null cause
	 * gives the no-error state.
	 */
	private SessionsCopy.SidebarState setEmptyRecoveryAction(Exception cause) {
		return bindEmptyRecoveryAction(cause, getString(R.string.no_gateway_body),
				(enabled, text, action) -> {
					emptyAction.setEnabled(enabled);
					emptyAction.setText(text);
					emptyAction.setOnClickListener(v -> action.run());
				}, () -> startActivity(new Intent(this, SetupActivity.class)), this::reload);
	}

	static void bindListStatus(String name, boolean plainHTTP, GatewayClient.Status status,
							   ListStatusView view) {
		// New chat is enabled from status.authorized, while the colour and the error depend on
		// ConnectionTestCopy.accepted. An error string is passed only when the status is not
		// accepted.
		boolean connected = ConnectionTestCopy.accepted(status);
		view.bind(status.authorized, ConnectionTestCopy.listStatus(name, plainHTTP, status),
				connected ? R.color.ok : R.color.error,
				connected ? null : ConnectionTestCopy.listError(status));
	}

	/**
	 * A null message hides the banner; any other message replaces its text and shows it.
	 */
	private void setError(String message) {
		if (message == null) {
			errorBanner.setVisibility(View.GONE);
			return;
		}
		Ui.setBannerMessage(errorBanner, message);
		errorBanner.setVisibility(View.VISIBLE);
	}

	/** Loads both gateway-backed banners and projects for the current profile. */
	private void reload() {
		// Saves the scroll positions before the list is cleared. restoreList then makes the
		// upcoming pages scroll back to them.
		captureListScroll();
		captureDetailScroll();
		restoreList = true;
		// Invalidates every in-flight request from the previous reload. Resetting loading stops a
		// stale page load from blocking the new first page.
		token++;
		sessions.clear();
		offset = 0;
		hasMore = false;
		loading = false;
		setOffline(0);
		applyFilter();
		setError(null);
		resumeBanner.setVisibility(View.GONE);
		Ui.tint(status, R.color.text_muted);
		status.setText("Connecting\u2026");
		// Rebuilds the preview right away, so it also reflects the new token.
		if (selectedSession != null && twoPane) showTabletDetail(selectedSession);
		final int t = token;
		app.executor().execute(new Runnable() {
			@Override public void run() {
				final DorraNexApp.Gateway gateway;
				try {
					gateway = app.gateway();
				} catch (Exception error) {
					// app.gateway() throwing means startup failed. The header and empty state get
					// text derived from the exception, and the recovery action follows that error.
					String statusText = SessionsCopy.gatewayStartupStatus(error);
					String title = SessionsCopy.gatewayStartupTitle(error);
					post(t, new Runnable() {
						@Override public void run() {
							newChat.setEnabled(false);
							status.setText(statusText);
							Ui.tint(status, R.color.error);
							SessionsCopy.SidebarState recovery =
									setEmptyRecoveryAction(error);
							showEmpty(title, recovery.text, true);
						}
					});
					return;
				}
				// No configured gateway: New chat is disabled, and the empty state offers setup or
				// retry.
				if (gateway == null) {
					post(t, new Runnable() {
						@Override public void run() {
							newChat.setEnabled(false);
							status.setText(getString(R.string.home_no_assistant));
							SessionsCopy.SidebarState recovery = setEmptyRecoveryAction(null);
							showEmpty(getString(R.string.no_gateway_title), recovery.text, true);
						}
					});
					return;
				}
				// Connection status for the header, and whether the last run is still active.
				GatewayClient.Status checked = gateway.client.status();
				// The resume banner appears only if the profile's last session has a stored run
				// snapshot that is still active. Its id is kept for the banner's click handler.
				String lastProject = app.runs().lastSessionId(gateway.profile.id);
				RunSnapshot last = lastProject == null ? null
						: app.runs().forProfile(gateway.profile.id).load(lastProject);
				String active = last != null && last.isActive() ? lastProject : null;
				post(t, new Runnable() {
					@Override public void run() {
						bindListStatus(gateway.profile.name, gateway.url.plaintext, checked,
								listStatusView);
						resumeSessionId = active;
						resumeBanner.setVisibility(active == null ? View.GONE : View.VISIBLE);
					}
				});
				// An authorized status loads the first page on the main thread. An offline status
				// falls back to the saved list. Any other status stops here, leaving only the
				// header status and error from bindListStatus.
				if (checked.authorized) {
					post(t, () -> loadPage(true));
				} else if (OfflineSessions.isOffline(checked)) {
					// Offline: fall back to the saved list.
					showSaved(t, gateway.profile.id);
				}
			}
		});
	}

	/**
	 * Every worker-to-UI hop goes through here. The task runs only if the activity is alive and
	 * tokenValue still equals token, that is, no reload or destroy has happened since the work
	 * started.
	 */
	private void post(final int tokenValue, final Runnable task) {
		main.post(new Runnable() {
			@Override public void run() {
				if (!destroyed && tokenValue == token) task.run();
			}
		});
	}

	/**
	 * pageOffset and t are captured on the main thread before the worker starts, so a reload in
	 * between makes post() drop this page.
	 */
	private void loadPage(final boolean first) {
		if (loading) return;
		loading = true;
		final int t = token;
		final int pageOffset = offset;
		loadMore.setEnabled(false);
		app.executor().execute(new Runnable() {
			@Override public void run() {
				DorraNexApp.Gateway active = null;
				try {
					active = app.gateway();
					if (active == null) {
						post(t, () -> {
							loading = false;
							loadMore.setEnabled(true);
							setError(SessionsCopy.gatewayOperationError(null,
									"Could not load sessions."));
						});
						return;
					}
					// Rows come back unfiltered. The automation filter runs when they are merged
					// on the main thread.
					final SessionPage page = active.client.listSessions(null, PAGE, pageOffset);
					final String activeProfileId = active.profile.id;
					post(t, new Runnable() {
						@Override public void run() {
							loading = false;
							for (ChatSession s : page.sessions) {
								if (!SessionsCopy.isAutomationSource(s.source)) sessions.add(s);
							}
							// For example, a page at offset 0 returns 30 rows, 4 of them
							// automation. sessions grows by 26 and offset becomes 30, so the next
							// request does not refetch those 4 rows.
							offset = pageOffset + page.rawCount; // raw count, so filtered rows still advance the offset
							// Requiring rawCount > 0 stops an endless Load more loop when the
							// server claims more rows but returns none.
							hasMore = page.hasMore && page.rawCount > 0;
							loadMore.setEnabled(true);
							loadMore.setVisibility(hasMore ? View.VISIBLE : View.GONE);
							// A successful live load clears any offline banner from an earlier
							// fallback, and persists the merged list for later offline use.
							setOffline(0);
							applyFilter();
							saveList(activeProfileId);
							if (sessions.isEmpty()) showEmpty(getString(R.string.empty_sessions_title),
									getString(R.string.empty_sessions_body), false);
							else showEmpty("", "", false);
							// In two-pane mode the first project is previewed when nothing is
							// selected yet.
							if (twoPane && selectedSession == null && !sessions.isEmpty()) {
								showTabletDetail(sessions.get(0));
							}
							// Restore is finished once the saved row is loaded. For example, with
							// savedListPosition 45 and 26 rows loaded, another page is requested,
							// because loading was already reset above. When no pages remain, the
							// restore is abandoned.
							if (restoreList && sessions.size() > savedListPosition) {
								restoreList = false;
								list.post(() -> list.setSelectionFromTop(savedListPosition, savedListTop));
							} else if (restoreList && hasMore) loadPage(false);
							else if (!hasMore) restoreList = false;
						}
					});
					// Only the first page is prefetched for offline use. This runs on the worker
					// after the UI update has been queued.
					if (pageOffset == 0) {
						ArrayList<ChatSession> projects = new ArrayList<>();
						for (ChatSession s : page.sessions) {
							if (!SessionsCopy.isAutomationSource(s.source)) projects.add(s);
						}
						OfflineSessions.prefetch(active.client, SessionStores.cache(SessionsActivity.this),
								activeProfileId, projects, System.currentTimeMillis());
					}
				} catch (final Exception caught) {
					final DorraNexApp.Gateway failed = active;
					post(t, new Runnable() {
						@Override public void run() {
							loading = false;
							loadMore.setEnabled(true);
							// A failure counts as offline only with a known gateway and nothing
							// loaded yet. It then falls back to the saved list. Otherwise the
							// error banner shows, and any rows already loaded stay in place.
							if (OfflineSessions.isOffline(caught) && failed != null
									&& sessions.isEmpty()) {
								showSaved(t, failed.profile.id);
								return;
							}
							setError(SessionsCopy.gatewayOperationError(caught,
									"Could not load sessions."));
						}
					});
				}
			}
		});
	}

	/** Applies the search filter to what's loaded, and explains an empty match. */
	private void applyFilter() {
		// May run before search exists, because the TextWatcher is attached during onCreate. A
		// null search means an empty query.
		String query = search == null ? "" : search.getText().toString();
		shown.clear();
		shown.addAll(SessionSearch.filter(sessions, query));
		adapter.notifyDataSetChanged();
		// The hint appears only when the filter hides rows that exist, not when the list itself is
		// empty.
		boolean noResults = shown.isEmpty() && !sessions.isEmpty();
		noMatch.setVisibility(noResults ? View.VISIBLE : View.GONE);
		if (noResults) {
			// Searching stays within the loaded prefix; without this the emptiness
			// is indistinguishable from a genuinely short session list.
			noMatch.setText(hasMore
					? "No chats match. Load more to search older chats."
					: "No chats match.");
		}
	}

	private void setOffline(long savedAtMillis) {
		// A value of 0 means online and hides the banner. Any positive save time shows the offline
		// banner with text derived from that time and now.
		offline = savedAtMillis > 0;
		if (offline) Ui.setBannerMessage(offlineBanner,
				OfflineSessions.listBanner(savedAtMillis, System.currentTimeMillis()));
		offlineBanner.setVisibility(offline ? View.VISIBLE : View.GONE);
	}

	private void saveList(final String profileId) {
		// Copies the list on the main thread so the worker never iterates sessions while the UI
		// mutates it.
		final List<ChatSession> stored = new ArrayList<>(sessions);
		app.executor().execute(() -> SessionStores.cache(this).saveSessions(profileId,
				stored, System.currentTimeMillis()));
	}

	private void showSaved(final int t, final String profileId) {
		app.executor().execute(() -> {
			SessionCache.Snapshot<List<ChatSession>> saved =
					SessionStores.cache(this).loadSessions(profileId);
			// Nothing saved means nothing changes; the empty state and header status stay as they
			// are.
			if (saved == null) return;
			post(t, () -> {
				// If live rows arrived while the cache was being read, they win and the saved list
				// is dropped.
				if (!sessions.isEmpty()) return;
				for (ChatSession session : saved.value) {
					if (!SessionsCopy.isAutomationSource(session.source)) sessions.add(session);
				}
				hasMore = false;
				loadMore.setVisibility(View.GONE);
				// Math.max keeps offline true even when the stored save time is 0 or negative.
				setOffline(Math.max(1, saved.savedAtMillis));
				setError(null);
				applyFilter();
				if (sessions.isEmpty()) showEmpty(getString(R.string.empty_sessions_title),
						getString(R.string.empty_sessions_body), false);
				else showEmpty("", "", false);
				if (twoPane && selectedSession == null && !sessions.isEmpty()) {
					showTabletDetail(sessions.get(0));
				}
			});
		});
	}

	private void createSession() {
		// Disabled while the request runs so repeated taps do not create several sessions. Each
		// outcome that still passes post() enables it again.
		newChat.setEnabled(false);
		final int t = token;
		app.executor().execute(new Runnable() {
			@Override public void run() {
				try {
					DorraNexApp.Gateway active = app.gateway();
					if (active == null) {
						post(t, () -> {
							newChat.setEnabled(true);
							setError(SessionsCopy.gatewayOperationError(null,
									"Could not create a session."));
						});
						return;
					}
					final ChatSession created = active.client.createSession();
					post(t, new Runnable() {
						@Override public void run() {
							newChat.setEnabled(true);
							openChat(created.id);
						}
					});
				} catch (final Exception error) {
					post(t, new Runnable() {
						@Override public void run() {
							newChat.setEnabled(true);
							setError(SessionsCopy.gatewayOperationError(error,
									"Could not create a session."));
						}
					});
				}
			}
		});
	}

	private void openChat(String id) {
		// Selecting a different project resets the saved detail scroll. Ids not present in
		// sessions, such as a just-created or forked session, leave the selection unchanged.
		for (ChatSession s : sessions) {
			if (s.id.equals(id)) {
				if (selectedSession == null || !s.id.equals(selectedSession.id)) {
					detailY = 0;
					detailMessage = null;
				}
				selectedSession = s;
				break;
			}
		}
		Intent intent = new Intent(this, ChatActivity.class);
		intent.putExtra(EXTRA_SESSION_ID, id);
		// The title extra is added only when the id is among the loaded rows. Otherwise
		// ChatActivity gets the id alone.
		for (ChatSession s : sessions) if (s.id.equals(id)) {
			intent.putExtra(EXTRA_SESSION_TITLE, SessionsCopy.projectTitle(s));
			break;
		}
		startActivity(intent);
	}

	/** Shows the selected conversation on the right side of the two-pane list. */
	private void showTabletDetail(final ChatSession session) {
		// Switching projects resets the detail scroll. Re-showing the same project first captures
		// where the old view was scrolled, because its views are about to be discarded.
		if (renderedSessionId != null && !session.id.equals(renderedSessionId)) {
			detailY = 0;
			detailMessage = null;
		} else {
			captureDetailScroll();
		}
		selectedSession = session;
		renderedSessionId = session.id;
		detailContentLoaded = false;
		tabletDetail.removeAllViews();
		TextView title = Ui.text(this, SessionsCopy.projectTitle(session), 23, R.color.text, true);
		Ui.heading(title);
		tabletDetail.addView(title);
		final TextView hint = Ui.text(this, "Loading conversation\u2026", 14, R.color.text_muted, false);
		tabletDetail.addView(hint, Ui.matchWrap(this, 6, 12));
		Button open = Ui.primaryButton(this, "Open conversation");
		open.setOnClickListener(v -> openChat(session.id));
		tabletDetail.addView(open, Ui.matchWrap(this, 0, 10));
		final ScrollView scroll = new ScrollView(this);
		detailScroll = scroll;
		final LinearLayout column = new LinearLayout(this);
		column.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(column);
		tabletDetail.addView(scroll, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		// Each preview gets a fresh ScrollView. The workers check indexOfChild(scroll) so that the
		// results of a preview replaced by a later call are dropped, since changing the selection
		// does not change token.
		final int t = token;
		app.executor().execute(() -> {
			try {
				DorraNexApp.Gateway active = app.gateway();
				if (active == null) {
					post(t, () -> {
						if (tabletDetail.indexOfChild(scroll) < 0) return;
						hint.setText(SessionsCopy.gatewayOperationError(null,
								"Could not load this conversation."));
					});
					return;
				}
				// OfflineSessions.load returns messages together with offline details. When
				// result.offline() is true, the hint shows the offline banner text instead of the
				// message count.
				OfflineSessions.History result = OfflineSessions.load(active.client,
						SessionStores.cache(this), active.profile.id, session.id,
						System.currentTimeMillis());
				final List<ChatMessage> messages = result.messages;
				post(t, () -> {
					if (tabletDetail.indexOfChild(scroll) < 0) return;
					detailContentLoaded = true;
					hint.setText(result.offline() ? OfflineSessions.chatBanner(
							result.offlineRows, result.offlineSavedAtMillis,
							System.currentTimeMillis()) : SessionsCopy.messageCount(messages.size()));
					for (ChatMessage m : messages) {
						// Messages without text are skipped. Each remaining body is tagged with
						// its message id, which is the anchor that captureDetailScroll and
						// restoreDetailScroll look up.
						if (m.text == null || m.text.isEmpty()) continue;
						TextView role = Ui.text(this, SessionsCopy.roleLabel(m.role), 13, R.color.gold, true);
						column.addView(role, Ui.matchWrap(this, 8, 2));
						View body = MarkdownView.render(this, m.text);
						body.setTag(m.id);
						column.addView(body, Ui.matchWrap(this, 0, 12));
					}
					restoreDetailScroll();
				});
			} catch (Exception error) {
				post(t, () -> {
					if (tabletDetail.indexOfChild(scroll) < 0) return;
					hint.setText(SessionsCopy.gatewayOperationError(error,
							"Could not load this conversation."));
				});
			}
		});
	}

	/** Rename / fork / delete one project. */
	private void sessionActions(final ChatSession session) {
		// All three actions need the gateway, so they are refused while the list comes from the
		// offline cache.
		if (offline) {
			setError("Reconnect to rename, fork or delete chats.");
			return;
		}
		String[] items = {"Rename", "Fork", "Delete"};
		new AlertDialog.Builder(this)
				.setTitle(SessionsCopy.projectTitle(session))
				.setItems(items, (d, which) -> {
					// which is the index into items: 0 renames, 1 forks, and anything else deletes
					// after a confirmation. An empty or whitespace-only new name does nothing.
					if (which == 0) {
						final EditText input = new EditText(this);
						input.setSingleLine(true);
						input.setText(session.displayTitle());
						new AlertDialog.Builder(this)
								.setTitle("Rename chat")
								.setView(input)
								.setNegativeButton("Cancel", null)
								.setPositiveButton("Save", (dd, w) -> {
									final String name = input.getText().toString().trim();
									if (!name.isEmpty()) sessionAction(() -> {
										app.gateway().client.renameSession(session.id, name);
										return null;
									});
								}).show();
					} else if (which == 1) {
						// Returning the fork's id makes sessionAction open the new chat instead of
						// reloading.
						sessionAction(() -> app.gateway().client.forkSession(session.id).id);
					} else {
						new AlertDialog.Builder(this)
								.setTitle("Delete this chat?")
								.setMessage("The gateway will remove its transcript. This cannot be undone.")
								.setNegativeButton("Cancel", null)
								.setPositiveButton("Delete", (dd, w) -> sessionAction(() -> {
									DorraNexApp.Gateway active = app.gateway();
									active.client.deleteSession(session.id);
									// Deleting also drops the profile's cached copy of the session
									// from local storage.
									SessionStores.cache(this).forgetSession(active.profile.id, session.id);
									return null;
								})).show();
					}
				}).show();
	}

	private void sessionAction(final SessionOperation operation) {
		final int t = token;
		app.executor().execute(() -> {
			try {
				// Rename and delete return null and trigger a reload; a fork returns the id to
				// open. Failures show in the error banner.
				final String forked = operation.perform();
				post(t, () -> {
					if (forked != null) openChat(forked);
					else reload();
				});
			} catch (final Exception error) {
				post(t, () -> setError(SessionsCopy.actionFailed(error)));
			}
		});
	}

	/** Each project renders as a frosted glass card in the list. */
	private final class SessionAdapter extends BaseAdapter {
		@Override public int getCount() { return shown.size(); }
		@Override public Object getItem(int i) { return shown.get(i); }
		/**
		 * Ids are positions in shown, so they change whenever the filter or the list changes.
		 */
		@Override public long getItemId(int i) { return i; }

		@Override public View getView(int i, View convertView, ViewGroup parent) {
			View row = convertView;
			// Rows are built once and then recycled. The "t" and "s" tags let the recycled row
			// locate its title and preview views.
			if (row == null) {
				LinearLayout box = new GlassCard(SessionsActivity.this);
				TextView title = Ui.text(SessionsActivity.this, "", 17, R.color.text, true);
				title.setMaxLines(2);
				title.setEllipsize(TextUtils.TruncateAt.END);
				title.setTag("t");
				TextView preview = Ui.text(SessionsActivity.this, "", 13, R.color.text_muted, false);
				preview.setTag("s");
				box.addView(title);
				box.addView(preview);
				FrameLayout hold = new FrameLayout(SessionsActivity.this);
				int outer = Ui.dp(SessionsActivity.this, 5);
				hold.setPadding(0, outer, 0, outer);
				hold.addView(box);
				row = hold;
			}
			TextView title = row.findViewWithTag("t");
			TextView preview = row.findViewWithTag("s");
			ChatSession info = shown.get(i);
			String heading = SessionsCopy.projectTitle(info);
			title.setText((info.pinned ? "Pinned - " : "") + heading);
			String snippet = SessionsCopy.projectPreview(info);
			// The preview falls back to "Open conversation" when empty. A relative time line is
			// added only when lastActiveMillis is positive. The same text feeds the row's content
			// description.
			String body = snippet == null ? "" : ChatHygiene.assistantText(snippet);
			String when = info.lastActiveMillis > 0
					? SessionsCopy.projectTime(info.lastActiveMillis, System.currentTimeMillis()) : null;
			String line = (body.isEmpty() ? "Open conversation" : body)
					+ (when == null ? "" : "\n" + when);
			preview.setText(line);
			row.setContentDescription(heading + ". " + line);
			return row;
		}
	}
}
