/*
 * Builds a tappable navigation row with an optional glyph, a title that wraps to at most two lines
 * and a trailing chevron. Screen readers hear it as a single element labeled with its title.
 */
package net.dorranex.android.ui.mesh;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** One navigation row: leading glyph, title, disclosure chevron, 52dp min height, wrapping. */
public final class MenuRow extends LinearLayout {

    public MenuRow(Context context, String glyph, String title, Runnable onClick) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(MeshTheme.dp(context, MeshTheme.ROW_HEIGHT));
        int pad = MeshTheme.dp(context, 6);
        setPadding(0, pad, 0, pad);

        // A null or empty glyph skips the icon entirely, so the title starts at the row's leading
        // edge instead of after a 34dp slot.
        if (glyph != null && !glyph.isEmpty()) {
            TextView icon = MeshTheme.text(context, glyph, 22, MeshTheme.INK);
            icon.setGravity(Gravity.CENTER);
            icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(icon, new LayoutParams(MeshTheme.dp(context, 34), LayoutParams.WRAP_CONTENT));
        }
        TextView label = MeshTheme.text(context, title, 17, MeshTheme.INK);
        label.setMaxLines(2);
        label.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 gives the title all leftover space, keeping the chevron pinned
        // at the end; past two lines the title ends in an ellipsis.
        addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        TextView chevron = MeshTheme.text(context, "\u203a", 24, MeshTheme.TERTIARY);
        chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(chevron);

        setBackground(MeshTheme.rowRipple());
        setContentDescription(title);
        setFocusable(true);
        setClickable(true);
        // onClick must be non-null; it is only dereferenced when a click arrives, so a null would
        // fail then rather than here.
        setOnClickListener(v -> onClick.run());
    }
}
