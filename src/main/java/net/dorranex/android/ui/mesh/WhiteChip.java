/*
 * Makes a white rounded button with ink bold text, press feedback, at least touch-target size both
 * ways, and reduced opacity when disabled.
 */
package net.dorranex.android.ui.mesh;

import android.content.Context;

import androidx.appcompat.widget.AppCompatButton;

/** Solid-white rounded chip button. */
public final class WhiteChip extends AppCompatButton {
  public WhiteChip(Context context, String text) {
    super(context);
    setText(text);
    setAllCaps(false);
    // Without a unit this size is in sp, so it follows the user's font scale.
    setTextSize(17);
    setTypeface(MeshTheme.sans(context, true));
    setTextColor(MeshTheme.INK);
    setBackground(MeshTheme.pressable(MeshTheme.rounded(context, 0xFFFFFFFF, 12, false), 0x331D1D1F));
    // View and TextView keep separate minimums, so both the height and the width pairs are set.
    setMinimumHeight(MeshTheme.dp(context, MeshTheme.TOUCH_TARGET));
    setMinHeight(MeshTheme.dp(context, MeshTheme.TOUCH_TARGET));
    setMinimumWidth(MeshTheme.dp(context, MeshTheme.TOUCH_TARGET));
    setMinWidth(MeshTheme.dp(context, MeshTheme.TOUCH_TARGET));
    setPadding(MeshTheme.dp(context, 16), MeshTheme.dp(context, 8), MeshTheme.dp(context, 16), MeshTheme.dp(context, 8));
    // Removes the default press elevation animation, so the chip stays flat.
    setStateListAnimator(null);
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    // Disabled chips are drawn at 38% opacity.
    setAlpha(enabled ? 1f : MeshTheme.DISABLED_ALPHA);
  }
}
