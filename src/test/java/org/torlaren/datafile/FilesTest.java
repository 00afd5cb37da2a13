/*
 * Round-trips person data through the PDF, Excel and DBF writers and readers, feeding them either
 * a list of string rows or a query's result set. It also moves DBF files into and out of tables
 * with Xupload, Xdownload and Xtrans. Setup fills t_person on the default pool and creates an
 * empty keyed copy on the other pool for the copy test. PDF text is read with the pdftotext
 * program, which must be on the path. The file-closing check reads /proc/self/fd and so needs
 * Linux.
 */
package org.torlaren.datafile;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.torlaren.datafile.dbf.GenDBF;
import org.torlaren.datafile.dbf.Xdownload;
import org.torlaren.datafile.dbf.Xtrans;
import org.torlaren.datafile.dbf.Xupload;
import org.torlaren.datafile.dbf.driver.DBFField;
import org.torlaren.datafile.dbf.driver.DBFWriter;
import org.torlaren.datafile.excel.GenExcel;
import org.torlaren.datafile.pdf.GenPDF;
import org.torlaren.db.DBSource;
import org.torlaren.test.TestDB;

public class FilesTest
{
    private static final String QUERY = "select code, name from t_person order by code";

    @BeforeClass
    public static void table() throws Exception
    {
        TestDB.execute("CREATE TABLE t_person (code VARCHAR2(6), name VARCHAR2(20))");
        TestDB.execute("INSERT INTO t_person VALUES ('A1', '张三')");
        TestDB.execute("INSERT INTO t_person VALUES ('A2', '李四')");
        // H2 updates a result set only through a unique key, which Oracle does by ROWID.
        TestDB.execute(TestDB.other(), "CREATE TABLE t_person (code VARCHAR2(6) PRIMARY KEY, name VARCHAR2(20))");
    }

    private static DBSource source()
    {
        // Gives scroll-insensitive, read-only results to the generators that are fed a ResultSet.
        DBSource db = new DBSource();
        db.setDefaultResultType(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        return db;
    }

    private static ArrayList<String[]> rows()
    {
        // The null middle row shows how each writer treats a missing row: Excel keeps it as a row,
        // while DBF skips it.
        ArrayList<String[]> rows = new ArrayList<String[]>();
        rows.add(new String[] { "A1", "张三" });
        rows.add(null);
        rows.add(new String[] { "A2", "李四" });
        return rows;
    }

    private static String pdfText(byte[] pdf) throws Exception
    {
        // Runs pdftotext on a temp file and folds all whitespace into single spaces, so the checks
        // do not depend on line breaks; a nonzero exit fails the test.
        File file = File.createTempFile("report", ".pdf");
        Files.write(file.toPath(), pdf);
        Process p = new ProcessBuilder("pdftotext", "-enc", "UTF-8", file.getPath(), "-").start();
        String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor());
        return text.replaceAll("\\s+", " ");
    }

    @Test
    public void pdfReportsFromListAndResultSet() throws Exception
    {
        GenPDF pdf = new GenPDF();
        pdf.setFooter(" 人员表");
        pdf.setPassword("owner");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The footer text must appear after the first page's label, and setting a password must
        // put an /Encrypt dictionary in the output.
        assertTrue(pdf.getPDF("人员名单", rows(), new String[] { "编号", "姓名" }, out));
        String text = pdfText(out.toByteArray());
        for (String s : new String[] { "人员名单", "编号", "姓名", "A1", "张三", "李四", "第1页 人员表" })
            assertTrue(s + " in " + text, text.contains(s));
        assertTrue(new String(out.toByteArray(), StandardCharsets.ISO_8859_1).contains("/Encrypt"));

        DBSource db = source();
        out = new ByteArrayOutputStream();
        assertTrue(new GenPDF().getPDF("名单", db.executeQuery(QUERY), new String[] { "编号", "姓名" }, out));
        db.close();
        text = pdfText(out.toByteArray());
        assertTrue(text, text.contains("A2") && text.contains("李四"));
        // One title for two columns makes getPDF return false.
        assertFalse(new GenPDF().getPDF("x", rows(), new String[] { "one" }, new ByteArrayOutputStream()));
    }

    @Test
    public void excelWrittenAndReadBack() throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(GenExcel.getExcel("人员", rows(), new String[] { "编号", "姓名" }, out));
        GenExcel excel = new GenExcel();
        assertTrue(excel.readExcel(new ByteArrayInputStream(out.toByteArray())));
        // Rows start at 1, and columns go by title or by a 1-based index. Row 3 holds A2 because
        // the null row kept row 2.
        assertEquals("编号", excel.getColumnTitle()[0]);
        assertEquals("张三", excel.getData(1, "姓名"));
        assertEquals("A2", excel.getData(3, 1));

        DBSource db = source();
        out = new ByteArrayOutputStream();
        assertTrue(GenExcel.getExcel("人员", db.executeQuery(QUERY), out));
        db.close();
        excel = new GenExcel();
        assertTrue(excel.readExcel(new ByteArrayInputStream(out.toByteArray())));
        // When built from a result set, the column titles are the query's column labels, here the
        // upper-case NAME.
        assertEquals("李四", excel.getData(2, "NAME"));
        // A missing file gives false, not an exception.
        assertFalse(new GenExcel().readExcel("/nonexistent/file.xls"));
    }

    @Test
    public void dbfFromResultSetAndListWithoutNullRows() throws Exception
    {
        DBSource db = source();
        File file = File.createTempFile("person", ".dbf");
        assertTrue(GenDBF.getDBF(db.executeQuery(QUERY), new String[] { "CODE", "NAME" }, file.getPath()));
        db.close();
        GenDBF dbf = new GenDBF();
        assertTrue(dbf.readDBF(file.getPath()));
        // Two rows, read back by field name in 1-based row order.
        assertEquals(2, dbf.getRowNum());
        assertEquals("李四", dbf.getData(2, "NAME"));

        // default_value is VARCHAR2(1000); its field is kept within the one-byte width of 255.
        String settings = "select * from org_torlaren_sysconf order by section_name, item_name";
        db = source();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Without titles, getDBF takes its fields from the result set. Every item_name must then
        // match row by row, and the row count must equal the table's.
        assertTrue(GenDBF.getDBF(db.executeQuery(settings), out));
        dbf = new GenDBF();
        assertTrue(dbf.readDBF(new ByteArrayInputStream(out.toByteArray())));
        ResultSet rs = db.executeQuery(settings);
        int row = 0;
        while (rs.next())
            assertEquals(rs.getString("item_name"), dbf.getData(++row, "ITEM_NAME"));
        assertEquals(row, dbf.getRowNum());
        db.close();

        out = new ByteArrayOutputStream();
        // Explicit widths are given here; the null row is skipped, so A2 lands in row 2.
        assertTrue(GenDBF.getDBF(rows(), new String[] { "CODE", "NAME" }, new int[] { 6, 10 }, out));
        dbf = new GenDBF();
        assertTrue(dbf.readDBF(new ByteArrayInputStream(out.toByteArray())));
        assertEquals(2, dbf.getRowNum());
        assertEquals("A2", dbf.getData(2, "CODE"));
        assertFalse(new GenDBF().readDBF("/nonexistent/file.dbf"));
    }

    @Test
    public void dbfIntoTableAndQueryIntoDbf() throws Exception
    {
        File file = File.createTempFile("upload", ".dbf");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes two records: a 12-character amount that exactly fills the N field of width
            // 12, and a blank amount.
            DBFWriter writer = new DBFWriter(out, new DBFField[] { new DBFField("CODE", 'C', 6, 0),
                    new DBFField("AMOUNT", 'N', 12, 2) }, 2);
            writer.addRecord(new String[] { "B1", "123456789.00" });
            writer.addRecord(new String[] { "B2", "" });
            writer.close();
        }
        Xupload upload = new Xupload();
        assertTrue(upload.readDbf(file.getPath()));
        // C values come back padded to the field width, hence the trim.
        assertEquals("B2", upload.getDBfData(2, "CODE").trim());

        DBSource db = new DBSource();
        // t_upload is not created in this test, so upload must create it from the file's fields.
        assertTrue(new Xupload().upload(db, "t_upload", file.getPath()));
        db.close();
        // Once upload returns, no descriptor of this process may still link to the uploaded file.
        try (java.util.stream.Stream<java.nio.file.Path> fds = Files.list(java.nio.file.Paths.get("/proc/self/fd"))) {
            assertFalse("file closed", fds.anyMatch(fd -> file.getAbsoluteFile().toPath().equals(link(fd))));
        }
        db = new DBSource();
        db.executeQuery("select code, amount from t_upload order by code");
        assertTrue(db.next());
        assertEquals("B1", db.getString("code"));
        assertEquals("123456789.00", db.getString("amount"));
        assertTrue(db.next());
        // The blank amount reads back as zero.
        assertEquals(0, Double.parseDouble(db.getString("amount")), 0.001);
        db.close();

        File download = File.createTempFile("download", ".dbf");
        db = new DBSource();
        // A download to a file and a download to a stream must produce the same bytes.
        assertTrue(new Xdownload().download(db, QUERY, download.getPath()));
        db.close();
        GenDBF dbf = new GenDBF();
        assertTrue(dbf.readDBF(download.getPath()));
        assertEquals(2, dbf.getRowNum());
        assertEquals("A2", dbf.getData(2, "CODE"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        db = new DBSource();
        assertTrue(new Xdownload().download(db, QUERY, out));
        db.close();
        assertArrayEquals(Files.readAllBytes(download.toPath()), out.toByteArray());
        dbf = new GenDBF();
        assertTrue(dbf.readDBF(new ByteArrayInputStream(out.toByteArray())));
        assertEquals("A2", dbf.getData(2, "CODE"));
    }

    /**
     * Returns null for a descriptor that cannot be read as a link, so it matches no file.
     */
    private static java.nio.file.Path link(java.nio.file.Path fd)
    {
        try {
            return Files.readSymbolicLink(fd);
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void tableCopiedBetweenPools() throws Exception
    {
        DBSource source = new DBSource();
        DBSource target = new DBSource("jdbc/Other");
        assertEquals(1, new Xtrans().fromOra2Ora(source, target, QUERY, "t_person"));
        source.close();
        target.close();
        // A fresh DBSource on the other pool confirms that the copied row, including its Chinese
        // text, was stored.
        target = new DBSource("jdbc/Other");
        target.executeQuery("select name from t_person where code='A2'");
        assertTrue(target.next());
        assertEquals("李四", target.getString("name"));
        target.close();
    }
}
