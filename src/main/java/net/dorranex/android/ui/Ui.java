/*
 * Static helpers for building screens in code: dp and colour conversion, styled text, buttons,
 * banners and layout params, plus inset and focus handling. applyInsets attaches one InsetOwner
 * per root view, kept in a weak map. The owner pads the root for system bars, cutout and keyboard
 * on top of the root's starting padding. After any inset change, height change or focus change, it
 * posts a single pass that scrolls the focused view into its nearest ScrollView, keeping a
 * registered primary action in view too. Calling applyInsets again on the same root only swaps the
 * primary action and requests a new inset pass.
 */
package net.dorranex.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import net.dorranex.android.R;
import net.dorranex.android.core.InsetFocusRules;
import net.dorranex.android.ui.mesh.MeshTheme;

/** Small programmatic UI helpers. */
final class Ui {
  private Ui() {}

  /**
   * The result is rounded to whole pixels; for example, 16dp at density 2.625 gives 42.
   */
  static int dp(Context context, float value) {
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  static int color(Context context, int resId) {
    return context.getResources().getColor(resId, context.getTheme());
  }

  static void applyInsets(View root) {
    applyInsets(root, null);
  }

  /**
   * Listeners are registered only the first time a root is seen, so repeated calls never stack
   * duplicate listeners. requestApplyInsets triggers a fresh inset pass, which schedules a scroll
   * that takes the new primary action into account.
   */
  static void applyInsets(View root, View primaryAction) {
    InsetOwner owner = OWNERS.get(root);
    if (owner == null) {
      owner = new InsetOwner(root);
      OWNERS.put(root, owner);
      root.setOnApplyWindowInsetsListener(owner);
      root.addOnLayoutChangeListener(owner);
      root.getViewTreeObserver().addOnGlobalFocusChangeListener(owner);
    }
    owner.setPrimaryAction(primaryAction);
    root.requestApplyInsets();
  }

  /**
   * Pads the root for system bars, display cutout and IME insets, and scrolls
   * the focused view into sight, keeping the primary action visible when set.
   */
  private static final class InsetOwner implements View.OnApplyWindowInsetsListener,
      View.OnLayoutChangeListener, ViewTreeObserver.OnGlobalFocusChangeListener, Runnable {
    /**
     * Weak references mean the owner does not by itself keep the root or the action view alive.
     */
    private final WeakReference<View> rootRef;
    /**
     * The root's padding at construction is handed to base once. Each side's final padding comes
     * from base for that side's inset, not from the current, already-inset padding, so repeated
     * passes do not add up.
     */
    private final InsetFocusRules.BasePadding base = new InsetFocusRules.BasePadding();
    /**
     * Scratch rectangles reused by every scroll pass.
     */
    private final Rect focusRect = new Rect();
    private final Rect actionRect = new Rect();
    private WeakReference<View> actionRef;

    InsetOwner(View root) {
      rootRef = new WeakReference<View>(root);
      base.captureOnce(root.getPaddingLeft(), root.getPaddingTop(),
          root.getPaddingRight(), root.getPaddingBottom());
    }

    void setPrimaryAction(View action) {
      actionRef = action == null ? null : new WeakReference<View>(action);
    }

    @Override
    public WindowInsets onApplyWindowInsets(View root, WindowInsets insets) {
      int left, top, right, bottom;
      // On R and later, the typed API names the keyboard inset explicitly alongside system bars
      // and cutout. Older versions fall back to the system window insets.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Insets raw = insets.getInsets(WindowInsets.Type.systemBars()
            | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
        left = raw.left;
        top = raw.top;
        right = raw.right;
        bottom = raw.bottom;
      } else {
        left = insets.getSystemWindowInsetLeft();
        top = insets.getSystemWindowInsetTop();
        right = insets.getSystemWindowInsetRight();
        bottom = insets.getSystemWindowInsetBottom();
      }
      int finalLeft = base.left(left);
      int finalTop = base.top(top);
      int finalRight = base.right(right);
      int finalBottom = base.bottom(bottom);
      // Padding is set only when a side changed, because setPadding requests a new layout each
      // time.
      if (root.getPaddingLeft() != finalLeft || root.getPaddingTop() != finalTop
          || root.getPaddingRight() != finalRight
          || root.getPaddingBottom() != finalBottom) {
        root.setPadding(finalLeft, finalTop, finalRight, finalBottom);
      }
      schedule(root);
      // Insets are consumed here so child views do not apply them a second time.
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? WindowInsets.CONSUMED
          : insets.consumeSystemWindowInsets();
    }

    @Override
    public void onLayoutChange(View root, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
      // Only height changes, such as the keyboard resizing the root, trigger a pass; width-only
      // changes are ignored.
      if (bottom - top != oldBottom - oldTop) schedule(root);
    }

    @Override
    public void onGlobalFocusChanged(View oldFocus, View newFocus) {
      View root = rootRef.get();
      if (root != null && newFocus != null) schedule(root);
    }

    /**
     * Removing before posting collapses several triggers in the same frame into one run after
     * layout.
     */
    private void schedule(View root) {
      root.removeCallbacks(this);
      root.post(this);
    }

    @Override
    public void run() {
      View root = rootRef.get();
      // The root may have been collected or detached between posting and running.
      if (root == null || !root.isAttachedToWindow()) return;
      View focus = root.findFocus();
      if (focus == null) return;
      ScrollView scroll = scrollAbove(focus, root);
      if (scroll == null || scroll.getChildCount() == 0) return;
      // The focused view's bounds are converted into the ScrollView's coordinates so
      // InsetFocusRules can compare them with the scroll offset, height and padding, keeping a
      // 16dp margin.
      focus.getDrawingRect(focusRect);
      scroll.offsetDescendantRectToMyCoords(focus, focusRect);
      int spacing = dp(scroll.getContext(), 16);
      View action = actionRef == null ? null : actionRef.get();
      int delta;
      // The action is kept in view only when it is visible, is not the focused view itself, and
      // sits in the same ScrollView; otherwise only the focused view is revealed.
      if (action != null && action.getVisibility() == View.VISIBLE
          && action != focus && isInside(action, scroll)) {
        action.getDrawingRect(actionRect);
        scroll.offsetDescendantRectToMyCoords(action, actionRect);
        delta = InsetFocusRules.revealDeltaWithAction(
            focusRect.top, focusRect.bottom, actionRect.top, actionRect.bottom,
            scroll.getScrollY(), scroll.getHeight(), scroll.getPaddingTop(),
            scroll.getPaddingBottom(), spacing);
      } else {
        delta = InsetFocusRules.revealDelta(focusRect.top, focusRect.bottom,
            scroll.getScrollY(), scroll.getHeight(), scroll.getPaddingTop(),
            scroll.getPaddingBottom(), spacing);
      }
      if (delta != 0) scroll.scrollBy(0, delta);
    }

    /**
     * The walk stops at the root, so a ScrollView outside the root is never scrolled.
     */
    private static ScrollView scrollAbove(View view, View root) {
      ViewParent parent = view.getParent();
      while (parent instanceof View) {
        View node = (View) parent;
        if (node instanceof ScrollView) return (ScrollView) node;
        if (node == root) return null;
        parent = node.getParent();
      }
      return null;
    }

    /**
     * Follows the parent chain upward, returning true as soon as it meets the ancestor.
     */
    private static boolean isInside(View view, View ancestor) {
      ViewParent parent = view.getParent();
      while (parent instanceof View) {
        if (parent == ancestor) return true;
        parent = parent.getParent();
      }
      return false;
    }
  }

  static TextView text(Context context, CharSequence value, float sp, int colorId, boolean bold) {
    TextView view = new TextView(context);
    view.setText(value);
    view.setTextSize(sp);
    view.setTextColor(color(context, colorId));
    view.setTypeface(MeshTheme.sans(context, bold));
    return view;
  }

  /**
   * Both setMinHeight and setMinimumHeight are set because TextView and View each enforce their
   * own floor, giving a 48dp touch target. Clearing the state list animator removes the default
   * press elevation.
   */
  static Button primaryButton(Context context, CharSequence value) {
    Button button = new Button(context);
    button.setText(value);
    button.setAllCaps(false);
    button.setTextSize(16);
    button.setTypeface(MeshTheme.sans(context, true));
    button.setTextColor(color(context, R.color.on_primary));
    button.setBackgroundResource(R.drawable.bg_button_primary);
    button.setMinHeight(dp(context, 48));
    button.setMinimumHeight(dp(context, 48));
    button.setPadding(dp(context, 18), dp(context, 8), dp(context, 18), dp(context, 8));
    button.setStateListAnimator(null);
    return button;
  }

  static Button secondaryButton(Context context, CharSequence value) {
    Button button = new Button(context);
    button.setText(value);
    button.setAllCaps(false);
    button.setTextSize(15);
    button.setTypeface(MeshTheme.sans(context, true));
    button.setTextColor(color(context, R.color.text));
    button.setBackgroundResource(R.drawable.bg_button_secondary);
    button.setMinHeight(dp(context, 48));
    button.setMinimumHeight(dp(context, 48));
    button.setPadding(dp(context, 16), dp(context, 8), dp(context, 16), dp(context, 8));
    button.setStateListAnimator(null);
    return button;
  }

  /**
   * Built on secondaryButton with empty text so only the icon shows, tinted to the text colour.
   * The content description is the button's only accessible label.
   */
  static Button iconButton(Context context, int iconRes, String description) {
    Button button = secondaryButton(context, "");
    Drawable icon = AppCompatResources.getDrawable(context, iconRes);
    if (icon != null) icon.setTint(color(context, R.color.text));
    button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
    button.setGravity(Gravity.CENTER);
    button.setContentDescription(description);
    button.setMinWidth(dp(context, 48));
    button.setMinimumWidth(dp(context, 48));
    button.setPadding(dp(context, 8), 0, dp(context, 8), 0);
    return button;
  }

  /**
   * Same layout as iconButton, but on the primary style, with the icon tinted to contrast with the
   * primary background.
   */
  static Button primaryIconButton(Context context, int iconRes, String description) {
    Button button = primaryButton(context, "");
    Drawable icon = AppCompatResources.getDrawable(context, iconRes);
    if (icon != null) icon.setTint(color(context, R.color.on_primary));
    button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
    button.setGravity(Gravity.CENTER);
    button.setMinWidth(dp(context, 48));
    button.setMinimumWidth(dp(context, 48));
    button.setPadding(dp(context, 12), 0, dp(context, 12), 0);
    button.setContentDescription(description);
    return button;
  }

  /**
   * The message view is tagged "message" so setBannerMessage can find and update it later.
   */
  static LinearLayout banner(Context context, int background, CharSequence value, int colorId) {
    LinearLayout row = new LinearLayout(context);
    row.setOrientation(LinearLayout.VERTICAL);
    row.setBackgroundResource(background);
    int p = dp(context, 12);
    row.setPadding(p, p, p, p);
    TextView message = text(context, value, 14, colorId, false);
    message.setTag("message");
    row.addView(message);
    return row;
  }

  static LinearLayout.LayoutParams matchWrap(Context context, int topDp, int bottomDp) {
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
    params.topMargin = dp(context, topDp);
    params.bottomMargin = dp(context, bottomDp);
    return params;
  }

  /**
   * Does nothing for a view that has no descendant tagged "message".
   */
  static void setBannerMessage(View row, CharSequence value) {
    TextView message = row.findViewWithTag("message");
    if (message != null) message.setText(value);
  }

  static void tint(TextView view, int colorId) {
    view.setTextColor(ColorStateList.valueOf(color(view.getContext(), colorId)));
  }

  /**
   * Accessibility headings exist only from API 28, so older versions are left unchanged.
   */
  static void heading(View view) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) view.setAccessibilityHeading(true);
  }

  static void describe(View view, CharSequence description) {
    view.setContentDescription(description);
  }

  static void centerContent(LinearLayout page) {
    page.setGravity(Gravity.CENTER);
  }

  /** Hides the soft keyboard for the currently focused view, if any. */
  static void hideKeyboard(Activity activity) {
    View focus = activity.getCurrentFocus();
    if (focus == null) return;
    InputMethodManager input = (InputMethodManager)
        activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    if (input != null) input.hideSoftInputFromWindow(focus.getWindowToken(), 0);
  }

  /**
   * Weak keys let an entry disappear once its root view is collected, and the map is what lets
   * applyInsets reuse an existing owner.
   */
  private static final WeakHashMap<View, InsetOwner> OWNERS =
      new WeakHashMap<View, InsetOwner>();
}
