/*
 * Shows the account screen: a name and email header from the account preferences, a promotional
 * card and grouped menu rows. Every keystroke in the search pill rebuilds everything through
 * render, so only rows whose labels contain the query appear. The profile dialog edits the stored
 * name and email. Sign-out removes every gateway profile with its runs, cached sessions and model
 * selection, clears the thread preferences and restarts MainActivity in a fresh task. Other rows
 * open security settings, a feedback mail, an about dialog with links and the bundled font
 * licenses.
 */
package net.dorranex.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import net.dorranex.android.DorraNexApp;
import net.dorranex.android.R;
import net.dorranex.android.core.Profile;
import net.dorranex.android.store.SessionStores;
import net.dorranex.android.ui.mesh.GlassCard;
import net.dorranex.android.ui.mesh.GlassCircle;
import net.dorranex.android.ui.mesh.MenuRow;
import net.dorranex.android.ui.mesh.MeshTheme;
import net.dorranex.android.ui.mesh.SearchPill;
import net.dorranex.android.ui.mesh.Wordmark;

/** Account screen with a search filter over its menu rows. */
public final class AccountActivity extends Activity {
    /**
     * Holds the user's display name and email under "name" and "email"; render reads them and the
     * profile dialog writes them.
     */
    private SharedPreferences account;
    private DorraNexApp app;
    private LinearLayout content;
    private SearchPill search;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // The cast requires the application class to be DorraNexApp; it gives sign-out access to
        // profiles, runs and the gateway.
        app = (DorraNexApp) getApplication();
        account = getSharedPreferences("mesh_account", MODE_PRIVATE);
        LinearLayout root = MeshTheme.column(this);
        root.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 20));
        GlassCircle back = new GlassCircle(this, "‹");
        back.setContentDescription(getString(R.string.cd_back));
        back.setOnClickListener(view -> finish());
        root.addView(back, new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)));
        ScrollView scroll = new ScrollView(this);
        // The column inside the scroll view is what render empties and refills, so it is kept in a
        // field.
        scroll.addView(content = MeshTheme.column(this));
        // Height 0 with weight 1 lets the scroll area fill the space between the back button and
        // the search pill.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        search = new SearchPill(this, "Search");
        search.addTextChangedListener(new TextWatcher() {
            // Every text change triggers a full rebuild of the menu.
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) { render(); }
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void afterTextChanged(Editable text) {}
        });
        root.addView(search, MeshTheme.space(this, 12, 0));
        MeshTheme.install(this, root);
        Ui.applyInsets(root);
        // The first render comes after the search pill exists, because row reads its text.
        render();
    }

    private void render() {
        // Old children are removed first so each rebuild does not stack a second copy of the
        // cards.
        content.removeAllViews();
        // A missing or blank name falls back to the default title string.
        String name = account.getString("name", "").trim();
        content.addView(MeshTheme.text(this, name.isEmpty() ? getString(R.string.account_title_default) : name, 34,
                MeshTheme.skyText()), MeshTheme.space(this, 24, 8));
        String email = account.getString("email", "");
        // The email line appears only when a non-empty value is stored.
        if (!email.isEmpty()) {
            TextView mail = MeshTheme.text(this, email, 15, MeshTheme.skySecondary());
            content.addView(mail, MeshTheme.space(this, 0, 16));
        }
        GlassCard benefits = new GlassCard(this);
        LinearLayout title = new LinearLayout(this);
        Wordmark wordmark = new Wordmark(this);
        wordmark.setTextColor(MeshTheme.INK);
        title.addView(wordmark);
        TextView free = MeshTheme.text(this, " free", 32, MeshTheme.SECONDARY);
        free.setTypeface(getResources().getFont(R.font.newsreader_light_italic));
        title.addView(free);
        benefits.addView(title);
        benefits.addView(MeshTheme.text(this, "Everything included.", 17, MeshTheme.INK),
                MeshTheme.space(this, 8, 0));
        content.addView(benefits, MeshTheme.space(this, 20, 20));

        GlassCard main = new GlassCard(this);
        row(main, "○", "Profile", this::profile);
        row(main, "◷", "Scheduled tasks", () -> open(JobsActivity.class));
        row(main, "⊞", "Accounts", () -> open(AccountsActivity.class));
        row(main, "▱", getString(R.string.account_your_assistant), () -> open(SetupActivity.class));
        content.addView(main, MeshTheme.space(this, 0, 16));

        GlassCard system = new GlassCard(this);
        // The Security row first explains itself in a dialog, and only its positive button opens
        // the system security settings.
        row(system, "◇", "Security", () -> new AlertDialog.Builder(this).setTitle("Security")
                .setMessage(getString(R.string.account_security_message))
                .setPositiveButton("Open security settings", (dialog, which) ->
                        startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS)))
                .setNegativeButton("Close", null).show());
        row(system, "☷", getString(R.string.settings_title), () -> open(SettingsActivity.class));
        row(system, "↗", "Submit feedback", this::feedback);
        row(system, "ⓘ", "About", this::about);
        content.addView(system, MeshTheme.space(this, 0, 16));

        GlassCard session = new GlassCard(this);
        row(session, "↪", "Sign out", this::signOut);
        content.addView(session, MeshTheme.space(this, 0, 12));
    }

    private void row(GlassCard card, String icon, String label, Runnable action) {
        // Matching is a case-insensitive substring test using Locale.ROOT, so lowercasing does not
        // change with the device language: "TASK" lowers to "task" and keeps "Scheduled tasks". An
        // empty query matches every label.
        String query = search.getText().toString().toLowerCase(Locale.ROOT);
        if (!label.toLowerCase(Locale.ROOT).contains(query)) return;
        // A hairline goes before every row but the first in a card, so three visible rows get two
        // dividers.
        if (card.getChildCount() > 0) {
            View edge = new View(this);
            edge.setBackgroundColor(MeshTheme.HAIRLINE);
            card.addView(edge, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 1)));
        }
        card.addView(new MenuRow(this, icon, label, action));
    }

    private void open(Class<?> screen) { startActivity(new Intent(this, screen)); }

    private void profile() {
        LinearLayout form = MeshTheme.column(this);
        int pad = Ui.dp(this, 20);
        form.setPadding(pad, 0, pad, 0);
        EditText name = new EditText(this);
        name.setHint("Your name"); name.setSingleLine();
        name.setText(account.getString("name", "")); form.addView(name);
        EditText email = new EditText(this);
        email.setHint("Email");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setText(account.getString("email", "")); form.addView(email);
        // The neutral button goes to the setup screen without saving what was typed.
        new AlertDialog.Builder(this).setTitle("Profile").setView(form)
                .setNegativeButton("Cancel", null)
                .setNeutralButton("Assistant name", (dialog, which) -> open(SetupActivity.class))
                .setPositiveButton("Save", (dialog, which) -> {
                    // Trimmed values are stored, then render refreshes the header with them.
                    account.edit().putString("name", name.getText().toString().trim())
                            .putString("email", email.getText().toString().trim()).apply();
                    render();
                }).show();
    }

    private void feedback() {
        try {
            // SENDTO with a mailto URI reaches only mail apps; when none is installed,
            // startActivity throws and the address is shown in a dialog instead.
            startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(
                    "mailto:feedback@product.example?subject=Mesh%20Android%20feedback")));
        } catch (ActivityNotFoundException ignored) {
            new AlertDialog.Builder(this).setMessage("Send feedback to feedback@product.example.")
                    .setPositiveButton("OK", null).show();
        }
    }

    private void about() {
        LinearLayout layout = MeshTheme.column(this);
        int pad = Ui.dp(this, 24);
        layout.setPadding(pad, pad, pad, 0);
        layout.addView(MeshTheme.text(this, "Your all-in-one OS.\nexample-studio", 15,
                MeshTheme.INK));
        new AlertDialog.Builder(this).setTitle("Mesh 1.3.4").setView(layout)
                .setItems(new String[]{"Privacy", "Terms", "Font licenses"}, (dialog, which) -> {
                    // Index 2, the third item, shows the font licenses in the app; indexes 0 and 1
                    // open the privacy or terms page through ACTION_VIEW.
                    if (which == 2) { licenses(); return; }
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(which == 0
                            ? "https://product.example/privacy" : "https://product.example/terms")));
                }).setNegativeButton("Close", null).show();
    }

    private void licenses() {
        StringBuilder text = new StringBuilder("Inter and Newsreader\nSIL Open Font License 1.1\n\n");
        try {
            for (String file : new String[]{"inter-OFL.txt", "newsreader-OFL.txt"}) {
                // Each asset is read fully in 4096-byte chunks and decoded as UTF-8, and both
                // streams close after each file.
                try (InputStream input = getAssets().open("licenses/" + file);
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                    text.append(output.toString(StandardCharsets.UTF_8.name())).append("\n\n");
                }
            }
        } catch (IOException error) {
            // A read failure ends the loop, so any license text already added stays and the
            // failure note follows it.
            text.append("The license could not be opened.");
        }
        new AlertDialog.Builder(this).setTitle("Font licenses").setMessage(text.toString())
                .setPositiveButton("Close", null).show();
    }

    private void signOut() {
        new AlertDialog.Builder(this).setTitle(getString(R.string.account_sign_out_title))
                .setMessage(getString(R.string.account_sign_out_message))
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Sign out", (dialog, which) -> {
                    app.invalidateGateway();
                    // list() is read once before the loop and delete builds a new list rather than
                    // changing it, so removing profiles does not disturb the iteration.
                    for (Profile profile : app.profiles().list()) {
                        app.profiles().delete(profile.id);
                        app.runs().clearProfile(profile.id);
                        SessionStores.clearProfile(this, profile.id);
                    }
                    // The whole thread preference file is emptied, not only the entries of one
                    // profile.
                    getSharedPreferences("mesh_threads", MODE_PRIVATE).edit().clear().apply();
                    // CLEAR_TASK together with NEW_TASK discards the existing back stack, so Back
                    // cannot return to screens from before sign-out.
                    startActivity(new Intent(this, MainActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
                    finish();
                }).show();
    }
}
