package net.dorranex.android.core;

/**
 * Adaptive bottom composer layout. The room left for the text field is the window width
 * minus the fixed chrome, the row's buttons and the input's own padding. When that room
 * is too narrow to hold a typical prompt, the composer is stacked.
 *
 * <p>The target is denominated in <em>scaled</em> points so it grows with the user's
 * text-size setting: larger type, the same wanted room, the same earlier wrap.
 */
public final class ComposerLayoutRules {

    /** Width of one 48dp touch target. */
    static final float BUTTON_DP = 48f;

    /** Fixed horizontal chrome around the composer row. */
    static final float CHROME_DP = 48f;

    /** The input's internal horizontal padding. */
    static final float INPUT_PADDING_DP = 32f;

    /** The room the field needs to hold a useful prompt at a font scale of 1. */
    static final float WANTED_TEXT_DP = 120f;

    /** Number of buttons counted on the composer row. */
    static final int ROW_BUTTONS = 3;

    private ComposerLayoutRules() {}

    /** True when the composer cannot keep everything on one row without crushing the field. */
    public static boolean stacked(float windowWidthDp, float fontScale) {
        // The fixed cost is 48 + 3 * 48 + 32 = 224dp. At 360dp the spare room is 136dp, which fits
        // the 120dp target at scale 1, but scale 1.2 wants 144dp and stacks.
        float spare = windowWidthDp - CHROME_DP - ROW_BUTTONS * BUTTON_DP - INPUT_PADDING_DP;
        // Font scales below 1 never shrink the target, so at scale 1 and below any width under
        // 344dp stacks.
        float wanted = WANTED_TEXT_DP * Math.max(1f, fontScale);
        return spare < wanted;
    }
}
