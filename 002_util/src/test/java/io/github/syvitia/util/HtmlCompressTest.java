/*
 * Checks that HtmlCompress.compress collapses blank runs in text, tags and style rules while
 * leaving script, pre and quoted attribute values untouched.
 */
package io.github.syvitia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HtmlCompressTest {

    @Test
    void compressRemovesRedundantBlanksFromAPage() {
        String html = "<div>\n  <style>\n    p { color : red ; }\n  </style>\n"
                + "  <p   class=\"a\"  style=\"color : red ;  margin : 0\" >Hello    world</p>\n</div>";
        // Blanks between tags vanish, runs inside text and tags shrink to one space, and style
        // rules lose the blanks around braces, colons and semicolons.
        assertEquals("<div><style> p{color:red;}</style>"
                + "<p class=\"a\" style=\"color:red;margin:0\">Hello world</p></div>", HtmlCompress.compress(html));
        // Blanks in script and pre stay as written, so a line comment ends at its line.
        String raw = "<script>\n// c\nif (a<2) {\n  a = 2;\n}\n</script><pre>a\n  <b>b</b>\n c</pre>";
        assertEquals(raw + "<p>x</p>", HtmlCompress.compress(raw + "\n <p>x</p>"));
    }

    @Test
    void emptyInputAndBlanksInsideQuotesAreKept() {
        assertEquals("", HtmlCompress.compress(""));
        assertEquals("<p title=\"a   b\">x</p>", HtmlCompress.compress("<p title=\"a   b\" >x</p>"));
    }
}
