/*
 * Measures and places child views in rows that wrap to the available width, with one spacing value
 * used both between neighbours and between rows. onMeasure walks the visible children to find the
 * widest row and the summed row heights, then onLayout repeats the same walk to position each
 * child from its measured size. The two walks must wrap at the same child or the placed rows will
 * not match the measured height. For example, with an inner width of 300, a gap of 8 and children
 * 100 wide and 40 tall, the third child starts a second row and the height is 40 + 8 + 40 = 88.
 */
package net.dorranex.android.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children left to right and starts a new row when the next one does not fit. The gap
 * goes between neighbours and between rows; padding is respected and GONE children take no room.
 */
final class WrapLayout extends ViewGroup {
    private int gap;

    WrapLayout(Context context) {
        super(context);
    }

    /**
     * The gap changes both size and positions, so a new measure and layout pass is requested
     * rather than just a redraw.
     */
    void setGap(int px) {
        gap = px;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // Unbounded width means everything fits on one row.
        int limit = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // x is the width of the current row so far, without a trailing gap, and widest keeps the
        // largest row width seen, which becomes the content width.
        int x = 0, rowHeight = 0, height = 0, widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth();
            // The x > 0 check keeps a child wider than the limit from opening an empty row; it
            // simply occupies a row of its own.
            if (x > 0 && x + gap + w > limit) {
                height += rowHeight + gap;
                x = 0;
                rowHeight = 0;
            }
            x += (x > 0 ? gap : 0) + w;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            widest = Math.max(widest, x);
        }
        // The last row is added without a following gap, since gaps only separate rows.
        height += rowHeight;
        // resolveSize takes the exact size under EXACTLY, caps the wanted size under AT_MOST, and
        // otherwise uses the wanted size with padding added.
        setMeasuredDimension(
                resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int limit = r - l - getPaddingRight();
        int x = left, y = getPaddingTop(), rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // Here x is absolute and already includes the gap after the previous child, so
            // comparing x + w with the right edge matches the measuring test.
            if (x > left && x + w > limit) {
                y += rowHeight + gap;
                x = left;
                rowHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            // The gap is added ahead of the next child; it does not count against the limit
            // because the check uses only x + w.
            x += w + gap;
            rowHeight = Math.max(rowHeight, h);
        }
    }
}
