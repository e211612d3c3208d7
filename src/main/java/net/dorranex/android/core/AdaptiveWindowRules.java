/*
 * Pure arithmetic for window width, sidebar width, scroll clamping and bottom-following, with
 * twoPane as the shared 600dp breakpoint that sidebarWidthDp builds on.
 */
package net.dorranex.android.core;

/** Framework-free adaptive-shell metrics for plain JVM regression coverage. */
public final class AdaptiveWindowRules {
    private AdaptiveWindowRules() {}

    public static int widthDp(int totalWidthPx, int paddingStartPx, int paddingEndPx, float density) {
        // Padding larger than the width clamps to 0 before dividing, and the cast truncates: 1080
        // px with no padding at density 2.75 gives 392 dp.
        return (int) (Math.max(0, totalWidthPx - paddingStartPx - paddingEndPx) / density);
    }

    public static int sidebarWidthDp(int windowWidthDp) {
        // At 700dp, min(320, 340) gives 320; at 600dp it gives 240; below 600 it gives 0.
        return twoPane(windowWidthDp) ? Math.min(320, windowWidthDp - 360) : 0;
    }

    public static int scrollY(int requestedY, int contentHeightPx, int viewportHeightPx) {
        // Content shorter than the viewport gives maxY 0, so every request clamps to 0.
        int maxY = Math.max(0, contentHeightPx - viewportHeightPx);
        return Math.max(0, Math.min(requestedY, maxY));
    }

    /** True when the live viewport is within tolerance of the bottom edge. */
    public static boolean followBottom(
            int contentHeightPx,
            int scrollYPx,
            int viewportHeightPx,
            int tolerancePx) {
        return contentHeightPx - scrollYPx - viewportHeightPx <= tolerancePx;
    }

    public static boolean twoPane(int windowWidthDp) {
        return windowWidthDp >= 600;
    }
}
