/*
 * Writes rows with explicit field widths to a DBF stream and reads them back through GenDBF. It
 * also checks that a value too wide for its field makes getDBF fail.
 */
package org.torlaren.datafile.dbf;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.junit.Test;

public class GenDBFTest
{
    @Test
    public void listWrittenAndReadBack()
    {
        ArrayList<String[]> rows = new ArrayList<String[]>();
        rows.add(new String[] { "1", "张三" });
        rows.add(new String[] { "2", null });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(GenDBF.getDBF(rows, new String[] { "ID", "NAME" }, new int[] { 4, 10 }, out));

        GenDBF dbf = new GenDBF();
        assertTrue(dbf.readDBF(new ByteArrayInputStream(out.toByteArray())));
        assertEquals(2, dbf.getRowNum());
        assertEquals("ID", dbf.getColumnTitle()[0]);
        assertEquals("张三", dbf.getData(1, "NAME"));
        assertEquals("2", dbf.getData(2, "ID"));
        // A null value reads back as an empty string.
        assertEquals("", dbf.getData(2, "NAME"));
    }

    @Test
    public void valueWiderThanFieldIsRefused()
    {
        ArrayList<String[]> rows = new ArrayList<String[]>();
        rows.add(new String[] { "张三" });
        // Width 3 refuses a two-character value, so widths are counted in encoded bytes, not
        // characters.
        assertFalse(GenDBF.getDBF(rows, new String[] { "NAME" }, new int[] { 3 }, new ByteArrayOutputStream()));
    }
}
