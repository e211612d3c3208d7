/*
 * Shows the gateway's skills, tools and add-ons with a shared search box. onCreate builds the
 * layout and then, on the app executor, gets the gateway, fetches skills and plugins, and posts
 * the results to the UI thread. That callback stores the skills, renders them, starts the tools
 * load through an OptionalLoader and adds an add-ons card. Every search keystroke reruns render,
 * which refilters the tools card and the skill list. Each tools load gets a new toolsGeneration
 * value, and destroyed keeps late callbacks from touching views.
 */
package net.dorranex.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.dorranex.android.DorraNexApp;
import net.dorranex.android.R;
import net.dorranex.android.core.GatewayException;
import net.dorranex.android.core.Json;
import net.dorranex.android.core.SkillCatalog;
import net.dorranex.android.core.ToolsetCatalog;
import net.dorranex.android.ui.mesh.GlassCard;
import net.dorranex.android.ui.mesh.GlassCircle;
import net.dorranex.android.ui.mesh.MenuRow;
import net.dorranex.android.ui.mesh.MeshTheme;
import net.dorranex.android.ui.mesh.PillFrosted;
import net.dorranex.android.ui.mesh.SearchPill;

/** Browse installed skills, tools and add-ons with search. */
public final class SkillsActivity extends Activity {

    private SearchPill search;
    private LinearLayout rows, addOns, toolsBox;
    private TextView stateText;
    /**
     * The tools section shows nothing until the loader delivers a ready or failure presentation.
     */
    private OptionalLoader<ToolsetCatalog, ToolsPresentation> toolsLoader;
    private ToolsPresentation tools = ToolsPresentation.hidden();
    private List<SkillCatalog.Entry> skills = new ArrayList<>();
    /**
     * loaded tells "not fetched yet" apart from an empty skill list, and render draws nothing
     * until it is true.
     */
    private boolean loaded, destroyed;
    /**
     * Remembered so that Retry can reload tools against the same gateway.
     */
    private DorraNexApp.Gateway toolsGateway;

    private int toolsGeneration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DorraNexApp app = (DorraNexApp) getApplication();
        // The arguments are the executor, runOnUiThread for delivery, a liveness check, a supplier
        // of the current generation, the mappers for success and failure, and a consumer that
        // stores the presentation and redraws the tools card.
        toolsLoader = new OptionalLoader<>(
                app.executor(),
                this::runOnUiThread,
                () -> !destroyed,
                () -> toolsGeneration,
                ToolsPresentation::ready,
                ToolsPresentation::failure,
                p -> {
                    tools = p;
                    renderTools();
                });
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), 0);

        TextView page = MeshTheme.text(
                this, getString(R.string.skills_title), 34, MeshTheme.skyText());
        root.addView(page, MeshTheme.space(this, 12, 16));
        Button back = new GlassCircle(this, "\u2039");
        back.setContentDescription(getString(R.string.cd_back));
        back.setOnClickListener(v -> finish());
        root.addView(back, new LinearLayout.LayoutParams(
                Ui.dp(this, 48), Ui.dp(this, 48)));

        search = new SearchPill(this, getString(R.string.skills_search));
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int i, int b, int c) {
                // Redraws on each change to the search text.
                render();
            }

            @Override
            public void afterTextChanged(Editable s) { }

            @Override
            public void beforeTextChanged(CharSequence s, int i, int c, int a) { }
        });
        root.addView(search, MeshTheme.space(this, 12, 8));

        // This text stays until the fetch finishes or fails.
        stateText = MeshTheme.text(this, "Loading skills…", 15, MeshTheme.skyText());
        root.addView(stateText, MeshTheme.space(this, 4, 4));

        ScrollView scroll = new ScrollView(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        addOns = new LinearLayout(this);
        addOns.setOrientation(LinearLayout.VERTICAL);
        toolsBox = new LinearLayout(this);
        toolsBox.setOrientation(LinearLayout.VERTICAL);
        content.addView(rows);
        content.addView(toolsBox);
        content.addView(addOns);
        scroll.addView(content);
        // A zero height with weight 1 lets the scroll area fill whatever space the header leaves.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        MeshTheme.install(this, root);
        Ui.applyInsets(root);

        app.executor().execute(() -> {
            try {
                DorraNexApp.Gateway gateway = app.gateway();
                // With no configured gateway the screen only shows this prompt. No skills, tools
                // or add-ons are loaded.
                if (gateway == null) {
                    runOnUiThread(() -> {
                        if (!destroyed) stateText.setText("Connect your assistant first.");
                    });
                    return;
                }
                // A failure fetching or parsing skills falls through to the outer catch and
                // replaces the state text with an error.
                List<SkillCatalog.Entry> fetched = SkillCatalog.parse(gateway.client.skills());
                List<Map<String, Object>> plugins;
                String pluginError = null;
                try {
                    // A plugin failure does not fail the screen. A 404 status means no add-ons and
                    // no message. Any other GatewayException status adds a load-failed note under
                    // the skills.
                    plugins = gateway.client.plugins();
                } catch (GatewayException pluginFailure) {
                    plugins = new ArrayList<>();
                    if (pluginFailure.status != HttpURLConnection.HTTP_NOT_FOUND) {
                        pluginError = getString(R.string.add_ons_load_failed);
                    }
                }
                // Effectively final copies are needed so the UI lambda can capture the result of
                // the try/catch.
                List<Map<String, Object>> loadedPlugins = plugins;
                String loadedPluginError = pluginError;
                runOnUiThread(() -> {
                    if (destroyed) return;
                    skills = fetched;
                    loaded = true;
                    render();
                    // Tools are requested only after skills loaded successfully.
                    loadTools(gateway);
                    if (!loadedPlugins.isEmpty()) {
                        GlassCard card = new GlassCard(this);
                        card.addView(MeshTheme.text(
                                this, getString(R.string.skills_add_ons), 22, MeshTheme.INK),
                                MeshTheme.space(this, 0, 8));
                        for (Map<String, Object> plugin : loadedPlugins) {
                            String name = Json.str(plugin, "name");
                            // A plugin with no name is skipped.
                            if (name == null) continue;
                            // Only an explicit true counts as enabled, so a missing or non-boolean
                            // value reads as "Not enabled".
                            boolean enabled = Boolean.TRUE.equals(Json.bool(plugin, "enabled"));
                            String status = enabled ? "Enabled" : "Not enabled";
                            card.addView(new MenuRow(this, "", name, () -> new AlertDialog.Builder(this)
                                    .setTitle(name)
                                    .setMessage(status + "\n\n"
                                            + (Json.str(plugin, "description") == null
                                            ? "" : Json.str(plugin, "description")))
                                    .setPositiveButton("Close", null)
                                    .show()));
                        }
                        addOns.addView(card, MeshTheme.space(this, 16, 16));
                    }
                    if (loadedPluginError != null) {
                        addOns.addView(MeshTheme.text(
                                this, loadedPluginError, 15, MeshTheme.skyText()));
                    }
                });
            } catch (Exception failure) {
                runOnUiThread(() -> {
                    if (!destroyed) stateText.setText(
                            MainActivity.problemText(this, failure, R.string.skills_load_failed));
                });
            }
        });
    }

    /**
     * Tools are redrawn first, even before skills are loaded. The skill rows are then rebuilt from
     * the search result, with the state text set to the empty message, a no-matches message or a
     * shown-of-total count line.
     */
    private void render() {
        renderTools();
        if (!loaded) return;
        rows.removeAllViews();
        List<SkillCatalog.Entry> shown = SkillCatalog.search(skills, search.getText().toString());
        // An empty catalogue takes priority over a search with no matches.
        if (skills.isEmpty()) {
            stateText.setText(R.string.skills_empty);
            return;
        }
        stateText.setText(shown.isEmpty()
                ? getString(R.string.skills_none)
                : SkillCatalog.countLine(shown.size(), skills.size()));
        for (SkillCatalog.Entry entry : shown) {
            GlassCard card = new GlassCard(this);
            card.addView(new MenuRow(this, "", entry.name, () -> detail(entry)));
            // Category and description lines are added only when they are non-empty. Descriptions
            // are cut off after three lines.
            if (!entry.category.isEmpty()) {
                card.addView(MeshTheme.text(this, entry.category, 13, MeshTheme.SECONDARY));
            }
            if (!entry.description.isEmpty()) {
                TextView description = MeshTheme.text(this, entry.description, 15, MeshTheme.SECONDARY);
                description.setMaxLines(3);
                description.setEllipsize(TextUtils.TruncateAt.END);
                card.addView(description, MeshTheme.space(this, 4, 0));
            }
            rows.addView(card, MeshTheme.space(this, 12, 4));
        }
    }

    private void loadTools(DorraNexApp.Gateway gateway) {
        toolsGateway = gateway;
        toolsLoader.load(++toolsGeneration, gateway.client::toolsets);
    }

    private void renderTools() {
        // render() can be reached from the search watcher before onCreate
        // has created the tools container.
        if (toolsBox == null) return;
        toolsBox.removeAllViews();
        // The current search text filters the stored presentation. A result that is not visible
        // leaves the tools area empty.
        ToolsPresentation visible = tools.filtered(search.getText().toString());
        if (!visible.visible) return;
        GlassCard card = new GlassCard(this);
        card.addView(MeshTheme.text(this, "Tools", 22, MeshTheme.INK),
                MeshTheme.space(this, 0, 4));
        if (visible.summary != null) {
            card.addView(MeshTheme.text(this, visible.summary, 13, MeshTheme.SECONDARY),
                    MeshTheme.space(this, 0, 8));
        }
        if (visible.message != null) {
            card.addView(MeshTheme.text(this, visible.message, 15, MeshTheme.INK),
                    MeshTheme.space(this, 0, 8));
        }
        for (ToolsPresentation.Group group : visible.groups) {
            card.addView(MeshTheme.text(this, group.title + " · " + group.rows.size(),
                    13, MeshTheme.SECONDARY), MeshTheme.space(this, 8, 4));
            for (ToolsPresentation.Row row : group.rows) {
                card.addView(new MenuRow(this, "", row.listTitle, () ->
                        new AlertDialog.Builder(this)
                                .setTitle(row.title)
                                .setMessage(row.details())
                                .setPositiveButton("Close", null)
                                .show()));
            }
        }
        if (visible.action == ToolsPresentation.Action.RETRY) {
            PillFrosted retry = new PillFrosted(this, "Retry");
            // Retry calls loadTools again, which takes a new generation number for the stored
            // gateway.
            retry.setOnClickListener(v -> loadTools(toolsGateway));
            card.addView(retry, MeshTheme.space(this, 4, 0));
        } else if (visible.action == ToolsPresentation.Action.REPAIR) {
            card.addView(MeshTheme.text(this, getString(R.string.problem_repair), 15, MeshTheme.INK),
                    MeshTheme.space(this, 0, 8));
            card.addView(new MenuRow(this, "◇", getString(R.string.update_connection_action), () ->
                    startActivity(new Intent(this, SetupActivity.class))));
        }
        toolsBox.addView(card, MeshTheme.space(this, 16, 0));
    }

    /**
     * The message is the category, if there is one, followed by the description or "No
     * description.". When SkillCatalog.draft returns null, the dialog adds an unavailable note and
     * offers only Close. Otherwise "use in chat" opens ChatActivity with the draft in the
     * draft_text extra.
     */
    private void detail(SkillCatalog.Entry entry) {
        StringBuilder message = new StringBuilder();
        if (!entry.category.isEmpty()) message.append(entry.category).append("\n\n");
        message.append(entry.description.isEmpty() ? "No description." : entry.description);
        String draft = SkillCatalog.draft(entry);
        if (draft == null) message.append("\n\n").append(getString(R.string.skills_use_unavailable));
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(entry.name)
                .setMessage(message.toString())
                .setNegativeButton("Close", null);
        if (draft != null) {
            builder.setPositiveButton(R.string.skills_use_in_chat, (dialog, which) -> {
                Intent intent = new Intent(this, ChatActivity.class);
                intent.putExtra("draft_text", draft);
                startActivity(intent);
            });
        }
        builder.show();
    }

    /**
     * The flag is read by the loader's liveness check and by each runOnUiThread callback in
     * onCreate.
     */
    @Override protected void onDestroy() { destroyed = true; super.onDestroy(); }
}
