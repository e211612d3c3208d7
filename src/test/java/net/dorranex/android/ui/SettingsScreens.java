package net.dorranex.android.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Helpers for the Settings and Setup tests: walk an activity's view tree and wait for background work to land. */
final class SettingsScreens {
  private SettingsScreens() {}

  static List<View> all(Activity activity) {
    List<View> out = new ArrayList<>();
    collect(activity.getWindow().getDecorView(), out);
    return out;
  }

  private static void collect(View view, List<View> out) {
    out.add(view);
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
    }
  }

  /** The TextViews whose text equals the given string, in tree order. */
  static List<TextView> withText(Activity activity, String text) {
    List<TextView> out = new ArrayList<>();
    for (View view : all(activity)) {
      if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) out.add((TextView) view);
    }
    return out;
  }

  static TextView hinted(Activity activity, String hint) {
    for (View view : all(activity)) {
      if (view instanceof TextView && hint.contentEquals(String.valueOf(((TextView) view).getHint()))) return (TextView) view;
    }
    throw new AssertionError("no field hinted " + hint);
  }

  /** Runs the main looper until the text shows, for up to three seconds. */
  static boolean await(Activity activity, String text) throws InterruptedException {
    return until(() -> !withText(activity, text).isEmpty());
  }

  static boolean until(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 60; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return true;
      Thread.sleep(50);
    }
    return false;
  }
}
