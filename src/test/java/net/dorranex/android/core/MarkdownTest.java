package net.dorranex.android.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MarkdownTest {
    @Test
    public void escapesTextAndFormatsInlineMarks() {
        assertEquals("a &lt;b&gt; &amp; &quot;c&quot; <b>bold</b> and <i>it</i> or <i>this</i>",
                Markdown.html("a <b> & \"c\" **bold** and *it* or _this_"));
        // Code is escaped but not formatted; a lone backtick, snake_case and 2 * 3 stay as they are.
        assertEquals("run <tt>a **b** &lt;c&gt;</tt> then `x", Markdown.html("run `a **b** <c>` then `x"));
        assertEquals("snake_case_name and 2 * 3 * 4", Markdown.html("snake_case_name and 2 * 3 * 4"));
    }

    @Test
    public void linksOnlyHttpAddresses() {
        assertEquals("see <a href=\"https://x.org/a?b=1&amp;c=2\">https://x.org/a?b=1&amp;c=2</a>.",
                Markdown.html("see https://x.org/a?b=1&c=2."));
        assertEquals("<a href=\"http://x.org/p\">the &lt;docs&gt;</a> now",
                Markdown.html("[the <docs>](http://x.org/p) now"));
        // Other schemes are plain text, so a label cannot smuggle a script link.
        assertEquals("[x](javascript:alert(1)) ftp://x.org", Markdown.html("[x](javascript:alert(1)) ftp://x.org"));
    }
}
