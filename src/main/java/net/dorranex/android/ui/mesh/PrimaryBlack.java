/*
 * Builds the primary action button: a light label on an ink-filled pill with a light press ripple.
 * It is at least 48dp in each direction and dims when disabled.
 */
package net.dorranex.android.ui.mesh;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

import androidx.appcompat.widget.AppCompatButton;

/** Primary button: ink fill + light INK_ON label, 48dp. */
public final class PrimaryBlack extends AppCompatButton {

    public PrimaryBlack(Context context, String label) {
        super(context);
        setText(label);
        setAllCaps(false);
        setTextSize(17f);
        setTypeface(MeshTheme.sans(context, true));
        setTextColor(MeshTheme.INK_ON);

        GradientDrawable fill = MeshTheme.rounded(context, MeshTheme.INK, 26, false);
        // This is checked once at construction, so a later change of ink mode leaves the ring as
        // it was built.
        if (MeshTheme.onLightInkSky()) {
            fill.setStroke(MeshTheme.dp(context, 2), RING);  // keep the dark fill visible on a dark sky
        }
        // The ripple color is light because a dark ripple would not show on the ink fill.
        setBackground(MeshTheme.pressable(fill, 0x40F9F9FA));

        setMinimumHeight(MeshTheme.dp(context, MeshTheme.TOUCH_TARGET));
        setMinHeight(MeshTheme.dp(context, MeshTheme.TOUCH_TARGET));
        setMinimumWidth(MeshTheme.dp(context, MeshTheme.TOUCH_TARGET));
        setMinWidth(MeshTheme.dp(context, MeshTheme.TOUCH_TARGET));
        int h = MeshTheme.dp(context, 16);
        int v = MeshTheme.dp(context, 8);
        setPadding(h, v, h, v);
        setStateListAnimator(null);
    }

    /** Light ring around the button on light-ink skies. */
    static final int RING = 0xEBF9F9FA;

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // A disabled button is shown at 38% opacity.
        setAlpha(enabled ? 1f : MeshTheme.DISABLED_ALPHA);
    }
}
