package net.dorranex.android.core;

/**
 * Pure geometry policy for IME/navigation safe areas and movement between focusable form controls.
 */
public final class InsetFocusRules {
    private InsetFocusRules() {}

    /**
     * Returns the signed scroll delta required to expose an item inside a reduced viewport.
     *
     * <p>The reduced window begins {@code topInset} below {@code viewportTop} and ends
     * {@code bottomInset} above the viewport's bottom edge. A negative value scrolls upward and
     * favours the item's top edge when it cannot fit whole. An empty reduced window yields 0.
     */
    public static int revealDelta(
            int itemTop,
            int itemBottom,
            int viewportTop,
            int viewportHeight,
            int topInset,
            int bottomInset,
            int margin) {
        // A negative margin is treated as zero.
        int comfort = Math.max(0, margin);
        // Example: viewportTop 0, height 1000, insets 100 and 300 give a window of 100..700. An
        // item at 650..750 with margin 0 needs +50.
        return delta(itemTop - comfort, itemBottom + comfort,
                viewportTop + topInset, viewportTop + viewportHeight - bottomInset);
    }

    /**
     * Reveals a focused form item without giving up a reserved primary action area of
     * {@code actionHeight}. When the span from the item to the last item fits, that whole span is
     * revealed; otherwise only the focused item is.
     */
    public static int revealDeltaWithAction(
            int itemTop,
            int itemBottom,
            int lastItemTop,
            int lastItemBottom,
            int viewportTop,
            int viewportHeight,
            int topInset,
            int actionHeight,
            int margin) {
        int comfort = Math.max(0, margin);
        int top = viewportTop + topInset;
        int bottom = viewportTop + viewportHeight - actionHeight;
        // The span is tried only when the last item lies below the focused one.
        if (lastItemBottom > itemBottom && lastItemTop >= itemTop) {
            int completeTop = itemTop - comfort;
            int completeBottom = lastItemBottom + comfort;
            // Falls back to the focused item alone when the span cannot fit, so the focused field
            // is never pushed out of view.
            if (completeBottom - completeTop <= bottom - top) {
                return delta(completeTop, completeBottom, top, bottom);
            }
        }
        return delta(itemTop - comfort, itemBottom + comfort, top, bottom);
    }

    private static int delta(int start, int end, int top, int bottom) {
        // A window shrunk to nothing by insets never scrolls.
        if (bottom <= top) return 0;
        if (end - start > bottom - top) return start - top; // too tall: keep the focused beginning.
        // Positive values scroll down so the item's bottom edge meets the window's bottom edge.
        if (end > bottom) return end - bottom;
        if (start < top) return start - top;
        return 0;
    }

    /** Returns the index of the next form focus target, or -1 when the form ends. */
    public static int nextIndex(int currentIndex, int itemCount) {
        // Example: nextIndex(1, 3) is 2, and nextIndex(2, 3) is -1.
        return endsForm(currentIndex, itemCount) ? -1 : currentIndex + 1;
    }

    /** Reports whether the index is the last form item; an empty form ({@code itemCount <= 0}) always ends. */
    public static boolean endsForm(int currentIndex, int itemCount) {
        return itemCount <= 0 || currentIndex >= itemCount - 1;
    }

    /**
     * Base padding captured once; each edge adds the current non-negative system inset on top of it.
     */
    public static final class BasePadding {
        private boolean captured;
        private int left;
        private int top;
        private int right;
        private int bottom;

        /** Captures the first base snapshot and ignores every later value. */
        public boolean captureOnce(int left, int top, int right, int bottom) {
            // Later calls are ignored so padding that already includes a system inset is never
            // captured as the base, which would add the inset twice.
            if (captured) return false;
            captured = true;
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            return true;
        }

        public boolean isCaptured() {
            return captured;
        }

        public int left(int systemLeft) {
            // Negative system insets are clamped to 0, so padding never shrinks below the captured
            // base.
            return left + Math.max(0, systemLeft);
        }

        public int top(int systemTop) {
            return top + Math.max(0, systemTop);
        }

        public int right(int systemRight) {
            return right + Math.max(0, systemRight);
        }

        public int bottom(int systemBottom) {
            return bottom + Math.max(0, systemBottom);
        }
    }
}
