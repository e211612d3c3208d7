/*
 * Builds the accounts screen in code: a back button, a title, a search pill, a state line, and a
 * scroll area holding the account rows above a machines card. load runs on the app executor,
 * fetches the gateway, starts the machines load on the UI thread, then fetches connectors and
 * posts them back for render. render draws both lists filtered by the current search text. The
 * machines go through MachinesLoader, whose publish callback stores the presentation and redraws
 * only the machines card. The destroyed flag guards every callback posted back to the UI thread.
 */
package net.dorranex.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.dorranex.android.DorraNexApp;
import net.dorranex.android.R;
import net.dorranex.android.core.Json;
import net.dorranex.android.ui.mesh.GlassCard;
import net.dorranex.android.ui.mesh.GlassCircle;
import net.dorranex.android.ui.mesh.MenuRow;
import net.dorranex.android.ui.mesh.MeshTheme;
import net.dorranex.android.ui.mesh.PillFrosted;
import net.dorranex.android.ui.mesh.PrimaryBlack;
import net.dorranex.android.ui.mesh.SearchPill;

/** The assistant's connected accounts and its machines, with search. */
public final class AccountsActivity extends Activity {

    /**
     * The application, which supplies the executor and the active gateway.
     */
    private DorraNexApp app;
    private SearchPill search;
    private LinearLayout rows, machinesBox;
    private TextView stateText;
    private MachinesLoader machinesLoader;
    /** Hidden until a hosts result arrives. */
    private MachinesPresentation machines = MachinesPresentation.hidden();
    /** Null until the connectors load succeeds. */
    private List<Map<String, Object>> accounts;
    /**
     * Set by each machines load and reused by its Retry button.
     */
    private DorraNexApp.Gateway machinesGateway;
    /** Bumped before every machines load, so only the latest result is published. */
    private int machinesGeneration;
    /**
     * Set in onDestroy and read by every posted callback.
     */
    private boolean destroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The loader is built before load() runs, because loadMachines needs it.
        super.onCreate(savedInstanceState);
        app = (DorraNexApp) getApplication();
        // The loader is given the executor, a poster to the UI thread, a liveness check and a
        // reader of the current generation; its publish callback stores the presentation and
        // redraws the machines card alone.
        machinesLoader = new MachinesLoader(
                app.executor(),
                r -> runOnUiThread(r),
                () -> !destroyed,
                () -> machinesGeneration,
                p -> {
                    machines = p;
                    renderMachines();
                });
        LinearLayout root = MeshTheme.column(this);
        root.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), 0);

        Button back = new GlassCircle(this, "\u2039");
        back.setContentDescription(getString(R.string.cd_back));
        back.setOnClickListener(v -> finish());
        root.addView(back, new LinearLayout.LayoutParams(
                Ui.dp(this, 48), Ui.dp(this, 48)));
        root.addView(MeshTheme.text(this, "Accounts", 34, MeshTheme.skyText()),
                MeshTheme.space(this, 12, 16));

        search = new SearchPill(this, "Search");
        // Every keystroke refilters the accounts and the machines with the same query.
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int i, int b, int c) {
                render();
            }

            @Override
            public void afterTextChanged(Editable s) { }

            @Override
            public void beforeTextChanged(CharSequence s, int i, int c, int a) { }
        });
        root.addView(search, MeshTheme.space(this, 12, 8));

        stateText = MeshTheme.text(this, "", 15, MeshTheme.skyText());
        root.addView(stateText, MeshTheme.space(this, 4, 4));

        ScrollView scroll = new ScrollView(this);
        LinearLayout content = MeshTheme.column(this);
        rows = MeshTheme.column(this);
        machinesBox = MeshTheme.column(this);
        content.addView(rows);
        content.addView(machinesBox);
        scroll.addView(content);
        // Width -1 is MATCH_PARENT; zero height with weight 1 lets the scroll area take the height
        // left under the header views.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        MeshTheme.install(this, root);
        Ui.applyInsets(root);
        load();
    }

    /** Loads the accounts and, once the gateway is known, the machines; Retry calls it again. */
    private void load() {
        // Clearing the rows also removes a Retry pill left by an earlier failure.
        stateText.setText("Loading accounts…");
        rows.removeAllViews();
        app.executor().execute(() -> {
            try {
                // Runs on the executor thread, not the UI thread.
                DorraNexApp.Gateway g = app.gateway();
                if (g == null) {
                    runOnUiThread(() -> {
                        if (!destroyed) stateText.setText("Connect your assistant first.");
                    });
                    return;
                }
                // The machines load starts before the connectors call, so machines can appear even
                // if that call fails.
                runOnUiThread(() -> loadMachines(g));
                // Blocks this executor thread until the gateway answers or throws.
                List<Map<String, Object>> fetched = g.client.connectors();
                runOnUiThread(() -> {
                    // The activity may be gone by the time the result is posted.
                    if (destroyed) return;
                    accounts = fetched;
                    render();
                });
            } catch (Exception failure) {
                runOnUiThread(() -> {
                    if (destroyed) return;
                    stateText.setText(
                            MainActivity.problemText(this, failure, R.string.accounts_load_failed));
                    PillFrosted retry = new PillFrosted(this, "Retry");
                    retry.setOnClickListener(v -> load());
                    rows.addView(retry, MeshTheme.space(this, 4, 0));
                });
            }
        });
    }

    private void render() {
        // The machines are redrawn on every keystroke, even before the accounts arrive.
        renderMachines();
        // Until the accounts load, the rows and the state text are left as they are.
        if (accounts == null) return;
        rows.removeAllViews();
        if (accounts.isEmpty()) {
            stateText.setText(R.string.accounts_ask_empty);
            PrimaryBlack ask = new PrimaryBlack(this, getString(R.string.accounts_ask_action));
            ask.setOnClickListener(v -> startActivity(new Intent(this, ChatActivity.class)
                    .putExtra("draft_text", "Help me connect one of my accounts to you.")));
            rows.addView(ask, MeshTheme.space(this, 8, 0));
            return;
        }
        // "  Mail " becomes "mail", which matches an account named "Mail" or one whose state
        // contains "mail".
        String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
        for (Map<String, Object> account : accounts) {
            String name = Json.str(account, "name");
            // Accounts without a name are skipped.
            if (name == null) continue;
            String state = Json.str(account, "state");
            // Case-insensitive substring match on name and state; an empty query keeps every row.
            if (!(name + " " + (state == null ? "" : state)).toLowerCase(Locale.ROOT).contains(query)) {
                continue;
            }
            GlassCard card = new GlassCard(this);
            card.addView(MeshTheme.text(this, name, 17, MeshTheme.INK));
            if (state != null) {
                card.addView(MeshTheme.text(this, state, 13, MeshTheme.SECONDARY),
                        MeshTheme.space(this, 4, 0));
            }
            rows.addView(card, MeshTheme.space(this, 12, 4));
        }
        // "No accounts match." also shows when the only accounts have no name.
        stateText.setText(rows.getChildCount() == 0 ? "No accounts match." : "");
    }

    private void loadMachines(DorraNexApp.Gateway gateway) {
        // A Retry tapped after destruction does nothing.
        if (destroyed) return;
        // This gateway is kept so Retry reloads against the same one.
        machinesGateway = gateway;
        // The counter is raised before the call, so the new load carries the value the generation
        // reader reports until another load starts.
        machinesLoader.load(++machinesGeneration, gateway.client::hosts);
    }

    private void renderMachines() {
        // render() can be reached from the search watcher before onCreate
        // has created the machines container.
        if (machinesBox == null) return;
        machinesBox.removeAllViews();
        // The machines are filtered by the same search text as the accounts.
        MachinesPresentation visible = machines.filtered(search.getText().toString());
        // A hidden presentation leaves the box empty.
        if (!visible.visible) return;
        GlassCard card = new GlassCard(this);
        card.addView(MeshTheme.text(this, "Machines", 22, MeshTheme.INK),
                MeshTheme.space(this, 0, 4));
        if (visible.message != null) {
            card.addView(MeshTheme.text(this, visible.message, 15, MeshTheme.INK),
                    MeshTheme.space(this, 0, 8));
        }
        for (MachinesPresentation.Row row : visible.rows) {
            // Tapping a machine opens a dialog with its details, formatted for the device's
            // default locale.
            card.addView(new MenuRow(this, "", row.host.name, () ->
                    new AlertDialog.Builder(this)
                            .setTitle(row.host.name)
                            .setMessage(row.details(Locale.getDefault()))
                            .setPositiveButton("Close", null)
                            .show()));
            card.addView(MeshTheme.text(this, row.roleLabel + " · " + row.status, 13,
                    MeshTheme.SECONDARY));
        }
        if (visible.action == MachinesPresentation.Action.RETRY) {
            PillFrosted retry = new PillFrosted(this, "Retry");
            // Reloads against the gateway remembered by the last machines load.
            retry.setOnClickListener(v -> loadMachines(machinesGateway));
            card.addView(retry, MeshTheme.space(this, 4, 0));
        }
        machinesBox.addView(card, MeshTheme.space(this, 16, 0));
    }

    /** The posted callbacks and the loader's liveness check read this flag. */
    @Override protected void onDestroy() { destroyed = true; super.onDestroy(); }
}
