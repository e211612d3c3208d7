/*
 * Builds a vertical frosted card padded 20dp and rounded 28dp with a hairline edge, lifted by a
 * 3dp elevation shadow.
 */
package net.dorranex.android.ui.mesh;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.widget.LinearLayout;

/** Frosted card: glass material on the gradient, hairline edge, 28dp radius. */
public class GlassCard extends LinearLayout {

    public GlassCard(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int p = MeshTheme.dp(context, MeshTheme.CARD_PADDING);
        setPadding(p, p, p, p);
        // The glass tint follows the sky's ink mode, read from the clock once here; the card keeps
        // that tint if the hour later crosses the ink boundary.
        GradientDrawable fill = MeshTheme.rounded(context,
                MeshTheme.glassCard(MeshTheme.onLightInkSky()), MeshTheme.CARD_RADIUS, true);
        setBackground(fill);
        setElevation(MeshTheme.dp(context, 3));
        // The shadow tint setters exist only from API 28; older devices keep the default shadow
        // color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            setOutlineAmbientShadowColor(0x14283846);
            setOutlineSpotShadowColor(0x14283846);
        }
    }
}
