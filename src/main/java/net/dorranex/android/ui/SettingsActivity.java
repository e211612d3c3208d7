/*
 * Settings screen: onCreate builds the account card, an empty status slot and the preference rows
 * once, and a gateway health check runs while the screen is started. onStart recreates the
 * activity if the active profile differs from the one it was built for; otherwise it marks the
 * screen alive, shows a checking state and starts a load. onStop clears alive, bumps generation
 * and hides the status card. The loader gets suppliers for alive and generation plus each
 * request's own number, and its callback stores the resulting presentation and rerenders only the
 * status slot. Preference changes that alter a row's label recreate the activity so the rows are
 * rebuilt.
 */
package net.dorranex.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.Locale;
import java.util.Objects;

import net.dorranex.android.DorraNexApp;
import net.dorranex.android.R;
import net.dorranex.android.core.AssistantName;
import net.dorranex.android.core.GatewayHealth;
import net.dorranex.android.core.Profile;
import net.dorranex.android.core.SettingsCopy;
import net.dorranex.android.store.AppLockPrefs;
import net.dorranex.android.ui.mesh.GlassCard;
import net.dorranex.android.ui.mesh.GlassCircle;
import net.dorranex.android.ui.mesh.MenuRow;
import net.dorranex.android.ui.mesh.MeshTheme;
import net.dorranex.android.ui.mesh.PillFrosted;

public final class SettingsActivity extends Activity {

    private DorraNexApp app;
    /**
     * This is the id of the profile that was active when onCreate ran, or null if none was.
     * onStart compares it with the current profile.
     */
    private String profileId;
    private OptionalLoader<GatewayHealth, HealthPresentation> healthLoader;
    private HealthPresentation health = HealthPresentation.hidden();
    private LinearLayout status;
    /**
     * True only between onStart and onStop; the loader reads it through a supplier.
     */
    private boolean alive;
    /**
     * It goes up on every load and on every stop, and the loader reads the current value through a
     * supplier.
     */
    private int generation;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        app = (DorraNexApp) getApplication();
        // The last lambda is the only place health is set from a load result. It always rerenders,
        // so status must already point at the column built below.
        healthLoader = new OptionalLoader<>(app.executor(), this::runOnUiThread, () -> alive, () -> generation,
                HealthPresentation::ready, HealthPresentation::failure, value -> {
                    health = value;
                    renderStatus();
                });
        LinearLayout root = MeshTheme.column(this);
        int pad = Ui.dp(this, 16f);
        root.setPadding(pad, Ui.dp(this, 12f), pad, pad);
        GlassCircle back = new GlassCircle(this, "‹");
        back.setContentDescription(getString(R.string.cd_back));
        back.setOnClickListener(view -> finish());
        root.addView(back, new LinearLayout.LayoutParams(Ui.dp(this, 48f), Ui.dp(this, 48f)));
        ScrollView scroll = new ScrollView(this);
        LinearLayout content = MeshTheme.column(this);
        scroll.addView(content);
        // Zero height with weight 1 makes the scroll view fill the space left under the back
        // button.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        content.addView(MeshTheme.text(this, getString(R.string.settings_title), 34, MeshTheme.skyText()),
                MeshTheme.space(this, 24, 24));
        Profile profile = app.profiles().active();
        // The profile is captured once; the connection dialog further down also uses this snapshot
        // rather than looking the profile up again.
        profileId = profile == null ? null : profile.id;
        GlassCard account = new GlassCard(this);
        account.addView(MeshTheme.text(this, profile == null
                ? getString(R.string.home_no_assistant) : AssistantName.display(profile.name), 22, MeshTheme.INK),
                MeshTheme.space(this, 0, 12));
        account.addView(new MenuRow(this, "○", "Manage assistants", () -> startActivity(new Intent(this, SetupActivity.class))));
        // SettingsCopy.plaintext chooses between the unencrypted-address warning and the encrypted
        // note appended under the profile's URL.
        account.addView(new MenuRow(this, "◇", "Connection details", () -> new AlertDialog.Builder(this)
                .setTitle("Connection details")
                .setMessage(profile == null ? "No assistant connected." : profile.url
                        + (SettingsCopy.plaintext(profile)
                                ? "\n\nThis address is not encrypted. Messages can be read on the way. Use a trusted network."
                                : "\n\nThis address is encrypted."))
                .setPositiveButton("Close", null).show()));
        content.addView(account, MeshTheme.space(this, 0, 16));
        // The status column starts empty between the account card and the preferences card, and
        // renderStatus fills or clears it.
        status = MeshTheme.column(this);
        content.addView(status);
        GlassCard preferences = new GlassCard(this);
        preferences.addView(new MenuRow(this, "☷", getString(R.string.settings_skills),
                () -> startActivity(new Intent(this, SkillsActivity.class))));
        AppLockPrefs locks = new AppLockPrefs(this);
        // The on/off label reflects the lock state at build time; toggleAppLock recreates the
        // activity so the label is read again.
        preferences.addView(new MenuRow(this, "▣", getString(R.string.settings_app_lock) + " · "
                + getString(locks.isEnabled() ? R.string.settings_app_lock_on : R.string.settings_app_lock_off),
                () -> toggleAppLock(locks)));
        preferences.addView(new MenuRow(this, "◌", "Sky motion", () -> {
            // sky_motion defaults to true. Choice 0 stores true and choice 1 stores false, so the
            // dialog preselects whichever one matches the stored value.
            boolean moving = getSharedPreferences("mesh_display", MODE_PRIVATE)
                    .getBoolean("sky_motion", true);
            new AlertDialog.Builder(this).setTitle("Sky motion")
                    .setSingleChoiceItems(new String[] {"Follow system motion settings", "Still sky"},
                            moving ? 0 : 1,
                            (dialog, which) -> {
                                getSharedPreferences("mesh_display", MODE_PRIVATE)
                                        .edit().putBoolean("sky_motion", which == 0).apply();
                                dialog.dismiss();
                            })
                    .setNegativeButton("Cancel", null).show();
        }));
        preferences.addView(new MenuRow(this, "◉", "Voice input", () -> new AlertDialog.Builder(this)
                .setTitle("Voice input")
                .setMessage("Tap the microphone in Chat to dictate with your device’s speech service.")
                .setPositiveButton("Close", null).show()));
        content.addView(preferences, MeshTheme.space(this, 0, 20));
        content.addView(MeshTheme.text(this, "Everything included. No subscriptions or ads.", 15,
                MeshTheme.skyText()));
        MeshTheme.install(this, root);
        Ui.applyInsets(root);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Profile profile = app.profiles().active();
        // Objects.equals handles a null id on either side. Returning right after recreate keeps
        // this instance from starting a load for a stale profile.
        if (!Objects.equals(profile == null ? null : profile.id, profileId)) {
            recreate();
            return;
        }
        alive = true;
        // The checking state shows immediately, but only when a profile exists; with no profile
        // the status card stays hidden.
        health = profileId == null ? HealthPresentation.hidden() : HealthPresentation.checking();
        renderStatus();
        loadStatus();
    }

    @Override
    protected void onStop() {
        alive = false;
        // Bumping the counter on stop moves it past the number of any load still running, so a
        // late result carries an outdated number.
        generation++;
        health = HealthPresentation.hidden();
        renderStatus();
        super.onStop();
    }

    private void loadStatus() {
        // The increment comes before the null check, so even with no profile any earlier request
        // is superseded.
        int requested = ++generation;
        String expected = profileId;
        if (expected == null) return;
        healthLoader.load(requested, () -> {
            DorraNexApp.Gateway gateway = app.gateway();
            // The check refuses to query a gateway that is missing or bound to a different profile
            // than the one this screen shows.
            if (gateway == null || !expected.equals(gateway.profile.id)) {
                throw new IllegalStateException();
            }
            return gateway.client.health();
        });
    }

    private void renderStatus() {
        if (status == null) return;
        // Each render clears the previous card first, so repeated results replace the card instead
        // of stacking.
        status.removeAllViews();
        if (!health.visible) return;
        GlassCard card = new GlassCard(this);
        card.addView(MeshTheme.text(this, "Status", 22, MeshTheme.INK), MeshTheme.space(this, 0, 8));
        for (HealthPresentation.Line line : health.lines) {
            card.addView(MeshTheme.text(this, line.label + ": " + line.value, 15, MeshTheme.SECONDARY),
                    MeshTheme.space(this, 0, 4));
        }
        if (health.message != null) {
            card.addView(MeshTheme.text(this, health.message, 15, MeshTheme.INK), MeshTheme.space(this, 4, 8));
        }
        // RETRY adds a button that calls loadStatus again under a new generation. REPAIR points to
        // setup to update the connection. Any other action adds a details row, but only when there
        // are details to show.
        switch (health.action) {
            case RETRY:
                PillFrosted retry = new PillFrosted(this, "Retry");
                retry.setOnClickListener(view -> loadStatus());
                card.addView(retry, MeshTheme.space(this, 4, 0));
                break;
            case REPAIR:
                card.addView(MeshTheme.text(this, getString(R.string.problem_repair), 15, MeshTheme.INK),
                        MeshTheme.space(this, 4, 8));
                card.addView(new MenuRow(this, "◇", getString(R.string.update_connection_action),
                        () -> startActivity(new Intent(this, SetupActivity.class))));
                break;
            default:
                if (health.hasDetails()) {
                    card.addView(new MenuRow(this, "ⓘ", "Status details", () -> new AlertDialog.Builder(this)
                            .setTitle("Status").setMessage(health.details(Locale.getDefault()))
                            .setPositiveButton("Close", null).show()));
                }
                break;
        }
        status.addView(card, MeshTheme.space(this, 0, 16));
    }

    /**
     * Turning the lock on requires an available device lock; turning it off is never gated.
     */
    private void toggleAppLock(AppLockPrefs locks) {
        // The lock state is read when the dialog opens, and both the button label and the change
        // applied use that snapshot.
        boolean on = locks.isEnabled();
        new AlertDialog.Builder(this)
                .setTitle(R.string.settings_app_lock_title)
                .setMessage(R.string.settings_app_lock_message)
                .setNegativeButton("Cancel", null)
                .setPositiveButton(on ? "Turn off" : "Turn on", (dialog, which) -> {
                    if (!on && !LockActivity.available(this)) {
                        new AlertDialog.Builder(this)
                                .setMessage(R.string.settings_app_lock_unavailable)
                                .setPositiveButton("OK", null).show();
                        return;
                    }
                    // Saving the flipped value and then recreating the activity rebuilds the
                    // preference row with the new on/off label.
                    locks.setEnabled(!on);
                    recreate();
                })
                .show();
    }

}
