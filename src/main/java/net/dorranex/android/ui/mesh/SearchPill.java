/*
 * Builds a one-line search field in a frosted, hairline-edged well with a leading magnifier icon,
 * at least 52dp tall.
 */
package net.dorranex.android.ui.mesh;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

import androidx.appcompat.widget.AppCompatEditText;

import net.dorranex.android.R;

/** Frosted search pill with a glass well, magnifier prefix, ≥52dp touch target. */
public final class SearchPill extends AppCompatEditText {

    public SearchPill(Context context, String hint) {
        super(context);
        setSingleLine(true);
        setTextSize(17f);
        setTypeface(MeshTheme.sans(context, false));
        setTextColor(MeshTheme.INK);
        setHintTextColor(MeshTheme.SECONDARY);
        setHint(hint);
        setContentDescription(hint);
        setMinimumHeight(MeshTheme.dp(context, MeshTheme.ROW_HEIGHT));
        int h = MeshTheme.dp(context, 20);
        int v = MeshTheme.dp(context, 12);
        setPadding(h, v, h, v);

        GradientDrawable well = MeshTheme.rounded(context,
                MeshTheme.glassInput(MeshTheme.onLightInkSky()), 26, true);
        setBackground(well);
        // Relative placement puts the magnifier on the start edge, so it moves to the right in
        // right-to-left layouts; a 10dp gap separates it from the text.
        setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
        setCompoundDrawablePadding(MeshTheme.dp(context, 10));
    }
}
