/*
 * Builds a secondary action button with a medium-weight ink label on a frosted, hairline-edged
 * pill. It is at least 48dp in each direction and dims when disabled.
 */
package net.dorranex.android.ui.mesh;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

import androidx.appcompat.widget.AppCompatButton;

/** Secondary button: frosted rounded pill with a hairline edge, 48dp. */
public final class PillFrosted extends AppCompatButton {

    public PillFrosted(Context context, String label) {
        super(context);
        setText(label);
        setAllCaps(false);
        setTextSize(17f);
        setTypeface(MeshTheme.sans(context, true));
        setTextColor(MeshTheme.INK);

        // The frost tint is chosen from the sky's ink mode at construction. The 26dp radius is
        // more than half of the 48dp minimum height, so the ends are fully round at that size.
        boolean light = MeshTheme.onLightInkSky();
        GradientDrawable fill = MeshTheme.rounded(context,
                MeshTheme.glassFrosted(light), 26, true);
        setBackground(MeshTheme.pressable(fill, 0x331D1D1F));

        // Both the View and the TextView minimums are set because TextView measurement consults
        // its own.
        setMinimumHeight(MeshTheme.dp(context, MeshTheme.TOUCH_TARGET));
        setMinHeight(MeshTheme.dp(context, MeshTheme.TOUCH_TARGET));
        setMinimumWidth(MeshTheme.dp(context, MeshTheme.TOUCH_TARGET));
        setMinWidth(MeshTheme.dp(context, MeshTheme.TOUCH_TARGET));
        int h = MeshTheme.dp(context, 16);
        int v = MeshTheme.dp(context, 8);
        setPadding(h, v, h, v);
        // Removes the press elevation animation, so the ripple is the only press feedback.
        setStateListAnimator(null);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // A disabled pill is shown at 38% opacity.
        setAlpha(enabled ? 1f : MeshTheme.DISABLED_ALPHA);
    }
}
