/*
 * Builds the two collapsible sections shown for a run: the model's thinking text and the list of
 * tool steps. Each public builder returns null when there is nothing to show; otherwise it returns
 * a column with a clickable header above a body view. bind reads the open state stored in the
 * shared RunDetail.Expansion under a per-run key, and each header click toggles and reapplies that
 * state. Because the state lives in the Expansion, rebuilding these views with the same Expansion
 * keeps each section open or closed. apply hides the body with GONE when the section is closed and
 * adds a preview to the header only while it is closed.
 */
package net.dorranex.android.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import net.dorranex.android.R;
import net.dorranex.android.core.RunDetail;
import net.dorranex.android.core.ToolActivity;
import net.dorranex.android.ui.mesh.MeshTheme;

final class RunDetailViews {

    private RunDetailViews() {
    }

    static View thinking(Context context, String runId, String thinking, RunDetail.Expansion expansion) {
        // Callers must handle a null return, which happens whenever RunDetail.hasThinking rejects
        // the text.
        if (!RunDetail.hasThinking(thinking)) return null;
        LinearLayout section = MeshTheme.column(context);
        // Only the trimmed text is shown, and it stays selectable so it can be copied when the
        // section is open.
        TextView body = Ui.text(context, thinking.trim(), 13.0f, R.color.text_muted, false);
        body.setTextIsSelectable(true);
        TextView header = header(context);
        // The key is derived from runId, so each run keeps its own thinking state inside the
        // shared Expansion.
        bind(header, body, RunDetail.Expansion.thinkingKey(runId), expansion,
                RunDetail.thinkingToggle(false), RunDetail.thinkingToggle(true), RunDetail.thinkingPreview(thinking));
        section.addView(header, Ui.matchWrap(context, 0, 0));
        section.addView(body, Ui.matchWrap(context, 0, 6));
        return section;
    }

    static View steps(Context context, String runId, List<ToolActivity> activities, RunDetail.Expansion expansion) {
        List<RunDetail.Step> steps = RunDetail.steps(activities);
        // An empty step list gives null rather than an empty section, the same contract as
        // thinking.
        if (steps.isEmpty()) return null;

        LinearLayout section = MeshTheme.column(context);
        LinearLayout rows = MeshTheme.column(context);
        rows.setBackground(MeshTheme.rounded(context, MeshTheme.GLASS_CONTROL, 16f, true));
        int padding = Ui.dp(context, 12f);
        rows.setPadding(padding, padding, padding, padding);
        for (int i = 0; i < steps.size(); i++) {
            // The first row gets 0 and every later row gets 10, so the spacing falls only between
            // rows and not above the first.
            rows.addView(stepRow(context, steps.get(i)), Ui.matchWrap(context, i == 0 ? 0 : 10, 0));
        }

        TextView header = header(context);
        header.setTextColor(MeshTheme.skySecondary());
        bind(header, rows, RunDetail.Expansion.stepsKey(runId), expansion,
                RunDetail.stepsToggle(steps.size(), false), RunDetail.stepsToggle(steps.size(), true), null);
        section.addView(header, Ui.matchWrap(context, 0, 0));
        section.addView(rows, Ui.matchWrap(context, 0, 6));
        return section;
    }

    private static View stepRow(Context context, RunDetail.Step step) {
        LinearLayout row = MeshTheme.column(context);
        LinearLayout title = new LinearLayout(context);
        title.setOrientation(LinearLayout.HORIZONTAL);
        title.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = Ui.text(context, step.name, 14.0f, R.color.text, true);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 gives the name all the width the status chip leaves, so a long
        // name is ellipsized and the status is never pushed out.
        title.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView status = Ui.text(context, step.status, 13.0f, step.failed ? R.color.error : R.color.text_muted, false);
        status.setSingleLine(true);
        LinearLayout.LayoutParams chip = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        chip.leftMargin = Ui.dp(context, 8f);
        title.addView(status, chip);
        row.addView(title);
        // For a step named Search with status done, this starts as "Search. done."; a summary adds
        // " summary." and a result adds " Result: text", so a screen reader reads the whole row as
        // one item.
        StringBuilder description = new StringBuilder(step.name).append(". ").append(step.status).append('.');
        if (step.summary != null) {
            TextView summary = Ui.text(context, step.summary, 13.0f, R.color.text, false);
            summary.setTypeface(Typeface.MONOSPACE);
            summary.setMaxLines(3);
            summary.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(summary, Ui.matchWrap(context, 2, 0));
            description.append(' ').append(step.summary).append('.');
        }
        if (step.result != null) {
            TextView result = Ui.text(context, step.result, 13.0f, R.color.text_muted, false);
            result.setMaxLines(8);
            result.setEllipsize(TextUtils.TruncateAt.END);
            result.setTextIsSelectable(true);
            row.addView(result, Ui.matchWrap(context, 2, 0));
            description.append(" Result: ").append(step.result);
        }
        row.setContentDescription(description.toString());
        row.setFocusable(true);
        return row;
    }

    /**
     * Each header starts with empty text, because apply always sets its label before it is shown.
     */
    private static TextView header(Context context) {
        TextView header = Ui.text(context, "", 13.0f, R.color.text_muted, true);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // The minimum height keeps the single-line header at least one touch target tall.
        header.setMinimumHeight(Ui.dp(context, MeshTheme.TOUCH_TARGET));
        header.setSingleLine(true);
        header.setEllipsize(TextUtils.TruncateAt.END);
        header.setFocusable(true);
        header.setClickable(true);
        return header;
    }

    private static void bind(TextView header, View body, String key, RunDetail.Expansion expansion,
            String closed, String open, String preview) {
        apply(header, body, expansion.isOpen(key), closed, open, preview);
        // toggle returns the new state, and that state drives the rerender, so the stored state
        // and the visible state stay in step.
        header.setOnClickListener(ignored -> apply(header, body, expansion.toggle(key), closed, open, preview));
    }

    private static void apply(TextView header, View body, boolean open, String closedLabel, String openLabel, String preview) {
        body.setVisibility(open ? View.VISIBLE : View.GONE);
        String label = open ? openLabel : closedLabel;
        // With the section closed and the preview "checking files", the header reads "label ·
        // checking files"; the content description gets only the label, so the preview is not read
        // aloud.
        String suffix = !open && preview != null && !preview.isEmpty() ? " · " + preview : "";
        header.setText(label + suffix);
        header.setContentDescription(label);
    }
}
