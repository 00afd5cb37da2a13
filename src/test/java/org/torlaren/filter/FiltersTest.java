/*
 * These tests check the servlet filters, the server start-up class and the text-image servlet
 * against Spring's mock request, response and chain objects. Each test builds a filter with the
 * filter helper, which turns init parameters given as name/value pairs into a filter config. It
 * then calls the filter through run. A mock chain keeps the request only when doFilter calls it,
 * so a null request means the filter stopped the request, and the response's redirect or forward
 * URL shows where it went instead. The auth test uses TestDB to log users in and to build requests
 * that carry their cookie.
 */
package org.torlaren.filter;

import static org.junit.Assert.*;

import javax.servlet.Filter;
import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.torlaren.db.DBConnection;
import org.torlaren.system.EncodingFilter;
import org.torlaren.system.StartServer;
import org.torlaren.test.TestDB;
import org.torlaren.util.TextImage;

public class FiltersTest
{
    /**
     * Parameters are read in pairs, a name and then its value. With "a", "b", "c", the loop adds
     * a=b at i=0, and at i=2 it reads params[3], which throws ArrayIndexOutOfBoundsException. init
     * runs before the return, so callers get a filter that is ready for doFilter.
     */
    private static Filter filter(Filter f, String... params) throws Exception
    {
        MockFilterConfig config = new MockFilterConfig();
        for (int i = 0; i < params.length; i += 2)
            config.addInitParameter(params[i], params[i + 1]);
        f.init(config);
        return f;
    }

    /** Runs the filter; returns the chain, whose request is null when the chain was not called. */
    private static MockFilterChain run(Filter f, MockHttpServletRequest request, MockHttpServletResponse response)
            throws Exception
    {
        // A new chain is made for every call, so getRequest reports only whether this doFilter
        // call passed the request on.
        MockFilterChain chain = new MockFilterChain();
        f.doFilter(request, response, chain);
        return chain;
    }

    @Test
    public void startServerReadsPoolsFromConfig()
    {
        // An empty servlet config is enough here: after init, the pool named default must map to
        // the JNDI name asserted below.
        new StartServer().init(new MockServletConfig());
        assertEquals("java:comp/env/jdbc/OracleDB", new DBConnection().getPoolList().get("default"));
    }

    @Test
    public void encodingSetOutsideExcludedPath() throws Exception
    {
        // Requests under /images/ are excluded, and every other request gets UTF-8.
        Filter f = filter(new EncodingFilter(), "encoding", "UTF-8", "excludepath", "/images/");
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/login.jsp");
        assertNotNull(run(f, request, new MockHttpServletResponse()).getRequest());
        assertEquals("UTF-8", request.getCharacterEncoding());
        request = new MockHttpServletRequest("GET", "/images/two.jpg");
        run(f, request, new MockHttpServletResponse());
        // The excluded request still reaches the chain, but its encoding stays unset.
        assertNull(request.getCharacterEncoding());
        // /a.jsp has 6 characters and /images/ has 8. A path shorter than the excluded prefix must
        // still get the encoding, and the check must not fail.
        request = new MockHttpServletRequest("GET", "/a.jsp");
        run(f, request, new MockHttpServletResponse());
        assertEquals("path shorter than the excluded one", "UTF-8", request.getCharacterEncoding());
        request = new MockHttpServletRequest("GET", "/login.jsp");
        // Without an excludepath parameter, every request gets the encoding.
        run(filter(new EncodingFilter(), "encoding", "UTF-8"), request, new MockHttpServletResponse());
        assertEquals("no excluded path", "UTF-8", request.getCharacterEncoding());
    }

    @Test
    public void headersAddedAlsoThroughFactory() throws Exception
    {
        MockHttpServletResponse response = new MockHttpServletResponse();
        run(filter(new AddHeaderFilter(), "X-Frame-Options", "SAMEORIGIN"), new MockHttpServletRequest(), response);
        assertEquals("SAMEORIGIN", response.getHeader("X-Frame-Options"));

        response = new MockHttpServletResponse();
        // The factory gets an init parameter whose name is a filter class. The asserts expect it
        // to make that filter, have it add a header named after the class with the value on, and
        // still pass the request down the chain.
        Filter factory = filter(new FilterFactory(), AddHeaderFilter.class.getName(), "on");
        assertNotNull(run(factory, new MockHttpServletRequest(), response).getRequest());
        assertEquals("on", response.getHeader(AddHeaderFilter.class.getName()));
    }

    @Test
    public void urlRulesDenyAndAllow() throws Exception
    {
        // ACL holds space-separated Deny= and Allow= regular expressions. /private/a.html matches
        // both, yet it is redirected to DenyPage, so here Deny takes precedence over the catch-all
        // Allow.
        Filter f = filter(new UrlAccessFilter(), "ACL", "Deny=^/private/ Allow=.*", "DenyPage", "/denied.html");
        MockHttpServletResponse response = new MockHttpServletResponse();
        assertNull(run(f, new MockHttpServletRequest("GET", "/private/a.html"), response).getRequest());
        assertEquals("/denied.html", response.getRedirectedUrl());
        assertNotNull(run(f, new MockHttpServletRequest("GET", "/public/a.html"), new MockHttpServletResponse())
                .getRequest());
        // The other parameters given to the factory, ACL and DenyPage, must reach the
        // UrlAccessFilter it creates, because the private path is refused here too.
        Filter factory = filter(new FilterFactory(), UrlAccessFilter.class.getName(), "acl",
                "ACL", "Deny=^/private/ Allow=.*", "DenyPage", "/denied.html");
        assertNull(run(factory, new MockHttpServletRequest("GET", "/private/a.html"), new MockHttpServletResponse())
                .getRequest());
    }

    @Test
    public void gzipRequestsForwardedToA0() throws Exception
    {
        // A request whose Accept-Encoding includes gzip is forwarded to a0.txt instead of going
        // down the chain. The same path without that header is passed on.
        Filter f = filter(new GZIPDispatchFilter());
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/gzip/index.html");
        request.addHeader("Accept-Encoding", "gzip, deflate");
        MockHttpServletResponse response = new MockHttpServletResponse();
        assertNull(run(f, request, response).getRequest());
        assertEquals("a0.txt", response.getForwardedUrl());
        assertNotNull(run(f, new MockHttpServletRequest("GET", "/gzip/index.html"), new MockHttpServletResponse())
                .getRequest());
    }

    @Test
    public void authFilterPassesUsersAndForwardsOthers() throws Exception
    {
        // TestDB.login returns the cookie that TestDB.request puts on later requests.
        Cookie user = TestDB.login("user1", "user123");
        // exclude1 is a regular expression, and matching paths pass even without a login cookie.
        Filter f = filter(new AuthFilter(), "errorpage", "/error.jsp", "exclude1", "/protected/public\\..*");
        assertNotNull(run(f, TestDB.request("/protected/index.jsp", user), new MockHttpServletResponse()).getRequest());
        assertNotNull(run(f, TestDB.request("/protected/public.html", null), new MockHttpServletResponse()).getRequest());

        MockHttpServletRequest request = TestDB.request("/protected/index.jsp", null);
        MockHttpServletResponse response = new MockHttpServletResponse();
        assertNull(run(f, request, response).getRequest());
        assertEquals("/error.jsp", response.getForwardedUrl());
        // The not-logged-in text is stored as the JSP exception attribute, so the forwarded error
        // page can show it.
        assertEquals("您还没有登录，或会话已失效",
                ((Exception) request.getAttribute("javax.servlet.jsp.jspException")).getMessage());

        // With authorize=true, being logged in is not enough: user1 is sent to the error page for
        // /admin/, while admin passes.
        Filter admin = filter(new AuthFilter(), "errorpage", "/error.jsp", "authorize", "true");
        response = new MockHttpServletResponse();
        assertNull(run(admin, TestDB.request("/admin/index.jsp", user), response).getRequest());
        assertEquals("/error.jsp", response.getForwardedUrl());
        Cookie administrator = TestDB.login("admin", "admin123");
        assertNotNull(run(admin, TestDB.request("/admin/index.jsp", administrator), new MockHttpServletResponse())
                .getRequest());
    }

    @Test
    public void textImageDrawsJpeg() throws Exception
    {
        TextImage servlet = new TextImage();
        // The servlet context is rooted at src/main/webapp on disk, so resources the servlet reads
        // at init come from the web application's source folder.
        servlet.init(new MockServletConfig(new MockServletContext("src/main/webapp", new FileSystemResourceLoader())));
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/textimage");
        request.addParameter("text", "AB");
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.doGet(request, response);
        java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(
                new java.io.ByteArrayInputStream(response.getContentAsByteArray()));
        // Two characters of text give a JPEG 40 pixels wide.
        assertEquals(40, image.getWidth());
        // Every pixel's lowest byte, the blue channel, is tested for a value under 64. Any such
        // pixel proves that something dark was drawn on the background.
        boolean dark = false;
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++)
                dark |= (image.getRGB(x, y) & 0xff) < 64;
        assertTrue("text drawn", dark);
    }
}
