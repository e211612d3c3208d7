/*
 * Builds a round frosted toolbar button with a centered medium-weight ink label. It is at least
 * 48dp in each direction and dims when disabled.
 */
package net.dorranex.android.ui.mesh;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatButton;

/** Glass-circle toolbar button: a frosted 48dp round control with a centered label. */
public final class GlassCircle extends AppCompatButton {

    public GlassCircle(Context context, String label) {
        super(context);
        setText(label);
        setAllCaps(false);
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        setTypeface(MeshTheme.sans(context, true));
        setTextColor(MeshTheme.INK);

        boolean light = MeshTheme.onLightInkSky();
        // A radius of half the 48dp target makes a circle at minimum size, and a wider label
        // stretches it into a pill; the tint is fixed at construction.
        GradientDrawable fill = MeshTheme.rounded(context,
                MeshTheme.glassControl(light), MeshTheme.TOUCH_TARGET / 2f, false);
        setBackground(MeshTheme.pressable(fill, 0x331D1D1F));

        // View and TextView each keep their own minimum size and measurement honors both, so each
        // pair is set.
        setMinimumHeight(MeshTheme.dp(context, MeshTheme.TOUCH_TARGET));
        setMinHeight(MeshTheme.dp(context, MeshTheme.TOUCH_TARGET));
        setMinimumWidth(MeshTheme.dp(context, MeshTheme.TOUCH_TARGET));
        setMinWidth(MeshTheme.dp(context, MeshTheme.TOUCH_TARGET));
        setPadding(MeshTheme.dp(context, 12), 0, MeshTheme.dp(context, 12), 0);
        // Removes the default press elevation animation so the flat glass never lifts; feedback
        // comes from the ripple alone.
        setStateListAnimator(null);
    }

    /**
     * The disabled state is shown as 38% opacity rather than through a separate drawable.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : MeshTheme.DISABLED_ALPHA);
    }
}
