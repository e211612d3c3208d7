package net.dorranex.android.ui.mesh;

import java.util.Calendar;

/**
 * Pure workings of the sky background: hour table, palette stops, adaptive
 * ink mode, and the named time constants.
 */
public final class SkyPalette {

    private SkyPalette() {
    }

    /** Light chrome ink shows from 19:00 to 04:30 local hour, dark ink otherwise. */
    public static final float LIGHT_INK_STARTS = 19f;
    public static final float LIGHT_INK_ENDS = 4.5f;

    /** Background fade on ink change and cloud-drift idle timeout. */
    public static final long FADE_MS = 800L;
    public static final long IDLE_MS = 20_000L;

    /** Gradient stops at 0 / .55 / 1. */
    public static final float[] STOPS = {0f, 0.55f, 1f};

    /**
     * HOURS[i] pairs with COLORS[i]; both hold 13 entries in ascending hour order. The repeated
     * 4.5 and 19 give hard color cuts at the two ink switch times.
     */
    private static final float[] HOURS =
            {0f, 3.5f, 4.5f, 4.5f, 6f, 7f, 11f, 16.5f, 18f, 19f, 19f, 21f, 24f};

    private static final int[] NIGHT = {0xFF0B1424, 0xFF1B2A45, 0xFF2C3D5C};
    private static final int[] PRE_DAWN = {0xFF464F8E, 0xFF5E5C94, 0xFF6A5C78};
    private static final int[] DAWN_START = {0xFF908FCB, 0xFFB2A2CC, 0xFFD4A49B};
    private static final int[] DAWN = {0xFFC3BBEA, 0xFFDCC2E2, 0xFFF8CDB4};
    private static final int[] MORNING = {0xFFC2DBF4, 0xFFD9E9F8, 0xFFEEF1F6};
    private static final int[] MIDDAY = {0xFF86B6E8, 0xFFAED3F2, 0xFFD2E5F3};
    private static final int[] GOLDEN = {0xFFF7D3A9, 0xFFF7B97C, 0xFFF29A4C};
    private static final int[] GOLDEN_LATE = {0xFFE09272, 0xFFD88365, 0xFFD47A5C};
    private static final int[] TWILIGHT_START = {0xFF53548F, 0xFF62548C, 0xFF6C5476};

    private static final int[][] COLORS = {
            NIGHT, NIGHT, PRE_DAWN, DAWN_START, DAWN, MORNING, MIDDAY,
            MIDDAY, GOLDEN, GOLDEN_LATE, TWILIGHT_START, NIGHT, NIGHT};

    /** Cloud mask alpha: 10 over light ink, 190 over dark ink. */
    public static final int CLOUD_ALPHA_LIGHT_INK = 10;
    public static final int CLOUD_ALPHA_DARK_INK = 190;

    public static float localHour(Calendar now) {
        // Minute resolution: 7:30 gives 7.5, and seconds are dropped.
        return now.get(Calendar.HOUR_OF_DAY) + now.get(Calendar.MINUTE) / 60f;
    }

    /** Palette colors (top, mid, bottom) at the given local hour, wrapped into [0,24). */
    public static int[] colors(float hour) {
        float t = wrap(hour);
        int index = 0;
        // Stops at index 11 so index + 1 stays in range. An hour equal to a repeated entry moves
        // past the zero-length segment, so span is never 0. Example: t = 5.25 falls in 4.5 to 6
        // with local 0.5.
        while (index < HOURS.length - 2 && t >= HOURS[index + 1]) {
            index++;
        }
        float span = HOURS[index + 1] - HOURS[index];
        float local = (t - HOURS[index]) / span;
        int[] result = new int[3];
        for (int channel = 0; channel < 3; channel++) {
            result[channel] = blend(COLORS[index][channel], COLORS[index + 1][channel], local);
        }
        return result;
    }

    /** Per-channel RGB lerp with an opaque result. */
    public static int blend(int from, int to, float t) {
        // Input alphas are ignored; only RGB is interpolated.
        int out = 0xFF000000;
        for (int shift = 0; shift <= 16; shift += 8) {
            float a = (from >> shift) & 0xFF;
            float b = (to >> shift) & 0xFF;
            out |= Math.round(a + (b - a) * t) << shift;
        }
        return out;
    }

    /** Gradient color at fraction {@code t} across the three stops at {@link #STOPS}. */
    public static int gradientAt(int[] colors, float t) {
        float u = Math.max(0f, Math.min(1f, t));
        float mid = STOPS[1];
        if (u <= mid) {
            // Example: u = 0.275 is halfway from the top color to the middle one.
            return blend(colors[0], colors[1], u / mid);
        }
        return blend(colors[1], colors[2], (u - mid) / (STOPS[2] - mid));
    }

    /** Whether light ink reads on the sky at this hour. */
    public static boolean usesLightInk(float hour) {
        float t = wrap(hour);
        return t < LIGHT_INK_ENDS || t >= LIGHT_INK_STARTS;
    }

    /** Phase name from the hour table. */
    public static String phase(float hour) {
        float t = wrap(hour);
        // Boundaries follow HOURS. From 19 to 21 is "twilight" even though light ink already
        // applies.
        if (t < 4.5f) return "night";
        if (t < 7f) return "dawn";
        if (t < 11f) return "morning";
        if (t < 16.5f) return "midday";
        if (t < 19f) return "golden";
        if (t < 21f) return "twilight";
        return "night";
    }

    /** Cloud mask alpha matching the usesLightInk() branch. */
    public static int cloudAlpha(float hour) {
        return usesLightInk(hour) ? CLOUD_ALPHA_LIGHT_INK : CLOUD_ALPHA_DARK_INK;
    }

    /** 0–255 fade overlay alpha during an ink change; 255 once settled or motion is off. */
    public static int fadeAlpha(boolean motionAllowed, long sinceChangeMs) {
        if (!motionAllowed || sinceChangeMs >= FADE_MS) return 255;
        // Negative elapsed time shows only the old sky. Example: 400 ms gives round(127.5) = 128.
        if (sinceChangeMs <= 0) return 0;
        return Math.round(255f * sinceChangeMs / FADE_MS);
    }

    /** Cloud drift runs while motion is allowed and the view became visible less than IDLE_MS ago. */
    public static boolean isDrifting(boolean motionAllowed, long sinceActivityMs) {
        // Negative elapsed time stops the drift.
        return motionAllowed && sinceActivityMs >= 0 && sinceActivityMs < IDLE_MS;
    }

    /** Wrap into [0,24). */
    private static float wrap(float hour) {
        // Java % keeps the sign, so adding 24 and taking % again maps -1 to 23 and 25 to 1.
        return ((hour % 24f) + 24f) % 24f;
    }
}
