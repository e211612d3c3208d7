/*
 * Checks that WrapLayout places visible children left to right with the set gap between them. It
 * starts a new row when the next child would pass the right padding, and leaves GONE children out
 * of both measuring and placement. With an unspecified width, all visible children stay on one
 * row.
 */
package net.dorranex.android.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WrapLayoutTest {
    @Test
    public void wrapsRowsInsidePaddingAndSkipsGoneChildren() {
        WrapLayout layout = new WrapLayout(RuntimeEnvironment.getApplication());
        layout.setGap(4);
        layout.setPadding(10, 5, 10, 5);
        View[] chips = new View[4];
        for (int i = 0; i < chips.length; i++) {
            chips[i] = new View(RuntimeEnvironment.getApplication());
            layout.addView(chips[i], new ViewGroup.LayoutParams(40, 20));
        }
        chips[2].setVisibility(View.GONE);
        // 90px inside the padding holds two 40px chips and the gap between them, not three.
        layout.measure(View.MeasureSpec.makeMeasureSpec(110, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(110, layout.getMeasuredWidth());
        assertEquals(5 + 20 + 4 + 20 + 5, layout.getMeasuredHeight());
        layout.layout(0, 0, 110, layout.getMeasuredHeight());
        // Chip 1 sits at 10 + 40 + 4 = 54. Chip 3 starts row two at 5 top padding + 20 row height
        // + 4 gap = 29. The {0, 0} entry only fills index 2, which the loop skips because that
        // chip is GONE.
        int[][] expected = {{10, 5}, {54, 5}, {0, 0}, {10, 29}};
        for (int i : new int[] {0, 1, 3}) {
            assertEquals("left " + i, expected[i][0], chips[i].getLeft());
            assertEquals("top " + i, expected[i][1], chips[i].getTop());
            assertEquals(40, chips[i].getWidth());
        }

        // Without a width bound everything stays on one row.
        layout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(10 + 40 + 4 + 40 + 4 + 40 + 10, layout.getMeasuredWidth());
        // With three visible chips on one row, the height is 5 + 20 + 5.
        assertEquals(30, layout.getMeasuredHeight());
    }
}
