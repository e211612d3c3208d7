/*
 * Builds a fixed "mesh" text view in the Newsreader Medium font at 40sp, coloured with the theme's
 * sky text.
 */
package net.dorranex.android.ui.mesh;

import android.content.Context;

import androidx.appcompat.widget.AppCompatTextView;

import net.dorranex.android.R;

/** Newsreader Medium 40sp "mesh" wordmark. */
public final class Wordmark extends AppCompatTextView {
  public Wordmark(Context context) {
    super(context);
    setText("mesh");
    // Resources.getFont needs API 26 or later.
    setTypeface(context.getResources().getFont(R.font.newsreader_medium));
    setTextSize(40);
    setTextColor(MeshTheme.skyText());
    setIncludeFontPadding(false);
  }
}
