/*
 * These tests cover the system configuration store in the database that TestDB starts once per
 * class. They check typed lookups with defaults, the in-memory caching of loaded values, saving
 * values, managing sections and items, and how CICException picks error texts by module and
 * language. The tests change shared tables and static state. Where a test switches the table name
 * or the cached error table, it puts the earlier value back so later tests see the usual setup.
 */
package org.torlaren.sysconf;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.torlaren.admin.sysconf.ConfItems;
import org.torlaren.admin.sysconf.Sections;
import org.torlaren.admin.sysconf.SysConfSection;
import org.torlaren.system.CICException;
import org.torlaren.system.ErrorInformation;
import org.torlaren.test.TestDB;

public class SettingsTest
{
    @BeforeClass
    public static void database() throws Exception
    {
        TestDB.start();
    }

    @Test
    public void typedSettingsWithDefaultsAndSave() throws Exception
    {
        assertEquals("DEMO", SysConfig.getSysconfString("Auth", "AppName", "APPNAME"));
        assertTrue(SysConfig.getSysconfBoolean("Auth", "EnableLoadMenu", false));
        assertEquals(1000000L, SysConfig.getSysconfLong("FileManager", "UploadMaxSize", 0));
        assertEquals(42, SysConfig.getSysconfInt("Nowhere", "Missing", 42));
        // A value of another type than asked gives the default.
        assertEquals(5, SysConfig.getSysconfInt("Auth", "AppName", 5));

        // The new int item reads back as 10. That first read also leaves the value cached.
        assertTrue(ConfItems.addSysconfItem("Test", "Size", "int", "10", null, "test item"));
        assertEquals(10, SysConfig.getSysconfInt("Test", "Size", 0));
        // The direct SQL update bypasses SysConfig, so getting 10 rather than 11 shows that the
        // value from the first read is served from memory.
        TestDB.execute("UPDATE org_torlaren_sysconf SET item_value='11' WHERE section_name='Test'");
        assertEquals("cached", 10, SysConfig.getSysconfInt("Test", "Size", 0));
        // saveSysconfItem writes the row and also changes what the next read returns, without a
        // reload.
        assertTrue(SysConfig.saveSysconfItem("Test", "Size", "12"));
        assertEquals(12, SysConfig.getSysconfInt("Test", "Size", 0));
        // Saving an item with no row returns false.
        assertFalse(SysConfig.saveSysconfItem("Test", "Nothing", "1"));

        // With a table name that does not exist, the lookup query fails and the default 7 is
        // returned. The finally block restores the real table name even when the assert fails.
        SysConfig.setConfigItemTableName("missing_sysconf");
        try {
            assertEquals("query failed", 7, SysConfig.getSysconfInt("Test", "Later", 7));
        } finally {
            SysConfig.setConfigItemTableName("org_torlaren_sysconf");
        }
        // The item added after the failure is read as 8, so the failed load did not store the
        // default for this key.
        assertTrue(ConfItems.addSysconfItem("Test", "Later", "int", "8", null, "test item"));
        assertEquals("loaded once it can be", 8, SysConfig.getSysconfInt("Test", "Later", 7));
    }

    @Test
    public void sectionsAndItemsManaged()
    {
        assertTrue(Sections.addSection("Admin", "first"));
        assertTrue(Sections.updateSection("Admin", "second"));
        Vector sections = Sections.getSysconfSections("Admin");
        assertEquals("second", ((SysConfSection) sections.get(0)).getSectionDesc());
        // Passing null lists every section, and the test data holds at least four of them.
        assertTrue(Sections.getSysconfSections(null).size() >= 4);

        assertTrue(ConfItems.addSysconfItem("Admin", "Name", "string", "a", "b", "desc"));
        assertTrue(ConfItems.updateSysconfItem("Admin", "Name", "string", "a", "c", "desc"));
        // A null item name lists all items of the section.
        Vector items = ConfItems.getSysconfItems("Admin", null);
        assertEquals("c", ((org.torlaren.admin.sysconf.ConfigItem) items.get(0)).getItemValue());
        assertTrue(ConfItems.delSysconfItem("Admin", "Name"));
        assertEquals(0, ConfItems.getSysconfItems("Admin", "Name").size());
        assertTrue(Sections.delSection("Admin"));
        assertEquals(0, Sections.getSysconfSections("Admin").size());
    }

    @Test
    public void errorTextsByModuleAndLanguage() throws Exception
    {
        java.lang.reflect.Field table = ErrorInformation.class.getDeclaredField("ApplicationTable");
        table.setAccessible(true);
        // The private static error table is set to null and then put back around clear. The cached
        // table is restored so the lookups below use it.
        Object cached = table.get(null);
        table.set(null, null); // as before the first message
        ErrorInformation.clear();
        table.set(null, cached);
        // TESTMOD gets its own gb text for 8100, and only the DEFAULT module has an en text for
        // 8100.
        TestDB.execute("INSERT INTO org_torlaren_errorlist VALUES ('TESTMOD', 'gb', 8100, '模块自己的文字')");
        TestDB.execute("INSERT INTO org_torlaren_errorlist VALUES ('DEFAULT', 'en', 8100, 'Wrong user or password')");
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/login.jsp");
        // The language comes from the servlet path: a plain path gives gb, and a path under /en/
        // gives en.
        request.setServletPath("/login.jsp");
        assertEquals("模块自己的文字", new CICException("TESTMOD", 8100, request).getMessage());
        // 8200 has no TESTMOD row but still yields a permission message. 9999 yields the
        // unknown-error text.
        assertEquals("您没有访问此页面的权限", new CICException("TESTMOD", 8200, request).getMessage());
        assertEquals("未知错误，请与系统管理员联系", new CICException("TESTMOD", 9999, request).getMessage());
        // When no row matches the explicit module, language and code, the text passed in is
        // returned unchanged.
        assertEquals("fallback", new CICException("TESTMOD", "gb", 9998, "fallback").getMessage());
        request.setServletPath("/en/login.jsp");
        // There is no TESTMOD row for en, so the DEFAULT module's en row is used.
        assertEquals("Wrong user or password", new CICException("TESTMOD", 8100, request).getMessage());
        assertEquals("Wrong user or password", new ErrorList().getError("DEFAULT", "en", 8100));
    }
}
