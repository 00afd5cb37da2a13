/*
 * Pins the behaviour of helpers in Functions and HtmlTool. It covers half-up rounding for both
 * signs, the page language and encoding taken from the path or a parameter, and timestamp parsing
 * formats. It also checks the script snippets, including escaping inside an alert, the check for
 * empty parameters, and reading a Blob whose stream returns short reads.
 */
package org.torlaren.util;

import static org.junit.Assert.*;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class FunctionsTest
{
    @Test
    public void roundingHalfUpBothSigns()
    {
        // 1.25 rounds to 1.3 at one place, so halves go up. -1.26 rounds to -1.3, so negatives
        // round by magnitude.
        assertEquals(1.3, Functions.doubleRound(1.25, 1), 1e-9);
        assertEquals(-1.3, Functions.doubleRound(-1.26, 1), 1e-9);
        // -2.4 rounds to -2 and -2.6 to -3, matching the magnitude rule at zero places.
        assertEquals(-2.0f, Functions.floatRound(-2.4f, 0), 1e-6f);
        assertEquals(-3.0f, Functions.floatRound(-2.6f, 0), 1e-6f);
    }

    @Test
    public void languageLinksAndTimestamps()
    {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/en/page.jsp");
        request.setServletPath("/en/page.jsp");
        // The first path segment "/en/" selects the language "en", which maps to US-ASCII.
        assertEquals("en", Functions.getjspLang(request));
        assertEquals("US-ASCII", Functions.getjspEncoding(request));
        request.setServletPath("/page.jsp");
        // Once the path has no language segment, the lang parameter decides, and generated links
        // carry it forward.
        request.addParameter("lang", "gb");
        assertEquals("gb", Functions.getjspLang(request));
        assertTrue(Functions.generateLink(request, "next.jsp").contains("lang=gb"));
        // A value without seconds parses with seconds set to 0, and slashes are accepted as date
        // separators. A date with no time, like "2004-3-1", gives null.
        assertEquals(java.sql.Timestamp.valueOf("2004-03-01 23:59:00"), Functions.strToTimestamp("2004-03-01 23:59"));
        assertEquals(java.sql.Timestamp.valueOf("2002-12-13 09:10:21"), Functions.stringToTimestamp("2002/12/13 09:10:21"));
        assertNull(Functions.strToTimestamp("2004-3-1"));
    }

    @Test
    public void scriptSnippetsAndEmptyChecks() throws Exception
    {
        assertTrue(HtmlTool.errorBack("出错").contains("alert(\"出错\");"));
        assertTrue(HtmlTool.redirectBack("ok", "/a.jsp").contains("URL=/a.jsp"));
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addParameter("a", "1");
        // checkEmpty returns the index of the first missing name ("b" at 1), and -1 when all are
        // present.
        assertEquals(1, HtmlTool.checkEmpty(new String[] { "a", "b" }, request));
        assertEquals(-1, HtmlTool.checkEmpty(new String[] { "a" }, request));

        MockHttpServletResponse response = new MockHttpServletResponse();
        Functions.showMsgWindow(request, response, "say \"hi\"</script>", null);
        assertTrue(response.getContentAsString(),
                response.getContentAsString().contains("window.alert(\"say \\\"hi\\\"\\u003C/script\\u003E\");"));
    }

    @Test
    public void blobReadInPieces() throws Exception
    {
        final byte[] data = "abc".getBytes();
        java.sql.Blob blob = new javax.sql.rowset.serial.SerialBlob(data) {
            @Override
            public java.io.InputStream getBinaryStream() {
                return new java.io.ByteArrayInputStream(data) {
                    @Override
                    public synchronized int read(byte[] b, int off, int len) {
                        // Each read returns at most two bytes, so blobToString must keep reading
                        // until the end: "ab", then "c".
                        return super.read(b, off, Math.min(len, 2));
                    }
                };
            }
        };
        assertEquals("abc", Functions.blobToString(blob));
    }
}
