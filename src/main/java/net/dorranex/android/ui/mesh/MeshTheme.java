/*
 * Holds the mesh UI's palette, dimensions and helpers for styled text, drawables and layout
 * params. Ink-dependent choices ask SkyPalette about the current local hour, so anything built
 * from onLightInkSky or skyText reflects the moment it was called. install layers a SkyView behind
 * an activity's root and sets the contrast of the system bar icons. The color math in over,
 * luminance and contrast works on packed ARGB ints and composites any alpha before measuring.
 */
package net.dorranex.android.ui.mesh;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.Calendar;

import net.dorranex.android.R;

/** Shared colors, sizes and view helpers of the mesh UI. */
public final class MeshTheme {

    private MeshTheme() {
    }

    // ── Brand colors ──
    public static final int BLUE = 0xFF2E4FFF;
    public static final int PERIWINKLE = 0xFFA6B4FA;
    public static final int INK = 0xFF1D1D1F;          // near-black ink
    public static final int INK_ON = 0xFFF9F9FA;
    public static final int SECONDARY = 0xC71D1D1F;
    public static final int TERTIARY = 0x9E1D1D1F;
    public static final int RED = 0xFFDF4F41;
    public static final int ALERT = 0xFFFF4D00;
    public static final int GRAY900 = 0xFF2A2B34;
    public static final int NEUTRAL_LIGHT = 0xFFF3F5FA;
    public static final int BUBBLE_USER = 0x70FFFFFF;
    public static final int HAIRLINE = 0x8CFFFFFF;

    // Glass materials used on light-ink skies.
    public static final int GLASS_CARD = 0xC7FFFFFF;
    public static final int GLASS_INPUT = 0xD9FFFFFF;
    public static final int GLASS_CONTROL = 0xB8FFFFFF;

    public static final int GRAY400 = 0xFF8994AA;
    public static final int GRAY500 = 0xFF7B8499;
    public static final int GRAY300 = 0xFFB1BCD2;

    public static final float DISABLED_ALPHA = 0.38f;
    /**
     * This is the alpha byte used by skySecondary; 230 of 255 is about 90%.
     */
    public static final int SKY_SECONDARY_ALPHA = 230; // 90%

    // Corner radii (dp).
    public static final int CARD_RADIUS = 28;
    public static final int BUBBLE_RADIUS = 22;

    // ── Typography sizes (sp) ──
    public static final int HEADER = 34;
    public static final int BODY = 17;
    public static final int CAPTION = 13;
    public static final int SECONDARY_SIZE = 15;

    public static final int ROW_HEIGHT = 52;
    public static final int TOUCH_TARGET = 48;
    public static final int CARD_PADDING = 20;
    public static final int INSET = 16;

    /**
     * Converts dp to pixels and rounds to the nearest pixel: at density 2.625, 28dp is 73.5 and
     * becomes 74.
     */
    public static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /** The bundled Inter family, medium or regular weight. */
    public static Typeface sans(Context context, boolean medium) {
        int resId = medium ? R.font.inter_medium
                : R.font.inter_regular;
        return context.getResources().getFont(resId);
    }

    /** Body text with readable line spacing. */
    public static TextView text(Context context, String value, float sizeSp, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setTypeface(sans(context, false));
        // Dropping font padding and adding a flat 3dp between lines keeps line height predictable;
        // the single-argument setTextSize above takes sp.
        view.setIncludeFontPadding(false);
        view.setLineSpacing(dp(context, 3), 1.0f);
        return view;
    }

    public static GradientDrawable rounded(Context context, int fill, float radiusDp, boolean hairline) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(context, radiusDp));
        // When requested, the hairline is 1dp wide in the HAIRLINE color.
        if (hairline) drawable.setStroke(dp(context, 1), HAIRLINE);
        return drawable;
    }

    public static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public static LinearLayout.LayoutParams space(Context context, int top, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(context, top);
        params.bottomMargin = dp(context, bottom);
        return params;
    }

    /** Press ripple over the given background. */
    public static Drawable pressable(Drawable content, int rippleColor) {
        // With no mask layer the ripple is clipped to the content's own shape, so rounded
        // backgrounds get rounded ripples.
        return new RippleDrawable(ColorStateList.valueOf(rippleColor), content, null);
    }

    public static Drawable rowRipple() {
        // The white drawable only serves as a mask that bounds the ripple; with no content layer
        // the row stays transparent until it is pressed.
        return new RippleDrawable(ColorStateList.valueOf(0x331D1D1F),
                null, new ColorDrawable(0xFFFFFFFF));
    }

    /** Install the full-screen sky behind the activity's chrome. */
    public static void install(Activity activity, View root) {
        // The sky is added first so it draws beneath root, and both fill the frame. Bar appearance
        // is fixed from the current hour: on a light-ink (dark) sky, light bar appearance is
        // turned off so the system draws light icons.
        FrameLayout decor = new FrameLayout(activity);
        decor.addView(new SkyView(activity), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        decor.addView(root, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        activity.setContentView(decor);
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(activity.getWindow(), decor);
        boolean light = onLightInkSky();
        controller.setAppearanceLightStatusBars(!light);
        controller.setAppearanceLightNavigationBars(!light);
    }

    /** Sky motion is on unless the display toggle is off, animations are off, or power saving. */
    public static boolean motion(Context context) {
        // The sky_motion preference defaults to true and the animator scale defaults to 1 when
        // unset; a missing power service counts as no power saving. Every value is read fresh on
        // each call.
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        SharedPreferences prefs =
                context.getSharedPreferences("mesh_display", Context.MODE_PRIVATE);
        return motionAllowed(prefs.getBoolean("sky_motion", true),
                Settings.Global.getFloat(context.getContentResolver(),
                        Settings.Global.ANIMATOR_DURATION_SCALE, 1f),
                power != null && power.isPowerSaveMode());
    }

    /**
     * Current local time as a fractional hour; 19:30 gives 19.5.
     */
    private static float nowHour() {
        return SkyPalette.localHour(Calendar.getInstance());
    }

    /** Sky-surface chrome text at the given hour of day. */
    public static int skyText(float hour) {
        return SkyPalette.usesLightInk(hour) ? INK_ON : INK;
    }

    public static int skyText() {
        return skyText(nowHour());
    }

    /** Sky-surface secondary text: the ink at 90%. */
    public static int skySecondary(float hour) {
        // Replaces the ink's alpha byte with 230, so INK 0xFF1D1D1F becomes 0xE61D1D1F.
        return (skyText(hour) & 0xFFFFFF) | (SKY_SECONDARY_ALPHA << 24);
    }

    public static int skySecondary() {
        return skySecondary(nowHour());
    }

    /** Standing appearance branch for non-animated chrome. */
    public static boolean onLightInkSky() {
        // Reads the clock on every call; callers that store the result will not follow later
        // changes.
        return SkyPalette.usesLightInk(nowHour());
    }

    /** Frosted surface at the current appearance. */
    public static int glassFrosted(boolean onLight) {
        // Returns the same tint as glassControl.
        return glassControl(onLight);
    }

    /** Source-over of {@code fg} on {@code bg}, giving an opaque color. */
    public static int over(int fg, int bg) {
        // Blends red, green and blue by fg's alpha, always sets full alpha and ignores bg's alpha.
        // For 0x80FFFFFF over black, each channel is round(255·128/255) = 128, giving 0xFF808080.
        int a = fg >>> 24;
        int out = 0xFF000000;
        for (int shift = 0; shift <= 16; shift += 8) {
            float f = (fg >> shift) & 0xFF;
            float b = (bg >> shift) & 0xFF;
            out |= Math.round((f * a + b * (255 - a)) / 255f) << shift;
        }
        return out;
    }

    /** WCAG relative luminance of an opaque color. */
    public static double luminance(int argb) {
        // The alpha bits are ignored, so callers pass a color that is already composited.
        return 0.2126 * channel((argb >> 16) & 0xFF)
                + 0.7152 * channel((argb >> 8) & 0xFF)
                + 0.0722 * channel(argb & 0xFF);
    }

    private static double channel(int c) {
        // Linearizes one 0–255 sRGB channel: small values scale linearly and the rest follow the
        // 2.4 power curve.
        double s = c / 255.0;
        return s <= 0.04045 ? s / 12.92 : Math.pow((s + 0.055) / 1.055, 2.4);
    }

    /** WCAG contrast ratio of {@code fg} over {@code bg}; alphas are resolved against {@code bg}. */
    public static double contrast(int fg, int bg) {
        // The lighter luminance always goes in the numerator, so swapping colors never inverts the
        // ratio. It ranges from 1 to 21; white on black gives 1.05 / 0.05 = 21.
        double l1 = luminance(over(fg, bg));
        double l2 = luminance(bg & 0xFFFFFF);
        return (Math.max(l1, l2) + 0.05) / (Math.min(l1, l2) + 0.05);
    }

    /** Frosted card surface. */
    public static int glassCard(boolean onLight) {
        // Light-ink skies, which are the dark ones, get the more opaque variant: alpha 0xC7
        // instead of 0x8C for cards, and likewise for controls and inputs.
        return onLight ? GLASS_CARD : 0x8CFFFFFF;
    }

    /** Frosted floating control. */
    public static int glassControl(boolean onLight) {
        return onLight ? GLASS_CONTROL : 0x80FFFFFF;
    }

    /** Frosted input well. */
    public static int glassInput(boolean onLight) {
        return onLight ? GLASS_INPUT : 0xB3FFFFFF;
    }

    /** Motion gate: the user setting, a non-zero animator scale, and no power saving. */
    public static boolean motionAllowed(boolean setting, float animatorScale, boolean powerSave) {
        // Only an animator scale of exactly zero disables motion; any nonzero scale, however
        // small, allows it.
        return setting && animatorScale != 0f && !powerSave;
    }

}
