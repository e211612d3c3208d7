/*
 * Gates the app behind the device's own lock: the screen content is kept out of screenshots, and a
 * prompt opens automatically each time the screen comes back into view. On Android R and later it
 * uses a BiometricPrompt that accepts a strong biometric or the device credential. Earlier
 * versions start the system confirm-credential activity and read its result. Success calls
 * AppLockCoordinator.unlock and finishes. The authenticating and prompted flags, shared across
 * lifecycle callbacks, stop duplicate prompts.
 */
package net.dorranex.android.ui;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.dorranex.android.R;
import net.dorranex.android.ui.mesh.MeshTheme;
import net.dorranex.android.ui.mesh.PrimaryBlack;
import net.dorranex.android.ui.mesh.Wordmark;

public final class LockActivity extends Activity {
    /**
     * Tags the confirm-credential request so onActivityResult can pick its result out from any
     * other.
     */
    private static final int REQUEST_CREDENTIAL = 4401;
    /**
     * True from the start of a prompt until its callback or activity result arrives; it blocks a
     * second prompt and tells onStop that an auth flow is covering this screen.
     */
    private boolean authenticating;
    /**
     * Limits the automatic prompt in onResume to once per visible period; onStop clears it so
     * returning from the background prompts again.
     */
    private boolean prompted;
    private TextView notice;
    private PrimaryBlack unlock;
    /**
     * Signal for the current BiometricPrompt, kept so onDestroy can dismiss a prompt that is still
     * pending.
     */
    private CancellationSignal cancel;

    /**
     * On R and later, reports whether a strong biometric or the device credential can authenticate
     * now; before R, only whether the keyguard is secure. A missing system service counts as
     * unavailable.
     */
    public static boolean available(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            BiometricManager manager = context.getSystemService(BiometricManager.class);
            return manager != null
                    && manager.canAuthenticate(authenticators()) == BiometricManager.BIOMETRIC_SUCCESS;
        }
        KeyguardManager manager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return manager != null && manager.isDeviceSecure();
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        LinearLayout root = MeshTheme.column(this);
        root.setGravity(Gravity.CENTER);
        int padding = MeshTheme.dp(this, 32);
        root.setPadding(padding, padding, padding, padding);
        root.addView(new Wordmark(this), MeshTheme.space(this, 0, 16));
        root.addView(MeshTheme.text(this, getString(R.string.lock_title), 28, MeshTheme.skyText()),
                MeshTheme.space(this, 0, 24));
        // Starts empty and later shows error text from the biometric prompt.
        notice = MeshTheme.text(this, "", 15, MeshTheme.skySecondary()); notice.setGravity(Gravity.CENTER);
        root.addView(notice, MeshTheme.space(this, 0, 16));
        unlock = new PrimaryBlack(this, getString(R.string.lock_unlock));
        unlock.setOnClickListener(view -> authenticate());
        root.addView(unlock, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        MeshTheme.install(this, root); Ui.applyInsets(root);
    }

    @Override protected void onResume() {
        super.onResume();
        if (!prompted && !authenticating) { prompted = true; authenticate(); }
    }

    @Override protected void onStop() {
        // While the credential screen covers this activity, onStop runs mid-auth; keeping prompted
        // set stops onResume from prompting a second time on return.
        if (!authenticating) prompted = false;
        super.onStop();
    }

    @Override protected void onDestroy() {
        if (cancel != null) cancel.cancel();
        super.onDestroy();
    }

    /**
     * Back sends the whole task to the background instead of finishing, so leaving this screen
     * never skips authentication.
     */
    @Override public void onBackPressed() { moveTaskToBack(true); }

    private void authenticate() {
        if (authenticating) return;
        // With no usable lock on the device, the gate opens at once.
        if (!available(this)) { open(); return; }
        // Clears any error left by an earlier attempt.
        notice.setText("");
        authenticating = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            cancel = new CancellationSignal();
            new BiometricPrompt.Builder(this)
                    .setTitle(getString(R.string.lock_prompt_title))
                    .setSubtitle(getString(R.string.lock_prompt_subtitle))
                    .setAllowedAuthenticators(authenticators())
                    .build()
                    .authenticate(cancel, getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                        @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                            authenticating = false; open();
                        }

                        @Override public void onAuthenticationError(int code, CharSequence message) {
                            authenticating = false;
                            // Cancellations by the user or the system leave the notice blank; any
                            // other error shows the platform's message, and the Unlock button
                            // retries.
                            if (code != BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
                                    && code != BiometricPrompt.BIOMETRIC_ERROR_CANCELED && message != null)
                                notice.setText(message);
                        }
                    });
            return;
        }
        // Pre-R path: the system credential screen is started for a result.
        KeyguardManager manager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        Intent credential = manager.createConfirmDeviceCredentialIntent(
                getString(R.string.lock_prompt_title), getString(R.string.lock_prompt_subtitle));
        // A null intent means there is nothing to confirm, so the screen opens directly.
        if (credential == null) { authenticating = false; open(); return; }
        startActivityForResult(credential, REQUEST_CREDENTIAL);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CREDENTIAL) {
            authenticating = false;
            // A non-OK result leaves the lock shown without a message; tapping Unlock starts a new
            // attempt.
            if (resultCode == RESULT_OK) open();
        }
    }

    private void open() { AppLockCoordinator.unlock(); finish(); }
    /**
     * Allows a strong biometric or the device PIN, pattern or password; available and the prompt
     * use the same set.
     */
    private static int authenticators() {
        return BiometricManager.Authenticators.BIOMETRIC_STRONG
                | BiometricManager.Authenticators.DEVICE_CREDENTIAL;
    }
}
