/*
 * Builds a bar with a search circle, a track of three equal tab labels over a sliding dark
 * capsule, and an account circle, wiring each tap to its callback. Tapping a label first moves the
 * capsule through select with animation, then reports the index to Selection. Capsule width,
 * capsule position and label text size all derive from the track width, so each track layout
 * refits the labels and re-places the capsule without animation. The selected field carries the
 * current index between those layouts.
 */
package net.dorranex.android.ui.mesh;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Glass search circle, sliding tab capsule over three labels, and an account circle. */
public final class TopBar extends LinearLayout {
  /**
   * Receives the tapped index, 0 to 2, after the bar has already moved its capsule there.
   */
  public interface Selection {
    void select(int index);
  }

  private final FrameLayout track;
  private final View capsule;
  /**
   * Its length sets slot = trackWidth / 3 in both fitLabels and select, and must match the names
   * array.
   */
  private final TextView[] labels = new TextView[3];
  /**
   * The 14dp start size scaled by the font scale clamped to 1..2; for example 1.3 gives 18.2 and
   * 0.85 stays at 14.
   */
  private final float maxLabelDp;
  private final Paint labelMeasure = new Paint();
  /** Track width the labels were last fitted to. */
  private int fittedWidth;
  /**
   * Index last passed to select, starting at 0, reapplied after every track layout.
   */
  private int selected;

  public TopBar(Context context, Selection selection, Runnable onSearch, Runnable onAccount) {
    super(context);
    setGravity(Gravity.CENTER_VERTICAL);

    GlassCircle search = new GlassCircle(context, "⌕");
    search.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 27);
    search.setContentDescription("Search");
    search.setOnClickListener(v -> onSearch.run());
    addView(search, new LayoutParams(MeshTheme.dp(context, 48), MeshTheme.dp(context, 48)));

    track = new FrameLayout(context);
    track.setBackground(MeshTheme.rounded(context, MeshTheme.glassControl(MeshTheme.onLightInkSky()), 26, true));
    // Zero width with weight 1 lets the track take all width left between the two 48dp circles.
    LayoutParams trackParams = new LayoutParams(0, MeshTheme.dp(context, 52), 1);
    trackParams.setMargins(MeshTheme.dp(context, 6), 0, MeshTheme.dp(context, 6), 0);
    addView(track, trackParams);

    capsule = new View(context);
    capsule.setBackground(MeshTheme.rounded(context, MeshTheme.INK, 24, false));
    // Width starts at 1 px and select sets it once the track has a width; added before the label
    // row, so the row draws above it.
    FrameLayout.LayoutParams capParams = new FrameLayout.LayoutParams(1, MeshTheme.dp(context, 46));
    capParams.topMargin = MeshTheme.dp(context, 3);
    track.addView(capsule, capParams);

    LinearLayout row = new LinearLayout(context);
    track.addView(row, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    String[] names = {"Home", "Chat", "Projects"};
    maxLabelDp = 14 * Math.max(1f, Math.min(2f, context.getResources().getConfiguration().fontScale));
    for (int index = 0; index < labels.length; index++) {
      TextView label = new TextView(context);
      labels[index] = label;
      label.setText(names[index]);
      label.setTextColor(MeshTheme.INK);
      label.setTypeface(MeshTheme.sans(context, true));
      label.setIncludeFontPadding(false);
      label.setGravity(Gravity.CENTER);
      label.setSingleLine(true);
      label.setFocusable(true);
      label.setClickable(true);
      label.setPadding(MeshTheme.dp(context, 2), 0, MeshTheme.dp(context, 2), 0);
      label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
      label.setContentDescription(names[index]);
      final int tabIndex = index;
      // Capsule and label colours update first, then the caller is told.
      label.setOnClickListener(
          v -> {
            select(tabIndex, true);
            selection.select(tabIndex);
          });
      row.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
    }
    // Refit the labels when the track is laid out; fitLabels skips unchanged widths.
    track.addOnLayoutChangeListener(
        (v, l, t, r, b, ol, ot, orr, ob) -> {
          // Runs on every track layout, and fitting comes first so select sees the final width;
          // the capsule is moved without animation because its width and position follow the
          // track.
          fitLabels();
          select(selected, false);
        });

    GlassCircle account = new GlassCircle(context, "M");
    account.setBackground(
        MeshTheme.pressable(MeshTheme.rounded(context, MeshTheme.PERIWINKLE, 24, false), 0x331D1D1F));
    account.setContentDescription("Account");
    account.setOnClickListener(v -> onAccount.run());
    addView(account, new LayoutParams(MeshTheme.dp(context, 48), MeshTheme.dp(context, 48)));
  }

  /**
   * Shrinks the label text in half-sp steps, down to about 11sp, until every label fits its
   * slot width minus padding.
   */
  private void fitLabels() {
    // A zero width means the track is not laid out yet, and an unchanged width needs no refit.
    int trackWidth = track.getWidth();
    if (trackWidth <= 0 || trackWidth == fittedWidth) return;
    fittedWidth = trackWidth;
    int slot = trackWidth / labels.length;
    float density = getResources().getDisplayMetrics().density;
    // Copies the first label's paint so measuring uses the labels' typeface without touching their
    // own paints.
    labelMeasure.set(labels[0].getPaint());
    // From 14 the loop steps down to exactly 11 and exits untested; from 18.2 it can end at 10.7,
    // since 11.2 is still above 11 and overflowing drops it once more.
    float sp = maxLabelDp;
    outer:
    while (sp > 11) {
      labelMeasure.setTextSize(sp * density);
      for (TextView label : labels) {
        CharSequence text = label.getText();
        if (labelMeasure.measureText(text, 0, text.length())
            > slot - label.getPaddingLeft() - label.getPaddingRight()) {
          sp -= 0.5f;
          continue outer;
        }
      }
      break;
    }
    // Sizes are in px here, and equal sizes are skipped to avoid a needless relayout; any relayout
    // re-enters fitLabels and returns early on the unchanged width.
    float targetPx = sp * density;
    for (TextView label : labels) {
      if (label.getTextSize() != targetPx) label.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetPx);
    }
  }

  /**
   * Callers pass 0 to 2; before the track has a width, slot is 0, so the capsule is 1 px wide at
   * 3dp until the layout listener calls again.
   */
  public void select(int index, boolean animated) {
    selected = index;
    int slot = track.getWidth() / labels.length;
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) capsule.getLayoutParams();
    // Six dp narrower than a slot and shifted 3dp in, leaving 3dp each side; at density 1 with
    // slot 120, width is 114 and index 2 moves it to 243.
    int capWidth = Math.max(1, slot - MeshTheme.dp(getContext(), 6));
    // Only request a layout when the capsule width actually changed.
    if (params.width != capWidth) {
      params.width = capWidth;
      capsule.setLayoutParams(params);
    }
    float target = slot * index + MeshTheme.dp(getContext(), 3);
    // Stops a running slide so it cannot finish at an old target after this call.
    capsule.animate().cancel();
    if (animated && MeshTheme.motion(getContext())) {
      capsule.animate().translationX(target).setDuration(350).setInterpolator(new OvershootInterpolator(0.5f)).start();
    } else {
      capsule.setTranslationX(target);
    }
    // The selected label is light on the dark capsule; the others stay dimmed ink.
    for (int i = 0; i < labels.length; i++) {
      labels[i].setTextColor(i == index ? MeshTheme.INK_ON : MeshTheme.SECONDARY);
      labels[i].setSelected(i == index);
    }
  }
}
