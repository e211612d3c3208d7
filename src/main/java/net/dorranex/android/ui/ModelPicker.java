/*
 * Shows a dialog for choosing a model from the catalog, grouped under section headers, with a star
 * on each row that toggles a favorite. The static entry builds a picker holding the catalog, the
 * preferences and the current selection. open() builds the body once, and render() rebuilds the
 * row list on each search keystroke and after each star toggle. Picking a row dismisses the dialog
 * and passes the choice to the listener, or null for the assistant default. Favorite changes are
 * saved straight away under the profile id.
 */
package net.dorranex.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import net.dorranex.android.R;
import net.dorranex.android.core.GatewayClient;
import net.dorranex.android.core.ModelPrefs;
import net.dorranex.android.store.SessionStores;
import net.dorranex.android.ui.mesh.MeshTheme;
import net.dorranex.android.ui.mesh.SearchPill;

final class ModelPicker {
    /**
     * Only catalogs larger than this get a search field. With 8 or fewer models, render() always
     * sees an empty query.
     */
    static final int SEARCH_THRESHOLD = 8;

    /**
     * Receives null when "Assistant default" is picked.
     */
    interface Listener { void onPick(GatewayClient.ModelChoice choice); }

    private final Activity activity;
    private final List<GatewayClient.ModelChoice> catalog;
    private final ModelPrefs prefs;
    private final String profileId;
    private final String selectedProvider;
    private final String selectedModel;
    private final Listener listener;
    /**
     * A single container reused by every render and cleared at its start.
     */
    private final LinearLayout rows;
    /**
     * Stays null when the catalog is at or below the search threshold.
     */
    private SearchPill search;
    /**
     * Assigned once the dialog is shown. Row clicks dismiss it only when it is set.
     */
    private AlertDialog dialog;

    private ModelPicker(Activity activity, List<GatewayClient.ModelChoice> catalog, ModelPrefs prefs,
            String profileId, String selectedProvider, String selectedModel, Listener listener) {
        this.activity = activity; this.catalog = catalog; this.prefs = prefs; this.profileId = profileId;
        this.selectedProvider = selectedProvider; this.selectedModel = selectedModel; this.listener = listener;
        rows = new LinearLayout(activity); rows.setOrientation(LinearLayout.VERTICAL);
    }

    static AlertDialog show(Activity activity, List<GatewayClient.ModelChoice> catalog, ModelPrefs prefs,
            String profileId, String selectedProvider, String selectedModel, Listener listener) {
        return new ModelPicker(activity, catalog, prefs, profileId, selectedProvider, selectedModel, listener).open();
    }

    private AlertDialog open() {
        LinearLayout body = new LinearLayout(activity); body.setOrientation(LinearLayout.VERTICAL);
        int side = Ui.dp(activity, 20); body.setPadding(side, Ui.dp(activity, 4), side, 0);
        if (catalog.size() > SEARCH_THRESHOLD) {
            search = new SearchPill(activity, "Search models");
            search.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) { }
                @Override public void onTextChanged(CharSequence value, int start, int before, int count) { render(); }
                @Override public void afterTextChanged(Editable value) { }
            });
            body.addView(search, MeshTheme.space(activity, 0, 8));
        }
        ScrollView scroll = new ScrollView(activity); scroll.addView(rows);
        // The first render() runs before the dialog exists, so the list is filled when the body is
        // handed to the builder.
        body.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); render();
        // Cancel has no handler, so cancelling closes the dialog without calling the listener.
        dialog = new AlertDialog.Builder(activity).setTitle("Choose model").setView(body).setNegativeButton("Cancel", null).show();
        return dialog;
    }

    private void render() {
        rows.removeAllViews();
        String query = search == null ? "" : search.getText().toString();
        // A whitespace-only query is still passed to filter but does not count as searching. The
        // default row is shown only when not searching, and it is checked when no model is
        // selected.
        boolean searching = !query.trim().isEmpty();
        if (!searching) rows.addView(pickRow("Assistant default", null, selectedModel == null), rowParams());
        List<ModelPrefs.Row> visible = ModelPrefs.filter(prefs.rows(catalog), query);
        ModelPrefs.Section previous = null;
        for (ModelPrefs.Row row : visible) {
            // A header is added whenever the section differs from the previous row's, so rows of
            // one section must arrive adjacent or their header repeats.
            if (row.section != previous) {
                previous = row.section;
                rows.addView(header(previous), MeshTheme.space(activity, 14, 2));
            }
            rows.addView(modelRow(row), rowParams());
        }
        // The "no match" notice appears only while searching. With no query and nothing visible,
        // only the default row shows.
        if (visible.isEmpty() && searching) rows.addView(Ui.text(activity, "No models match.", 15, R.color.text_muted, false), MeshTheme.space(activity, 12, 12));
    }

    private TextView header(ModelPrefs.Section section) {
        // Any section other than favorites and recents is labelled "All models".
        String label = section == ModelPrefs.Section.FAVORITES ? "★  Favorites"
                : section == ModelPrefs.Section.RECENTS ? "🕘  Recent" : "All models";
        TextView view = Ui.text(activity, label, 13, R.color.text_muted, true); Ui.heading(view); return view;
    }

    private LinearLayout.LayoutParams rowParams() { return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); }

    /**
     * Matches on model id, and on provider only when a provider is selected. With a null provider
     * and model "x", every catalog entry whose model is "x" shows as selected.
     */
    private boolean isSelected(GatewayClient.ModelChoice choice) {
        return selectedModel != null && selectedModel.equals(choice.model)
                && (selectedProvider == null || selectedProvider.equals(choice.provider));
    }

    /**
     * A selected row gets a check prefix and bold title. The title wraps to at most two lines with
     * an end ellipsis, and screen readers hear ", selected".
     */
    private LinearLayout pickRow(String label, GatewayClient.ModelChoice choice, boolean selected) {
        LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(Ui.dp(activity, MeshTheme.ROW_HEIGHT));
        TextView title = Ui.text(activity, (selected ? "✓  " : "") + label, 16, R.color.text, selected);
        title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.setBackground(MeshTheme.rowRipple()); row.setClickable(true); row.setFocusable(true);
        row.setContentDescription(label + (selected ? ", selected" : ""));
        // Dismisses first, then reports. choice is null for the default row.
        row.setOnClickListener(view -> { if (dialog != null) dialog.dismiss(); listener.onPick(choice); });
        return row;
    }

    private LinearLayout modelRow(ModelPrefs.Row modelRow) {
        GatewayClient.ModelChoice choice = modelRow.choice;
        LinearLayout row = pickRow(choice.label, choice, isSelected(choice));
        // Favorite state is read from prefs, so after a toggle and re-render the star shows the
        // new state.
        boolean favorite = prefs.isFavorite(choice.provider, choice.model);
        Button star = new Button(activity); star.setText(favorite ? "★" : "☆"); star.setTextSize(20); star.setAllCaps(false);
        star.setBackground(MeshTheme.rowRipple()); star.setTextColor(Ui.color(activity, favorite ? R.color.gold : R.color.text_muted));
        star.setContentDescription((favorite ? "Remove " : "Add ") + choice.model + (favorite ? " from favorites" : " to favorites"));
        // Saves and re-renders the whole list, which can move this row into or out of the
        // favorites section while the dialog stays open.
        star.setOnClickListener(view -> {
            prefs.toggleFavorite(choice.provider, choice.model);
            SessionStores.saveModels(activity, profileId, prefs);
            render();
        });
        // The star is a fixed square the size of a touch target. Padding and minimum widths are
        // cleared so the glyph fits inside it.
        int size = Ui.dp(activity, MeshTheme.TOUCH_TARGET); row.addView(star, new LinearLayout.LayoutParams(size, size));
        star.setPadding(0, 0, 0, 0); star.setMinWidth(0); star.setMinimumWidth(0);
        star.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        return row;
    }
}
