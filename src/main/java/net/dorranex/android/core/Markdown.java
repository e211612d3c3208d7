package net.dorranex.android.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Inline Markdown of one line turned into the small HTML subset that Html.fromHtml reads. */
public final class Markdown {
    /** [label](http…) or a bare http(s) address; trailing punctuation stays outside a bare one. */
    private static final Pattern LINK = Pattern.compile(
            "\\[([^\\]]+)\\]\\((https?://[^\\s)]+)\\)|(https?://[^\\s<>\"]*[^\\s<>\".,;:!?)\\]])");
    private static final Pattern BOLD = Pattern.compile("\\*\\*(\\S(?:.*?\\S)?)\\*\\*");
    private static final Pattern ITALIC = Pattern.compile(
            "(?<![\\w*])([*_])(?![\\s*_])(.+?)(?<![\\s*_])\\1(?![\\w*])");

    private Markdown() {}

    /**
     * Escaped text with `code`, **bold**, *italic* or _italic_, and http(s) links. Code spans are
     * taken first and left unformatted; an unmatched backtick stays as it is.
     */
    public static String html(String line) {
        StringBuilder out = new StringBuilder();
        String[] parts = line.split("`", -1);
        for (int i = 0; i < parts.length; i++) {
            // Odd parts sit between two backticks, except a last one that no backtick closes.
            if (i % 2 == 1 && i < parts.length - 1) {
                out.append("<tt>").append(escape(parts[i])).append("</tt>");
                continue;
            }
            if (i % 2 == 1) out.append('`');
            links(parts[i], out);
        }
        return out.toString();
    }

    private static void links(String text, StringBuilder out) {
        Matcher link = LINK.matcher(text);
        int at = 0;
        while (link.find()) {
            out.append(emphasis(escape(text.substring(at, link.start()))));
            String url = link.group(1) != null ? link.group(2) : link.group(3);
            String label = link.group(1) != null ? link.group(1) : url;
            out.append("<a href=\"").append(escape(url)).append("\">").append(escape(label)).append("</a>");
            at = link.end();
        }
        out.append(emphasis(escape(text.substring(at))));
    }

    private static String emphasis(String escaped) {
        String bold = BOLD.matcher(escaped).replaceAll("<b>$1</b>");
        return ITALIC.matcher(bold).replaceAll("<i>$2</i>");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
