/*
 * Builds the gateway setup screen in code and handles adding, testing, editing, choosing and
 * deleting saved assistant profiles. A hero with a wordmark and a black pill sits above a form
 * card that collects a name, a connection address and an API key. The test button checks the
 * values on the main thread, runs a GatewayClient status call on the app executor and posts the
 * outcome back through the main-looper handler. Save, Use and Delete all go through app.profiles()
 * and then invalidate the app's gateway. The editingId field links Edit to the next save or
 * delete, and the testing and destroyed flags guard the asynchronous test.
 */
package net.dorranex.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import net.dorranex.android.DorraNexApp;
import net.dorranex.android.R;
import net.dorranex.android.core.ConnectionTestCopy;
import net.dorranex.android.core.GatewayClient;
import net.dorranex.android.core.GatewayUrl;
import net.dorranex.android.core.InsetFocusRules;
import net.dorranex.android.core.Profile;
import net.dorranex.android.core.SetupEditing;
import net.dorranex.android.core.Validators;
import net.dorranex.android.store.KeyVault;
import net.dorranex.android.store.SessionStores;
import net.dorranex.android.ui.mesh.GlassCard;
import net.dorranex.android.ui.mesh.MeshTheme;
import net.dorranex.android.ui.mesh.PrimaryBlack;
import net.dorranex.android.ui.mesh.Wordmark;

/**
 * Gateway setup: add, test, edit, use and delete saved assistants.
 */
public final class SetupActivity extends Activity {

    /**
     * The key field shows this hint at first and again after the profile being edited is deleted.
     * Edit swaps it for the hint below.
     */
    private static final String KEY_HINT = "Stored encrypted on this device";
    private static final String KEY_HINT_EDITING = "A key is stored. Enter it again to save changes.";

    private DorraNexApp app;
    private EditText name, url, key;
    private View warning;
    private TextView result;
    private Button test, save;
    private LinearLayout savedList;

    /**
     * Test results from the executor are posted here so they touch views on the UI thread.
     * onDestroy drops any that are still queued.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Id of the profile loaded through Edit, or null when the form describes a new assistant. It
     * is passed to profiles().save and cleared when that profile is deleted.
     */
    private String editingId;
    /**
     * testing blocks a second test while one is running. destroyed stops a late result from
     * updating views after onDestroy.
     */
    private boolean testing, destroyed;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Keep the API key out of screenshots and the recents preview.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        app = (DorraNexApp) getApplication();

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout root = MeshTheme.column(this);
        int p = Ui.dp(this, 24);
        root.setPadding(p, Ui.dp(this, 80), p, p);
        scroll.addView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Wordmark + tagline, then a black pill that reveals the form.
        Wordmark wordmark = new Wordmark(this);
        wordmark.setTextSize(76);
        root.addView(wordmark, Ui.matchWrap(this, 36, 16));
        TextView tagline = MeshTheme.text(
                this, "Your all-in-one OS.", 28, MeshTheme.skyText());
        root.addView(tagline, Ui.matchWrap(this, 0, 52));
        PrimaryBlack connect = new PrimaryBlack(this, "Connect your assistant");
        root.addView(connect, Ui.matchWrap(this, 0, 20));
        LinearLayout formCard = new GlassCard(this);
        // The form starts hidden only when no profiles are saved. In that case the user reveals it
        // with the connect pill, which then hides itself.
        formCard.setVisibility(app.profiles().list().isEmpty() ? View.GONE : View.VISIBLE);
        connect.setOnClickListener(v -> {
            formCard.setVisibility(View.VISIBLE);
            connect.setVisibility(View.GONE);
        });
        root.addView(formCard);

        TextView heading = Ui.text(this, "Your assistant", 28, R.color.text, true);
        Ui.heading(heading);
        formCard.addView(heading);
        formCard.addView(Ui.text(this, getString(R.string.no_gateway_body), 15, R.color.text_muted, false), Ui.matchWrap(this, 6, 16));

        formCard.addView(label("Name"));
        name = field("Assistant name", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        Ui.describe(name, "Assistant name");
        formCard.addView(name, Ui.matchWrap(this, 4, 12));

        formCard.addView(label("Connection address"));
        url = field("https://gateway.example:8642/", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        Ui.describe(url, "Connection address");
        formCard.addView(url, Ui.matchWrap(this, 4, 8));
        warning = Ui.banner(this, R.drawable.bg_banner_warn, getString(R.string.plaintext_warning), R.color.text);
        warning.setVisibility(View.GONE);
        formCard.addView(warning, Ui.matchWrap(this, 0, 12));

        formCard.addView(label("API key"));
        key = field(KEY_HINT, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Autofill skips the key field and anything inside it.
        key.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        Ui.describe(key, "API key");
        formCard.addView(key, Ui.matchWrap(this, 4, 16));

        test = Ui.secondaryButton(this, "Test connection");
        test.setOnClickListener(v -> runTest());
        formCard.addView(test, Ui.matchWrap(this, 0, 8));
        result = Ui.text(this, "", 15, R.color.text_muted, false);
        // A polite live region makes screen readers announce each test or save message without
        // moving focus.
        result.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        formCard.addView(result, Ui.matchWrap(this, 0, 8));

        save = Ui.primaryButton(this, "Connect your assistant");
        save.setOnClickListener(v -> doSave());
        formCard.addView(save, Ui.matchWrap(this, 4, 20));

        formCard.addView(Ui.text(this, "Saved assistants", 18, R.color.text, true));
        savedList = new LinearLayout(this);
        savedList.setOrientation(LinearLayout.VERTICAL);
        formCard.addView(savedList, Ui.matchWrap(this, 8, 0));

        // The warning is recomputed after every change to the address, including the setText calls
        // made by Edit and delete.
        url.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int c, int a) { }
            @Override public void onTextChanged(CharSequence s, int i, int b, int c) { }
            @Override public void afterTextChanged(Editable s) { updateWarning(); }
        });
        // This must run after all three fields exist, because it reads their generated ids and
        // sets flags on key.
        chainFields(name, url, key);
        MeshTheme.install(this, scroll);
        Ui.applyInsets(scroll, save);
        // Fills the saved list from the current profiles. It runs again after each delete.
        refreshSaved();
    }

    /**
     * Chain the fields forward through the IME: each field moves to the
     * next one, the last field finishes with Done, none use the
     * fullscreen extract UI, and the key field opts out of
     * personalized learning.
     */
    private void chainFields(EditText... editors) {
        // A field for which nextIndex returns a non-negative index gets Next and points forward
        // focus at that field's id. A negative result gives Done and no forward target.
        for (int i = 0; i < editors.length; i++) {
            int next = InsetFocusRules.nextIndex(i, editors.length);
            int action = next >= 0 ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE;
            editors[i].setImeOptions(action | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            if (next >= 0) {
                editors[i].setNextFocusForwardId(editors[next].getId());
            }
        }
        // This ORs onto the options set in the loop, so it must come after the loop, which would
        // otherwise overwrite it. It refers to key directly rather than to the editors argument.
        key.setImeOptions(key.getImeOptions() | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
    }

    private TextView label(String text) {
        return Ui.text(this, text, 14, R.color.text_muted, true);
    }

    private EditText field(String hint, int inputType) {
        EditText field = new EditText(this);
        // A generated id for focus chaining, but state saving is off so the
        // gateway URL and the API key never end up in the saved-state bundle.
        field.setId(View.generateViewId());
        field.setSaveEnabled(false);
        field.setHint(hint);
        field.setSingleLine(true);
        field.setInputType(inputType);
        field.setTextSize(16);
        field.setTextColor(Ui.color(this, R.color.text));
        field.setHintTextColor(Ui.color(this, R.color.text_muted));
        field.setBackgroundResource(R.drawable.bg_input);
        field.setMinHeight(Ui.dp(this, 48));
        int h = Ui.dp(this, 16);
        field.setPadding(h, Ui.dp(this, 10), h, Ui.dp(this, 10));
        return field;
    }

    /**
     * The banner is shown only when the address parses and is flagged as plaintext. Text that does
     * not parse hides it, since runTest reports parse errors itself.
     */
    private void updateWarning() {
        try {
            GatewayUrl parsed = GatewayUrl.parse(url.getText().toString());
            warning.setVisibility(parsed.plaintext ? View.VISIBLE : View.GONE);
        } catch (GatewayUrl.InvalidUrlException ignored) {
            warning.setVisibility(View.GONE);
        }
    }

    private void setResult(String text, int colorRes) {
        result.setText(text);
        Ui.tint(result, colorRes);
    }

    /**
     * Returns the ok colour when ConnectionTestCopy accepts the status and the error colour for
     * any other status.
     */
    static int resultTint(GatewayClient.Status status) {
        return ConnectionTestCopy.accepted(status) ? R.color.ok : R.color.error;
    }

    /**
     * The address and key are validated on the main thread, address first, so input errors appear
     * at once without a network call. Each early return leaves testing false and the button
     * enabled.
     */
    private void runTest() {
        if (testing) return;
        GatewayUrl parsed;
        try {
            parsed = GatewayUrl.parse(url.getText().toString());
        } catch (GatewayUrl.InvalidUrlException e) {
            setResult(e.getMessage(), R.color.error);
            return;
        }
        String bad = Validators.checkApiKey(key.getText().toString());
        if (bad != null) {
            setResult(bad, R.color.error);
            return;
        }
        // The key is read here, while still on the main thread, because the background lambda must
        // not read the EditText.
        String secret = key.getText().toString();
        testing = true;
        test.setEnabled(false);
        setResult("Testing " + parsed.host + "…", R.color.text_muted);
        app.executor().execute(() -> {
            // The blocking status call runs on the app executor, not the UI thread.
            GatewayClient.Status status = new GatewayClient(parsed, secret).status();
            main.post(() -> {
                // testing is reset before the destroyed check. That way the flag never stays
                // stuck, even when no view is updated.
                testing = false;
                // Removing callbacks in onDestroy only drops runnables already queued. A result
                // posted after onDestroy still runs, and this check stops it.
                if (destroyed) return;
                test.setEnabled(true);
                setResult(ConnectionTestCopy.text(status), resultTint(status));
            });
        });
    }

    private void deleteSaved(String profileId) {
        // Deleting the profile under edit must drop the form entirely —
        // stale fields for a vanished setup must not linger.
        if (SetupEditing.dropForm(editingId, profileId)) {
            editingId = null;
            name.setText("");
            url.setText("");
            key.setText("");
            key.setHint(KEY_HINT);
            setResult("", R.color.text_muted);
            updateWarning();
        }
        // The form is reset before the profile itself is removed.
        app.profiles().delete(profileId);
        // Per-profile caches outlive their profiles otherwise; the session
        // store clear runs off the main thread.
        app.runs().clearProfile(profileId);
        // SessionStores is called with this activity as the context, on the executor, so the
        // delete does not block the UI.
        app.executor().execute(() -> SessionStores.clearProfile(this, profileId));
        // Forces the app to rebuild its gateway, since the deleted profile may have been the one
        // in use.
        app.invalidateGateway();
        refreshSaved();
    }

    /**
     * Any IllegalArgumentException or VaultException from save shows its message in the result
     * line and keeps the screen open with the entered values. On success the key field is emptied
     * and the activity finishes.
     */
    private void doSave() {
        try {
            app.profiles().save(editingId, name.getText().toString(), url.getText().toString(),
                    key.getText().toString());
        } catch (IllegalArgumentException e) {
            setResult(e.getMessage(), R.color.error);
            return;
        } catch (KeyVault.VaultException e) {
            setResult(e.getMessage(), R.color.error);
            return;
        }
        key.setText("");
        // The saved profile may change the active connection, so the cached gateway is dropped
        // before leaving.
        app.invalidateGateway();
        setResult("Saved.", R.color.ok);
        finish();
    }

    /**
     * Rebuilds every row from scratch, so it is safe to call repeatedly. With no profiles it shows
     * a single placeholder line.
     */
    private void refreshSaved() {
        savedList.removeAllViews();
        List<Profile> profiles = app.profiles().list();
        Profile active = app.profiles().active();
        if (profiles.isEmpty()) {
            savedList.addView(Ui.text(this, "None yet.", 15, R.color.text_muted, false));
            return;
        }
        for (Profile profile : profiles) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setBackgroundResource(R.drawable.bg_card);
            int pad = Ui.dp(this, 14);
            row.setPadding(pad, pad, pad, pad);

            // The active marker compares ids, and it is left off when no profile is active.
            String title = profile.name + (active != null && active.id.equals(profile.id) ? "  (active)" : "");
            row.addView(Ui.text(this, title, 17, R.color.text, true));
            row.addView(Ui.text(this, profile.url, 14, R.color.text_muted, false));

            LinearLayout actions = new LinearLayout(this);
            actions.setOrientation(LinearLayout.HORIZONTAL);
            Button use = Ui.secondaryButton(this, "Use");
            use.setOnClickListener(v -> {
                // Use makes this profile active, invalidates the cached gateway and closes the
                // screen.
                app.profiles().setActive(profile.id);
                app.invalidateGateway();
                finish();
            });
            Button edit = Ui.secondaryButton(this, "Edit");
            // Edit only fills the form and sets editingId. The profile list is not rebuilt, and
            // the address setText also refreshes the plaintext warning.
            edit.setOnClickListener(v -> {
                editingId = profile.id;
                name.setText(profile.name);
                url.setText(profile.url);
                // Re-enter the key to edit: the stored key is never
                // put back into the field.
                key.setText("");
                key.setHint(KEY_HINT_EDITING);
                setResult("Enter the API key again to change this assistant.", R.color.text_muted);
            });
            Button delete = Ui.secondaryButton(this, "Delete");
            // Deletion happens only from the dialog's positive button. Cancel does nothing.
            delete.setOnClickListener(v -> new AlertDialog.Builder(this)
                    .setTitle(R.string.setup_delete_title)
                    .setMessage(R.string.setup_delete_message)
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Delete", (d, w) -> deleteSaved(profile.id))
                    .show());
            // Use and Edit share these params, which give equal weight and an 8dp right margin.
            // Delete gets its own params with the same weight and no margin, so the three buttons
            // split the row's width evenly.
            LinearLayout.LayoutParams actionWeight =
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            actionWeight.rightMargin = Ui.dp(this, 8);
            actions.addView(use, actionWeight);
            actions.addView(edit, actionWeight);
            actions.addView(delete, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            row.addView(actions, Ui.matchWrap(this, 10, 0));

            savedList.addView(row, Ui.matchWrap(this, 6, 6));
        }
    }

    @Override
    protected void onDestroy() {
        // destroyed is set before the queued callbacks are removed, so any result posted later is
        // still ignored.
        destroyed = true;
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
