/*
 * Exercises DBSource and DBCacheSource on 25 rows of t_item and a one-row t_other on the
 * jdbc/Other pool. t_item has ids 1 to 25, names item1 to item25, and amounts equal to the id plus
 * .5. The tests cover prepared queries, paging, insert, update and delete built from field
 * settings, date fields, and cached pages. The sequence starts at 100, so the row inserted from it
 * gets id 100, which later steps of the same test update and delete.
 */
package org.torlaren.db;

import static org.junit.Assert.*;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.torlaren.test.TestDB;
import org.torlaren.util.Functions;

public class DBSourceTest
{
    private static final String QUERY = "select id, name, amount from t_item order by id";

    @BeforeClass
    public static void table() throws Exception
    {
        TestDB.execute("CREATE TABLE t_item (id NUMBER(10), name VARCHAR2(20), amount NUMBER(10,2))");
        TestDB.execute("CREATE SEQUENCE t_item_seq START WITH 100");
        for (int i = 1; i <= 25; i++)
            TestDB.execute("INSERT INTO t_item VALUES (" + i + ", 'item" + i + "', " + i + ".5)");
        TestDB.execute(TestDB.other(), "CREATE TABLE t_other (id NUMBER(10))");
        TestDB.execute(TestDB.other(), "INSERT INTO t_other VALUES (7)");
    }

    private static List<Integer> ids(SingleResultSet db)
    {
        List<Integer> ids = new ArrayList<Integer>();
        // pageNext stops at the end of the current page, not at the end of the result.
        while (db.pageNext())
            ids.add(db.getInt("id"));
        return ids;
    }

    @Test
    public void preparedQueryReadsRows()
    {
        DBSource db = new DBSource();
        db.prepareStatement("select name from t_item where id=?");
        db.setInt(1, 3);
        db.executeQuery();
        assertTrue(db.next());
        assertEquals("item3", db.getString("name"));
        assertFalse(db.next());
        db.close();
    }

    @Test
    public void pagedQueriesCountAndTurnPages()
    {
        DBSource db = new DBSource();
        db.setPageSize(10);
        // Paging is set before executing. 25 rows at 10 a page make 3 pages, and page 3 holds the
        // last 5, ids 21 to 25.
        db.setCachePageNo(3);
        db.prepareStatement(QUERY);
        db.executeQuery();
        assertEquals(25, db.getRowNum());
        assertEquals(3, db.getPageCount());
        assertEquals(List.of(21, 22, 23, 24, 25), ids(db));
        db.close();

        db = new DBSource();
        db.setPageSize(10);
        db.executeQuery(QUERY);
        assertEquals(10, ids(db).size());
        // Changing the page and executing again on the same object returns page 2, starting at id
        // 11.
        db.setCachePageNo(2);
        db.executeQuery(QUERY);
        assertEquals(Integer.valueOf(11), ids(db).get(0));
        // A page size of 0 turns paging off for later queries, so a plain next works again.
        db.setPageSize(0);
        db.prepareStatement("select name from t_item where id=?");
        db.setInt(1, 3);
        db.executeQuery();
        assertTrue("no longer paged", db.next());
        db.close();
    }

    @Test
    public void pagesOfOneResult()
    {
        DBSource db = new DBSource();
        db.setDefaultResultType(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        db.executeQuery("select id from t_item where id<=10 order by id");
        // With a scrollable result, the page size may be set after executing. 10 rows at 4 a page
        // give 3 pages, and the last page holds 9 and 10.
        db.setPageSize(4);
        assertEquals(3, db.getPageCount());
        assertEquals(List.of(1, 2, 3, 4), ids(db));
        db.setPageNo(3);
        assertEquals(List.of(9, 10), ids(db));
        // A page number of -1 selects the same last page as 3 does.
        db.setPageNo(-1);
        assertEquals(List.of(9, 10), ids(db));
        db.executeQuery("select id from t_item where id<=3");
        assertEquals(3, db.getRowNum());
        db.executeQuery("select id from t_item where id<0");
        // An empty result has 0 pages, and asking twice gives the same answer.
        assertEquals(0, db.getPageCount());
        assertEquals(0, db.getPageCount());
        db.close();
    }

    @Test
    public void insertUpdateDeleteFromFields()
    {
        DBSource db = new DBSource();
        db.setTableName("t_item");
        db.setField("name", "new");
        // The id comes from the sequence, whose first value is 100, so the update below targets
        // that row.
        db.setSequence("id", "t_item_seq");
        assertEquals(1, db.insert());
        db.close();

        db = new DBSource();
        db.setTableName("t_item");
        db.setField("name", "changed");
        db.setWhere("id", Integer.valueOf(100));
        assertEquals(1, db.update());
        db.close();

        db = new DBSource();
        db.executeQuery("select name from t_item where id=100");
        assertTrue(db.next());
        assertEquals("changed", db.getString("name"));
        db.close();

        db = new DBSource();
        db.setTableName("t_item");
        db.setWhere("id", Integer.valueOf(100));
        assertEquals(1, db.delete());
        db.close();
        // The insert took 100, so the next value is above it.
        assertTrue(Functions.getSequence("t_item_seq") > 100);
    }

    private static java.sql.Timestamp startTime()
    {
        DBSource db = new DBSource();
        db.executeQuery("select start_time from t_event");
        assertTrue(db.next());
        java.sql.Timestamp time = db.getTimestamp("start_time");
        db.close();
        return time;
    }

    @Test
    public void dateFieldsKeepTheirTime() throws Exception
    {
        TestDB.execute("CREATE TABLE t_event (id NUMBER(10), start_time DATE)");
        DBSource db = new DBSource();
        db.setTableName("t_event");
        db.setField("id", Integer.valueOf(1));
        // A date string with a time keeps its hours, minutes and seconds when stored.
        assertTrue(db.setDateField("start_time", "2024-03-01 10:20:30"));
        assertEquals(1, db.insert());
        db.close();
        assertEquals(java.sql.Timestamp.valueOf("2024-03-01 10:20:30"), startTime());

        db = new DBSource();
        db.setTableName("t_event");
        MockHttpServletRequest request = new MockHttpServletRequest();
        // Date parts come from parameters named field_year, field_month, field_day and field_hour.
        // Minutes and seconds that are not given come out as 0, as the check below shows.
        for (String[] p : new String[][] { { "year", "2024" }, { "month", "3" }, { "day", "2" }, { "hour", "8" } })
            request.addParameter("start_time_" + p[0], p[1]);
        assertTrue(db.setDateField("start_time", request));
        db.setWhere("id", Integer.valueOf(1));
        assertEquals(1, db.update());
        db.close();

        assertEquals(java.sql.Timestamp.valueOf("2024-03-02 08:00:00"), startTime());
        // With no date parameters, setDateField returns false and leaves the field as an empty
        // string.
        assertFalse("no date in the request", db.setDateField("end_time", new MockHttpServletRequest()));
        assertEquals("", db.getField("end_time"));
    }

    @Test
    public void cachedPagesReadAfterClose() throws Exception
    {
        DBCacheSource db = new DBCacheSource();
        db.setPageSize(10);
        db.setPageNo(2);
        db.prepareStatement(QUERY);
        // For page 2 at 10 a page, the returned result starts at id 11, and the row count still
        // covers all 25 rows. The cached values read correctly as int, long and double.
        ResultSet rs = db.executeQuery();
        assertEquals(25, db.getRowNum());
        assertTrue(rs.next());
        assertEquals(11, rs.getInt("id"));
        assertEquals(11L, rs.getLong("id"));
        assertEquals(11.5, rs.getDouble("amount"), 0.001);

        db = new DBCacheSource();
        db.setPageSize(10);
        db.setPageNo(3);
        // Page 3 of 25 rows at 10 a page holds 5 rows.
        rs = db.executeQuery(QUERY);
        int count = 0;
        while (rs.next())
            count++;
        assertEquals(5, count);
    }

    @Test
    public void namedPoolKeptAfterClose() throws Exception
    {
        // An unbound pool name makes prepareStatement return null rather than throw.
        assertNull("pool not bound", new DBSource("jdbc/Missing").prepareStatement("select 1 from dual"));
        DBCacheSource db = new DBCacheSource("jdbc/Other");
        // The same DBCacheSource runs a second query after the first on the named pool; t_other
        // exists only there.
        for (int i = 0; i < 2; i++) {
            ResultSet rs = db.executeQuery("select id from t_other");
            assertNotNull(rs);
            assertTrue(rs.next());
            assertEquals(7, rs.getInt(1));
        }
    }
}
