/*
 * These tests drive the JSP tags for auth, permissions, menus, configuration and file upload
 * through Spring's MockPageContext, against the TestDB database. Every page first passes through
 * AuthTag in the page helper. It puts the logged-in user's data on the request, which the upload
 * helpers read back as the userInfo attribute. Tags are called in the container's order:
 * setPageContext and attributes, doStartTag, body content, then doAfterBody or doEndTag. The
 * output helper returns what was written. Upload tests write multipart bodies by hand, parse them
 * with SmartUpload, and check redirect codes and files under /tmp.
 */
package org.torlaren.taglib;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockBodyContent;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;
import org.torlaren.auth.AuthFuncsDB;
import org.torlaren.auth.UserInfo;
import org.torlaren.authority.AuthorityFuncs;
import org.torlaren.filemanager.FileAuthority;
import org.torlaren.filemanager.FileManager;
import org.torlaren.filemanager.TestMulti;
import org.torlaren.filemanager.UploadFile;
import org.torlaren.taglib.auth.AuthTag;
import org.torlaren.taglib.auth.ChangePassTag;
import org.torlaren.taglib.auth.HasModPermTag;
import org.torlaren.taglib.auth.ModPermTag;
import org.torlaren.taglib.auth.PermCheckTag;
import org.torlaren.taglib.auth.PermTag;
import org.torlaren.taglib.filemanager.UploadTag;
import org.torlaren.taglib.menu.MenuTag;
import org.torlaren.taglib.sysconf.ConfigTag;
import org.torlaren.test.TestDB;

import com.jspsmart.upload.SmartUpload;

public class PageTagsTest
{
    @BeforeClass
    public static void database() throws Exception
    {
        TestDB.start();
    }

    /** A page of a logged-in user, after the auth tag has run. */
    private static MockPageContext page(MockHttpServletRequest request) throws Exception
    {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // UTF-8 lets Chinese text written by the tags read back intact through getContentAsString.
        response.setCharacterEncoding("UTF-8");
        MockPageContext page = new MockPageContext(new MockServletContext(), request, response);
        AuthTag auth = new AuthTag();
        auth.setPageContext(page);
        // Only doEndTag is called on AuthTag. That alone must set up the user for the tags that
        // run later on the same page.
        auth.doEndTag();
        return page;
    }

    private static MockPageContext page(String user, String pass) throws Exception
    {
        return page(TestDB.request("/page.jsp", TestDB.login(user, pass)));
    }

    private static String output(MockPageContext page) throws Exception
    {
        // The page writer may hold written text until flushed, and the response content would miss
        // it.
        page.getOut().flush();
        return ((MockHttpServletResponse) page.getResponse()).getContentAsString();
    }

    private static void changePassword(String user, String oldPass, String newPass) throws Exception
    {
        // The change runs on a page logged in as admin. The target account comes from a form
        // field, and setVerify(true) requires the old password to match.
        MockHttpServletRequest request = TestDB.request("/changepass.jsp", TestDB.login("admin", "admin123"));
        request.addParameter("user", user);
        request.addParameter("oldpass", oldPass);
        request.addParameter("newpass", newPass);
        ChangePassTag tag = new ChangePassTag();
        tag.setPageContext(page(request));
        tag.setUserFormName("user");
        tag.setOldPassFormName("oldpass");
        tag.setNewPassFormName("newpass");
        tag.setVerify(true);
        tag.doEndTag();
    }

    /** The example application changes passwords on the authentication server. */
    @Test
    public void passwordChangedAndOldOneRefused() throws Exception
    {
        // The form names the account u1001 while logins use wang. Afterwards the new password must
        // log in, and the old one must be refused with a JspException.
        changePassword("u1001", "wang123", "wang456");
        assertNotNull(TestDB.login("wang", "wang456"));
        try {
            TestDB.login("wang", "wang123");
            fail("old password still accepted");
        } catch (JspException e) {
            assertEquals("用户名或密码错误", e.getMessage());
        }
        try {
            changePassword("u1001", "wrong", "x");
            fail("wrong old password accepted");
        } catch (JspException e) {
            assertEquals("用户名或原密码错误", e.getMessage());
        }
    }

    @Test
    public void localTablePasswordChange() throws Exception
    {
        AuthFuncsDB local = new AuthFuncsDB();
        // The return codes are 2 for a wrong old password, 1 for an unknown user, 3 for an empty
        // new password and 0 for success. With verify false the null old password is accepted, and
        // guest is set back to guest123.
        assertEquals(2, local.changePassword("guest", "wrong", "guest456", true));
        assertEquals(1, local.changePassword("nobody", "x", "y", true));
        assertEquals(3, local.changePassword("guest", "guest123", "", true));
        assertEquals(0, local.changePassword("guest", "guest123", "guest456", true));
        assertNotNull(TestDB.login("guest", "guest456"));
        assertEquals(0, local.changePassword("guest", null, "guest123", false));
    }

    private static String permBody(String user, String pass, String module) throws Exception
    {
        // The page output is "shown" only when doAfterBody copies the body into it, which happens
        // when the user holds a permission on the module. Otherwise the output is empty.
        MockPageContext page = page(user, pass);
        PermTag tag = new PermTag();
        tag.setPageContext(page);
        tag.setModule(module);
        tag.doStartTag();
        MockBodyContent body = new MockBodyContent("shown", (MockHttpServletResponse) page.getResponse());
        tag.setBodyContent(body);
        tag.doAfterBody();
        return output(page);
    }

    private static boolean permCheck(MockPageContext page, String perms) throws Exception
    {
        PermCheckTag tag = new PermCheckTag();
        tag.setPageContext(page);
        // perms is a comma-separated list. The asserts show that user1 fails on "2,3" but passes
        // on "x,1", so one granted id is enough and a non-numeric entry does not block the check.
        tag.setPerms(perms);
        return tag.doStartTag() == BodyTagSupport.EVAL_BODY_INCLUDE;
    }

    private static boolean hasLevel(MockPageContext page, int level) throws Exception
    {
        // HasModPermTag finds its module through the parent ModPermTag. The parent's doStartTag
        // must therefore run on the same page first.
        ModPermTag parent = new ModPermTag();
        parent.setPageContext(page);
        parent.setModule("report");
        parent.doStartTag();
        HasModPermTag tag = new HasModPermTag();
        tag.setPageContext(page);
        tag.setParent(parent);
        tag.setSubPermId(level);
        return tag.doStartTag() == BodyTagSupport.EVAL_BODY_INCLUDE;
    }

    @Test
    public void permissionTagsFollowRoles() throws Exception
    {
        MockPageContext user = page("user1", "user123");
        MockPageContext admin = page("admin", "admin123");
        assertEquals("shown", permBody("user1", "user123", "report"));
        assertEquals("", permBody("user1", "user123", "admin"));
        assertEquals("shown", permBody("admin", "admin123", "admin"));

        assertFalse(permCheck(user, "2,3"));
        assertTrue(permCheck(admin, "2,3"));
        assertTrue(permCheck(user, "x,1"));

        assertTrue(hasLevel(user, 1));
        assertFalse(hasLevel(user, 2));
        assertTrue(hasLevel(admin, 2));

        // reset drops the permissions already loaded, so the next check reads the table. With the
        // table renamed the load fails and the body is hidden. Once the table is back the body
        // shows again, so the failure was not kept.
        AuthorityFuncs.reset();
        TestDB.execute("ALTER TABLE org_torlaren_module_perm RENAME TO module_perm_away");
        try {
            assertEquals("", permBody("user1", "user123", "report"));
        } finally {
            TestDB.execute("ALTER TABLE module_perm_away RENAME TO org_torlaren_module_perm");
        }
        assertEquals("loaded once the table is back", "shown", permBody("user1", "user123", "report"));
    }

    private static String menu() throws Exception
    {
        MockPageContext page = page("user1", "user123");
        MenuTag tag = new MenuTag();
        tag.setPageContext(page);
        tag.setType("tree");
        tag.setJsPath("/js/");
        tag.doEndTag();
        return output(page);
    }

    /**
     * The test fails if building the menu takes more than 20 seconds.
     */
    @Test(timeout = 20000)
    public void menuWrittenAsScript() throws Exception
    {
        String script = menu();
        // Each menu group becomes a folder variable fTn made by gFld, and each of its entries is
        // added with insDoc and gLnk.
        assertTrue(script, script.contains("fT0=gFld(\"<b>报表</b>\", \"\")"));
        assertTrue(script, script.contains("insDoc(fT0, gLnk(0, \"报表查询\", \"report:list\"))"));
        assertTrue(script, script.contains("insDoc(fT9, gLnk(0, \"参数设置\", \"admin:conf\"))"));

        // Nine groups, ids 3 to 11, are added with the same column values apart from id and name.
        // The script must then assign fT9 to g11. The finally block deletes every group above id 2
        // again.
        for (int id = 3; id <= 11; id++)
            TestDB.execute("INSERT INTO org_torlaren_modulegroup VALUES (" + id + ", 'DEMO', 1, 0, 'g" + id + "', 'g', 99, 1)");
        try {
            script = menu();
            assertTrue(script, script.contains("fT9=gFld(\"<b>g11</b>\", \"\")"));
        } finally {
            TestDB.execute("DELETE FROM org_torlaren_modulegroup WHERE modgrpid > 2");
        }
    }

    private static String config(MockPageContext page, String action, String body) throws Exception
    {
        ConfigTag tag = new ConfigTag();
        tag.setPageContext(page);
        tag.setAction(action);
        // Each Param gets ConfigTag as its parent and passes one name/value pair to it, naming the
        // Session section and the Timeout item, before the config tag's doStartTag.
        for (String[] p : new String[][] { { "SectionName", "Session" }, { "ItemName", "Timeout" } }) {
            Param param = new Param();
            param.setPageContext(page);
            param.setParent(tag);
            param.setName(p[0]);
            param.setValue(p[1]);
            param.doStartTag();
            param.doEndTag();
        }
        tag.doStartTag();
        // SAVE takes the new value from the body content, and LOAD writes the stored value to the
        // page, so LOAD needs no body.
        if (body != null)
            tag.setBodyContent(new MockBodyContent(body, (MockHttpServletResponse) page.getResponse()));
        tag.doEndTag();
        return output(page);
    }

    @Test
    public void settingSavedAndLoadedThroughParams() throws Exception
    {
        config(page("user1", "user123"), "SAVE", "2400");
        assertEquals("2400", config(page("user1", "user123"), "LOAD", null));
        // The last save writes 1800, so the shared row holds that value after this test.
        config(page("user1", "user123"), "SAVE", "1800");
    }

    /** A page after the upload page's first steps: the multipart request parsed into myUpload. */
    private static MockPageContext uploadPage(Cookie cookie, String op, String name, byte[] data) throws Exception
    {
        // The multipart body uses boundary XyZ. It always has an op field, then a removefile field
        // when data is null, or else a file1 part with the given filename and bytes, and it ends
        // with --XyZ--.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String part = "--XyZ\r\nContent-Disposition: form-data; name=\"";
        body.write((part + "op\"\r\n\r\n" + op + "\r\n").getBytes(StandardCharsets.UTF_8));
        if (data == null)
            body.write((part + "removefile\"\r\n\r\n" + name + "\r\n").getBytes(StandardCharsets.UTF_8));
        else {
            body.write((part + "file1\"; filename=\"" + name + "\"\r\nContent-Type: text/plain\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            body.write(data);
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        body.write("--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
        MockHttpServletRequest request = TestDB.request("/upload/save.jsp", cookie);
        request.setMethod("POST");
        request.setContentType("multipart/form-data; boundary=XyZ");
        request.setContent(body.toByteArray());
        MockPageContext page = page(request);

        // SmartUpload parses the request body once, and the result is stored as the myUpload
        // request attribute for FileManager to use.
        SmartUpload smart = new SmartUpload();
        smart.initialize(page);
        smart.upload();
        request.setAttribute("myUpload", smart);
        return page;
    }

    private static MockHttpServletResponse upload(Cookie cookie, boolean single, String op, String name, byte[] data)
            throws Exception
    {
        MockPageContext page = uploadPage(cookie, op, name, data);
        MockHttpServletRequest request = (MockHttpServletRequest) page.getRequest();
        FileManager manager = new FileManager();
        // getManager returns false when it finds the test module, and true for missing at the end
        // of the later test. next moves to that module's row, and its authority class is read
        // before close.
        assertFalse(manager.getManager("test"));
        manager.next();
        FileAuthority authority = manager.getAuthClass();
        manager.close();
        authority.init((UserInfo) request.getAttribute("userInfo"), request, (MockHttpServletResponse) page.getResponse(),
                "index.jsp", "error.jsp", null);
        // A single upload saves one file right away. Otherwise op picks delete, end, or a
        // multi-file add that waits in the temp folder.
        if (single)
            manager.UploadSingleFile(authority, page);
        else if ("delete".equals(op))
            manager.delete(authority, page);
        else if ("end".equals(op))
            manager.end(authority, page);
        else
            manager.UploadMultiFile(authority, page);
        return (MockHttpServletResponse) page.getResponse();
    }

    @Test
    public void filesUploadedDeletedAndLimited() throws Exception
    {
        Cookie cookie = TestDB.login("admin", "admin123");
        // Finished files go to the module's folder for the user. Pending files wait in a temp
        // folder named after the session cookie's value.
        File target = new File("/tmp/files/test/admin");
        File temp = new File("/tmp/torlaren-upload/" + cookie.getValue());

        assertEquals("/test.jsp?error=0", upload(cookie, true, "add", "one.txt", "one".getBytes()).getRedirectedUrl());
        assertTrue(new File(target, "one.txt").isFile());
        // 100001 bytes are refused with error=3, and the refused file is not left in the temp
        // folder.
        assertEquals("/test.jsp?error=3",
                upload(cookie, true, "add", "big.bin", new byte[100001]).getRedirectedUrl());
        assertFalse(new File(temp, "big.bin").exists());
        // An empty filename with no bytes gives error=4.
        assertEquals("no file chosen", "/test.jsp?error=4", upload(cookie, true, "add", "", new byte[0]).getRedirectedUrl());

        // Multi-file adds stay in the temp folder until end. delete removes three.txt from them, a
        // name that is not there gives error=6, and end moves what remains to the target folder.
        upload(cookie, false, "add", "two.txt", "two".getBytes());
        upload(cookie, false, "add", "three.txt", "three".getBytes());
        assertEquals("/test.jsp?error=0", upload(cookie, false, "delete", "three.txt", null).getRedirectedUrl());
        assertEquals("/test.jsp?error=6", upload(cookie, false, "delete", "none.txt", null).getRedirectedUrl());
        upload(cookie, false, "end", "", new byte[0]);
        assertTrue(new File(target, "two.txt").isFile());
        assertFalse(new File(target, "three.txt").exists());
        assertTrue(new FileManager().getManager("missing"));
    }

    /** An authority with its own target path, which may be null. */
    private static MockHttpServletResponse upload(MockPageContext page, final String path, boolean single) throws Exception
    {
        // Only getPath is overridden, so each call can give the authority a null path or one that
        // cannot be created.
        TestMulti authority = new TestMulti() {
            @Override
            public String getPath() {
                return path;
            }
        };
        authority.init((UserInfo) page.getRequest().getAttribute("userInfo"), (MockHttpServletRequest) page.getRequest(),
                (MockHttpServletResponse) page.getResponse(), "index.jsp", "error.jsp", null);
        if (single)
            new FileManager().UploadSingleFile(authority, page);
        else
            new FileManager().end(authority, page);
        return (MockHttpServletResponse) page.getResponse();
    }

    @Test
    public void uploadsKeptWhereTheyCannotGo() throws Exception
    {
        Cookie cookie = TestDB.login("user1", "user123");
        File temp = new File("/tmp/torlaren-upload/" + cookie.getValue());
        // With a null path, the single upload stays in the temp folder.
        upload(uploadPage(cookie, "add", "kept.txt", "kept".getBytes()), null, true);
        assertTrue("no path and no name: left in the temp path", new File(temp, "kept.txt").isFile());

        // blocked is an ordinary file, so no folder can be made beneath it. end reports error=4
        // and keeps the pending file in the temp folder.
        File blocked = File.createTempFile("blocked", ".txt");
        MockHttpServletResponse response = upload(uploadPage(cookie, "end", "", new byte[0]), blocked + "/sub", false);
        assertEquals("/test.jsp?error=4", response.getRedirectedUrl());
        assertTrue("not moved: not lost", new File(temp, "kept.txt").isFile());

        SmartUpload smart = (SmartUpload) uploadPage(cookie, "add", "one.txt", "one".getBytes()).getRequest()
                .getAttribute("myUpload");
        // UploadFile wraps the first parsed file. Calling saveAs and then renameTo must leave
        // exactly one file, two.txt, in the new folder.
        UploadFile file = new UploadFile(smart.getFiles().getFile(0));
        File dir = Files.createTempDirectory("rename").toFile();
        file.saveAs(dir + "/one.txt");
        file.renameTo(dir + "/two.txt");
        assertArrayEquals(new String[] { "two.txt" }, dir.list());
    }

    @Test
    public void pooledUploadTagTakesEachPagesModule() throws Exception
    {
        // One tag instance is reused across pages, as a pooling container would do. Each
        // doStartTag must take the module from the current page's eesmodule attribute.
        UploadTag tag = new UploadTag();
        for (String module : new String[] { "first", "second" }) {
            MockPageContext page = new MockPageContext();
            page.setAttribute("eesmodule", module);
            tag.setPageContext(page);
            tag.doStartTag();
            assertEquals(module, page.getRequest().getAttribute("uploadmodule"));
        }
        // Here include throws, so doStartTag must fail with a JspException that names
        // /include/multiupload.jsp rather than write the page without its form.
        MockPageContext missing = new MockPageContext() {
            @Override
            public void include(String path) throws ServletException {
                throw new ServletException(path + " not found");
            }
        };
        missing.setAttribute("eesmodule", "test");
        tag.setPageContext(missing);
        try {
            tag.doStartTag();
            fail("form page missing, page written without its form");
        } catch (JspException e) {
            assertTrue(e.getMessage().contains("/include/multiupload.jsp"));
        }
    }
}
