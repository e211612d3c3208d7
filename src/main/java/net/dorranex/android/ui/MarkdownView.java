/*
 * Turns a small Markdown subset into a vertical stack of Android views: plain lines, headings,
 * bullets, blank-line spacers and fenced code blocks. Lines are scanned once. A flag toggled at
 * each ``` fence decides whether a line is buffered for a monospaced block or rendered at once as
 * a selectable TextView with clickable links, built from the Markdown HTML converter.
 */
package net.dorranex.android.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.dorranex.android.R;
import net.dorranex.android.core.Markdown;

final class MarkdownView {
    private MarkdownView() {}

    static LinearLayout render(Context context, String markdown) {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        StringBuilder code = new StringBuilder();
        boolean inCode = false;
        // A limit of -1 keeps trailing empty strings, so blank lines at the end still add spacers.
        for (String line : markdown.split("\n", -1)) {
            if (line.startsWith("```")) {
                // A closing fence emits the trimmed buffer, and an opening fence only clears it.
                // Any text after the backticks on a fence line is ignored.
                if (inCode) {
                    TextView block = Ui.text(context, code.toString().trim(), 14, R.color.text, false);
                    block.setTypeface(Typeface.MONOSPACE);
                    block.setBackgroundResource(R.drawable.bg_code);
                    block.setPadding(Ui.dp(context, 12), Ui.dp(context, 12), Ui.dp(context, 12), Ui.dp(context, 12));
                    block.setTextIsSelectable(true);
                    root.addView(block, space(context, 8));
                }
                code.setLength(0);
                inCode = !inCode;
                continue;
            }
            if (inCode) {
                code.append(line).append('\n');
                continue;
            }
            if (line.trim().isEmpty()) {
                root.addView(new View(context), new LinearLayout.LayoutParams(1, Ui.dp(context, 6)));
                continue;
            }
            // Up to three leading '#' followed by a space make a heading.
            int level = 0;
            while (level < line.length() && level < 3 && line.charAt(level) == '#') level++;
            // A heading needs a space right after the hashes. "## Title" is level 2, while
            // "##Title" stays plain text. "#### x" stops counting at 3 and then finds '#' instead
            // of a space, so it is also plain text.
            boolean heading = level > 0 && level < line.length() && line.charAt(level) == ' ';
            boolean bullet = line.startsWith("- ") || line.startsWith("* ");
            String content = heading ? line.substring(level + 1) : bullet ? "•  " + line.substring(2) : line;
            // Heading sizes are 22, 20 and 18 for levels 1 to 3, and other text is 16.
            TextView label = Ui.text(context, "", heading ? 22 - (level - 1) * 2 : 16, R.color.text, heading);
            String html = Markdown.html(content);
            // Drops one trailing line break so the label does not end with an empty line.
            if (html.endsWith("<br>")) html = html.substring(0, html.length() - 4);
            label.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT));
            label.setTextIsSelectable(true); label.setLinksClickable(true);
            label.setMovementMethod(LinkMovementMethod.getInstance());
            label.setLinkTextColor(Ui.color(context, R.color.link));
            if (heading) Ui.heading(label);
            if (bullet) label.setPadding(Ui.dp(context, 8), 0, 0, 0);
            root.addView(label, space(context, bullet ? 7 : heading ? 9 : 3));
        }
        // A fence left open at the end still shows its lines, but only if it gathered any.
        if (inCode && code.length() > 0) {
            TextView block = Ui.text(context, code.toString().trim(), 14, R.color.text, false);
            block.setTypeface(Typeface.MONOSPACE);
            block.setBackgroundResource(R.drawable.bg_code);
            block.setPadding(Ui.dp(context, 12), Ui.dp(context, 12), Ui.dp(context, 12), Ui.dp(context, 12));
            block.setTextIsSelectable(true);
            root.addView(block, space(context, 8));
        }
        return root;
    }

    /**
     * Builds full-width params whose bottom margin, given in dp, separates this view from the
     * next.
     */
    private static LinearLayout.LayoutParams space(Context context, int dp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = Ui.dp(context, dp);
        return params;
    }
}
