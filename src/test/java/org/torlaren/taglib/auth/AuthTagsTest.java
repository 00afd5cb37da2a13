package org.torlaren.taglib.auth;

import static org.junit.Assert.*;

import javax.servlet.http.Cookie;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;
import org.torlaren.auth.UserInfo;
import org.torlaren.system.CICException;
import org.torlaren.test.TestDB;

public class AuthTagsTest
{
    @BeforeClass
    public static void database() throws Exception
    {
        // start only does its work on the first call in the JVM, so every test class shares one
        // database and one authentication server. Sessions made by one test stay open for the
        // others. It also binds the naming factory and writes the server's port, which login
        // needs.
        TestDB.start();
    }

    private static MockPageContext page(MockHttpServletRequest request)
    {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // Without UTF-8, the mock response would encode its content as ISO-8859-1, and
        // getContentAsString could not return the Chinese real name unchanged.
        response.setCharacterEncoding("UTF-8");
        return new MockPageContext(new MockServletContext(), request, response);
    }

    /**
     * Any rejection, such as a missing or logged-out session, comes out as a JspException from
     * doEndTag. The tag's return value is not checked.
     */
    private static MockPageContext checked(Cookie cookie) throws JspException
    {
        MockPageContext page = page(TestDB.request("/protected/index.jsp", cookie));
        AuthTag auth = new AuthTag();
        auth.setPageContext(page);
        auth.doEndTag();
        return page;
    }

    /**
     * Only doStartTag runs. The whole response body written so far is returned, so a second print
     * on the same page would return the first value followed by the second.
     */
    private static String print(MockPageContext page, String name) throws Exception
    {
        UserTag tag = new UserTag();
        tag.setPageContext(page);
        tag.setName(name);
        tag.doStartTag();
        return ((MockHttpServletResponse) page.getResponse()).getContentAsString();
    }

    @Test
    public void loginCheckPrintAndLogout() throws Exception
    {
        Cookie cookie = TestDB.login("user1", "user123");
        assertNotNull(cookie);
        MockPageContext page = checked(cookie);
        UserInfo user = (UserInfo) page.getRequest().getAttribute("userInfo");
        assertEquals("user1", user.getUserId());
        // This page already holds the real name, so the login time is printed on a fresh page from
        // a new check of the same cookie.
        assertEquals("张三", print(page, "realName"));
        // The printed login time is expected to begin with the current four-digit year and a
        // hyphen.
        String year = new java.text.SimpleDateFormat("yyyy").format(new java.util.Date());
        assertTrue(print(checked(cookie), "loginTime").startsWith(year + "-"));

        LogoutTag logout = new LogoutTag();
        logout.setPageContext(page);
        // EVAL_PAGE lets the rest of the page render. The check below shows that the server-side
        // session is gone, even though the cookie is the same.
        assertEquals(TagSupport.EVAL_PAGE, logout.doEndTag());
        try {
            checked(cookie);
            fail("session still valid after logout");
        } catch (JspException e) {
            assertEquals("您已经登出", e.getMessage());
        }
    }

    @Test
    public void wrongPasswordAndMissingCookieGiveTableTexts() throws Exception
    {
        try {
            // A wrong password makes LoginTag throw, so login never reaches returning a cookie.
            TestDB.login("user1", "wrong");
            fail();
        } catch (JspException e) {
            assertEquals("用户名或密码错误", e.getMessage());
        }
        try {
            checked(null);
            fail();
        } catch (JspException e) {
            assertEquals("您还没有登录，或会话已失效", e.getMessage());
        }
    }

    @Test
    public void logoutWithoutUserAndUnknownPropertyAreHandled() throws Exception
    {
        // No cookie is sent and AuthTag never runs, so no "userInfo" attribute exists. UserTag
        // prints an empty string rather than failing.
        MockPageContext page = page(TestDB.request("/logout.jsp", null));
        assertEquals("", print(page, "realName"));
        LogoutTag logout = new LogoutTag();
        logout.setPageContext(page);
        try {
            logout.doEndTag();
            fail();
        } catch (JspException e) {
            assertEquals("您还没有登录，无法登出", e.getMessage());
        }
    }

    @Test
    public void nullModuleFallsBackToDefaultTexts()
    {
        // A null module must still resolve code 8300 to its default text.
        assertEquals("用户名或原密码错误", new CICException(null, 8300, TestDB.request("/x.jsp", null)).getMessage());
    }
}
