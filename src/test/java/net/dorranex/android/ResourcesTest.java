/*
 * Checks that resource ids resolve against the app's compiled resources under Robolectric,
 * covering a string, a plural, a color, a font and a theme. Each lookup goes through a different
 * resource type, so a mismatched id fails here rather than on a device.
 */
package net.dorranex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The committed R.java ids reach the resources that aapt compiled. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
  @Test
  public void committedIdsResolve() {
    Context context = RuntimeEnvironment.getApplication();
    assertEquals("DorraNex", context.getString(R.string.app_name));
    // The count is passed twice: once to pick the plural form and once as the format argument.
    assertEquals("3 images", context.getResources().getQuantityString(R.plurals.attachment_image_count, 3, 3));
    // The expected value is ARGB with full alpha, which is how getColor returns an opaque color.
    assertEquals(0xFF1D1D1F, context.getColor(R.color.text));
    Typeface font = context.getResources().getFont(R.font.inter_regular);
    assertNotNull(font);
    ContextThemeWrapper themed = new ContextThemeWrapper(context, R.style.Theme_DorraNex);
    // Reading windowBackground through a themed wrapper confirms the style id points at a theme
    // that actually sets attributes.
    TypedArray attrs = themed.obtainStyledAttributes(new int[] {android.R.attr.windowBackground});
    assertTrue(attrs.hasValue(0));
    attrs.recycle();
  }
}
