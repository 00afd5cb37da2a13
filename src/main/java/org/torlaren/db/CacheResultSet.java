/*
 * Copies every row of a source JDBC result set, or one page of it, into memory and then serves the
 * copy through the read-only ResultSet interface. The constructor reads the cells row by row into
 * one flat Vector and records the column names for lookup. It then closes the source, so later
 * reads touch only memory. A 1-based cursor (resultpos) is moved by next, previous, absolute and
 * relative, and getObject turns the cursor and a column index into a Vector index that every typed
 * getter reads through. Under paging, row numbers stay those of the full result, and getObject
 * subtracts the page start to reach the cached cells.
 */
package org.torlaren.db;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.torlaren.system.Logger;

/**
 * 缓存在内存中的只读结果集
 */
public class CacheResultSet implements ResultSet {
    /**
     * Cells in row-major order: the cell at cached row r and column c, both 0-based, sits at
     * r*columncount+c. Example: with 3 columns, the second column of the second cached row is
     * element 4. Null cells are stored as null.
     */
    private Vector cachedata=new Vector();
    /**
     * Metadata of the source result set, handed out as-is by getMetaData; it stays null when the
     * no-argument constructor is used.
     */
    private ResultSetMetaData resultsetmetadata=null;

    /**
     * Cursor row, 1-based: 0 is before the first row and resultcount+1 is after the last. Under
     * paging it counts rows of the full result, not of the cached page.
     */
    private int resultpos;
    /**
     * Row count used for cursor bounds and getRowNumber. Without paging it equals the number of
     * cached rows. Under paging it is replaced by a full-result total worked out at the end of the
     * constructor.
     */
    private int resultcount;
    /**
     * Index of the cell last read by getObject, taken before the page offset is subtracted. It is
     * -1 until the first read, so wasNull can tell that no getter has run.
     */
    private int lastgetpos;
    /**
     * Column count from the metadata; also the stride between rows in cachedata and the upper
     * bound for column indexes.
     */
    private int columncount;

    /**
     * Maps each upper-case column name to its 1-based Integer index. If two columns share a name
     * ignoring case, the later put overwrites the earlier one, so findColumn returns the higher
     * index.
     */
    private Hashtable columnnamemap=new Hashtable();
    /**
     * The source's cursor name, or the text "cache cursor" when the driver throws from
     * getCursorName.
     */
    private String cursorname;

    /**
     * True only when the constructor got both a pageNo other than -1 and a pageSize other than 0.
     */
    private boolean pageing=false;
    /**
     * Zero-based row of the full result where the page starts, (pageNo-1)*pageSize; e.g. page 3 of
     * size 20 gives 40. It is set only under paging.
     */
    private int pagebegin;

    /**
     * Builds an empty result set with no metadata and zero columns. Every getObject call then
     * throws the out-of-range SQLException, and next() returns false because resultcount is 0.
     */
    public CacheResultSet(){
        resultcount=0;
    }

    /**
     * 基于DBCacheSource构建多行结果
     * @param cachesource Cache资源
     * @param pageNo 页号，等于-1表示不分页
     * @param pageSize 每页行数，等于0表示不分页
     * @throws java.sql.SQLException 初始化错误
     */
    public CacheResultSet(DBCacheSource cachesource,int pageNo,int pageSize) throws SQLException{
        Object o;
        // Rows are taken from this source result set by calling next() from wherever it currently
        // stands, and it is closed after the copy loop, so nothing reads it once the constructor
        // finishes.
        ResultSet rs=cachesource.getResultSet();
        resultcount=0;
        int i;
        resultsetmetadata=rs.getMetaData();
        columncount=resultsetmetadata.getColumnCount();
        // A driver failure in getCursorName is absorbed and replaced by a fixed name, so it does
        // not abort the copy.
        try{
            cursorname=rs.getCursorName();
        }catch(SQLException ex){cursorname="cache cursor";}
        // Names are stored upper-case and findColumn upper-cases the name it looks up, so name
        // lookups ignore case. Indexes are stored 1-based, as JDBC getters expect.
        for (i=0;i<columncount;i++)
            columnnamemap.put(resultsetmetadata.getColumnName(i+1).toUpperCase(),new Integer(i+1));
        // Paging needs both values set. If either keeps its default (-1 or 0), every remaining row
        // of the source is cached.
        if (pageNo!=-1 && pageSize!=0) {
            pageing=true;
            pagebegin=(pageNo-1)*pageSize;
            // When getPreparedPageing() is false and the page is not the first, the source cursor
            // is moved with absolute(pagebegin), so the following rs.next() lands on row
            // pagebegin+1. Example: page 3 of size 20 moves to row 40, and reading starts at row
            // 41. When it is true, rows are read from where the source already stands.
            if (!cachesource.getPreparedPageing() && pagebegin!=0)
                rs.absolute(pagebegin);
        }
        int upper;
        while (rs.next()){
            // Each row appends exactly columncount cells in column order, which keeps the
            // row-major layout that the index arithmetic in getObject relies on.
            for (i=0;i<columncount;i++){
                o=rs.getObject(i+1);
                // A non-null BLOB cell is stored as a CacheBlob built from the driver's Blob
                // rather than as the driver's object, and getBlob later returns this CacheBlob.
                if (o!=null &&  resultsetmetadata.getColumnType(i+1)==java.sql.Types.BLOB) //如果是lob，需要重新复制
                    o=new CacheBlob((java.sql.Blob)o);
                cachedata.addElement(o);
            }
            resultcount++;

            // The check runs after the count goes up, so at most pageSize rows are read. Example:
            // with pageSize 10 the loop stops right after the tenth row, and a source with fewer
            // rows left just ends the loop earlier.
            if (pageing && resultcount>=pageSize) break; //如果是分页，并且满行就跳出
        }
        rs.close();
        // Under paging the count becomes a total for the whole result, so cursor bounds, isLast
        // and getRowNumber all use full-result row numbers.
        if (pageing){
            try{
                //如果有超级分页号，覆盖resultcount
                upper=cachesource.getSuperRowNum();
                // A negative super row number means none was given, so the total falls back to the
                // page start plus the rows read; e.g. page 3 of size 20 with 7 rows read gives 47.
                if (upper<0) upper=pagebegin+resultcount;
            }catch(Exception ex){
                // A failure from getSuperRowNum is logged and not rethrown, and the total uses the
                // same fallback as a negative value.
                Logger.LogError(ex);
                upper=pagebegin+resultcount;
            }
            resultcount=upper;
        }
        // The cursor starts just before the page's first row in full-result numbering. Example:
        // page 3 of size 20 starts at 40, and the first next() moves to 41, which getObject maps
        // to the first cached row. Without paging it starts at 0, before the first row.
        resultpos=(pageing)?(pageNo-1)*pageSize:0;
        // -1 means no getter has run yet; wasNull throws while it holds.
        lastgetpos=-1;
    }

    /**
     * Does nothing: the source was already closed in the constructor, and the cached cells stay
     * readable after this call.
     */
    @Override
    public void close() throws SQLException {
    }

    /**
     * Rechecks the cell at the index getObject last stored, with the same page offset, so the
     * answer refers to the last getter call even if the cursor has moved since. It throws until
     * some getter has run.
     */
    @Override
    public boolean wasNull() throws SQLException {
        if (lastgetpos==-1) throw new SQLException("Must call a getter method before call wasNULL()");
        return (cachedata.elementAt(pageing?(lastgetpos-pagebegin*columncount):lastgetpos)==null);
    }

    /**
     * Any non-null cell is turned into text with toString(), so numbers, timestamps and other
     * objects come back in their Java string form; a null cell gives null.
     */
    @Override
    public String getString(int columnIndex) throws SQLException {
        Object object=getObject(columnIndex);
        if( object == null ) return null;
        else return object.toString();
    }

    /**
     * A null cell gives false; otherwise the cell must hold a Boolean, or the cast throws
     * ClassCastException. Both getObject calls read the same cell, so lastgetpos ends up the same
     * as after one call.
     */
    @Override
    public boolean getBoolean(int columnIndex) throws SQLException {
        if ( getObject(columnIndex) == null ) return false;
        else return ((Boolean)getObject(columnIndex)).booleanValue();
    }

    @Override
    public byte getByte(int columnIndex) throws SQLException {
        // A null cell gives 0. Otherwise the cell must hold a Number.
        if ( getObject(columnIndex) == null ) return 0;
        else return ((Number)getObject(columnIndex)).byteValue();
    }

    @Override
    public short getShort(int columnIndex) throws SQLException {
        // A null cell gives 0. Otherwise the cell must hold a Number.
        if ( getObject(columnIndex) == null ) return 0;
        else return ((Number)getObject(columnIndex)).shortValue();
    }

    @Override
    public int getInt(int columnIndex) throws SQLException {
        // The cell must hold a Number. intValue() drops any fraction and keeps only the low 32
        // bits of larger values.
        if ( getObject(columnIndex) == null ) return 0;
        else return ((Number)getObject(columnIndex)).intValue();
    }

    @Override
    public long getLong(int columnIndex) throws SQLException {
        // The cell must hold a Number, or the cast throws ClassCastException.
        if ( getObject(columnIndex) == null ) return 0;
        else return ((Number)getObject(columnIndex)).longValue();
    }

    @Override
    public float getFloat(int columnIndex) throws SQLException {
        // The cell must hold a Number.
        if ( getObject(columnIndex) == null ) return 0;
        else return ((Number)getObject(columnIndex)).floatValue();
    }

    /**
     * Like the other numeric getters, a null cell gives 0.0 and wasNull then reports true; any
     * other cell must hold a Number.
     */
    @Override
    public double getDouble(int columnIndex) throws SQLException {
        if ( getObject(columnIndex) == null ) return 0;
        else return ((Number)getObject(columnIndex)).doubleValue();
    }

    /**
     * The cell must hold a BigDecimal. setScale without a rounding mode throws ArithmeticException
     * when digits would be lost, e.g. 1.25 at scale 1, while widening works, e.g. 1.2 at scale 3
     * gives 1.200.
     */
    @Override
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        return getBigDecimal(columnIndex).setScale(scale);
    }

    /**
     * Byte-array reads are refused for every column; BLOB cells are read with getBlob instead.
     */
    @Override
    public byte[] getBytes(int columnIndex) throws SQLException {
        throw new SQLException("Unsupported data type");
    }

    /**
     * Built from getTimestamp, so the cell must hold a Timestamp. The Date keeps the full
     * millisecond value, including the time of day.
     */
    @Override
    public java.sql.Date getDate(int columnIndex) throws SQLException {
        Timestamp timestamp=getTimestamp(columnIndex);
        if( timestamp == null ) return null;
        else return new java.sql.Date(timestamp.getTime());
    }

    /**
     * Takes the same path as getDate; the Time also keeps the date part of the millisecond value.
     */
    @Override
    public Time getTime(int columnIndex) throws SQLException {
        Timestamp timestamp=getTimestamp(columnIndex);
        if( timestamp == null ) return null;
        else return new java.sql.Time(timestamp.getTime());
    }

    /**
     * A plain cast: the cell must be a Timestamp, or a ClassCastException is thrown here and in
     * getDate and getTime. A null cell gives null.
     */
    @Override
    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        return (Timestamp)getObject(columnIndex);
    }

    /**
     * The stream getters throw SQLException for every column, whatever the cell holds.
     */
    @Override
    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        throw new SQLException("Unsupported data type");
     }

    @Override
    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        throw new SQLException("Unsupported data type");
    }

    @Override
    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        throw new SQLException("Unsupported data type");
    }

    /**
     * Each name-based getter resolves the name with findColumn, which ignores case and throws for
     * unknown names, then reads by index. It therefore follows the same null and type rules as the
     * index-based getter.
     */
    @Override
    public String getString(String columnName) throws SQLException {
        return getString(findColumn(columnName));
    }

    @Override
    public boolean getBoolean(String columnName) throws SQLException {
        return getBoolean(findColumn(columnName));
    }

    @Override
    public byte getByte(String columnName) throws SQLException {
        return getByte(findColumn(columnName));
    }

    @Override
    public short getShort(String columnName) throws SQLException {
        return getShort(findColumn(columnName));
    }

    @Override
    public int getInt(String columnName) throws SQLException {
        return getInt(findColumn(columnName));
    }

    @Override
    public long getLong(String columnName) throws SQLException {
        return getLong(findColumn(columnName));
    }

    @Override
    public float getFloat(String columnName) throws SQLException {
        return getFloat(findColumn(columnName));
    }

    @Override
    public double getDouble(String columnName) throws SQLException {
        return getDouble(findColumn(columnName));
    }

    @Override
    public BigDecimal getBigDecimal(String columnName, int scale) throws SQLException {
        return getBigDecimal(findColumn(columnName), scale);
    }

    @Override
    public byte[] getBytes(String columnName) throws SQLException {
        throw new SQLException("Unsupported data type");
    }

    @Override
    public java.sql.Date getDate(String columnName) throws SQLException {
        return getDate(findColumn(columnName));
    }

    @Override
    public Time getTime(String columnName) throws SQLException {
        return getTime(findColumn(columnName));
    }

    @Override
    public Timestamp getTimestamp(String columnName) throws SQLException {
        return getTimestamp(findColumn(columnName));
    }

    @Override
    public InputStream getAsciiStream(String columnName) throws SQLException {
        throw new SQLException("Unsupported data type");
    }

    @Override
    public InputStream getUnicodeStream(String columnName) throws SQLException {
        throw new SQLException("Unsupported data type");
    }

    @Override
    public InputStream getBinaryStream(String columnName) throws SQLException {
        throw new SQLException("Unsupported data type");
    }

    /**
     * No warnings are carried over from the source, so this returns null.
     */
    @Override
    public SQLWarning getWarnings() throws SQLException {
        return null;
    }

    @Override
    public void clearWarnings() throws SQLException {
    }

    /**
     * Returns the name captured at construction, or "cache cursor" if the driver refused to give
     * one.
     */
    @Override
    public String getCursorName() throws SQLException {
        return cursorname;
    }

    /**
     * Returns the source's metadata object as the driver gave it, or null after the no-argument
     * constructor.
     */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        return resultsetmetadata;
    }

    /**
     * The cell index is (resultpos-1)*columncount+columnIndex-1, minus pagebegin*columncount under
     * paging. Example: 4 columns, page 2 of size 10, cursor on row 11, column 2: 10*4+1 is 41,
     * minus 40 gives element 1, the second cell of the first cached row. Only the column is
     * range-checked, so the cursor must be on a cached row, or elementAt throws
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    public Object getObject(int columnIndex) throws SQLException {
        if (columnIndex>0 && columnIndex<=columncount){
            lastgetpos=(resultpos-1)*columncount+columnIndex-1;
            return cachedata.elementAt(pageing?(lastgetpos-pagebegin*columncount):lastgetpos);
        }else throw new SQLException("Column index out of range");
    }

    @Override
    public Object getObject(String columnName) throws SQLException {
        return getObject(findColumn(columnName));
    }

    /**
     * The label is upper-cased before lookup, to match the keys stored by the constructor. The
     * stored Integer is auto-unboxed to the 1-based index.
     */
    @Override
    public int findColumn(String columnLabel) throws SQLException {
        Integer i=(Integer)columnnamemap.get(columnLabel.toUpperCase());
        if (i==null) throw new SQLException("unknown column name");
        else return i;
    }

    @Override
    public Reader getCharacterStream(int columnIndex) throws SQLException {
        throw new SQLException("Unsupported data type");
    }

    @Override
    public Reader getCharacterStream(String columnName) throws SQLException {
        throw new SQLException("Unsupported data type");
    }

    /**
     * A plain cast: a null cell gives null, and any value other than a BigDecimal throws
     * ClassCastException.
     */
    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        return  (BigDecimal)getObject(columnIndex);
    }

    @Override
    public BigDecimal getBigDecimal(String columnName) throws SQLException {
        return getBigDecimal(findColumn(columnName));
    }

    /**
     * This method, and getRef, getClob and getArray by index, throw UnsupportedOperationException,
     * which is unchecked and not a SQLException, so callers that catch only SQLException do not
     * catch it.
     */
    @Override
    public Object getObject(int columnIndex, Map<String, Class<?>> typeMap) throws SQLException {
        throw new java.lang.UnsupportedOperationException("Method getObject() not yet implemented.");
    }

    @Override
    public Ref getRef(int columnIndex) throws SQLException {
        throw new java.lang.UnsupportedOperationException("Method getRef() not yet implemented.");
    }

    /**
     * Returns the CacheBlob the constructor stored for a non-null BLOB cell, or null for a null
     * cell; a cell of another type throws ClassCastException.
     */
    @Override
    public Blob getBlob(int columnIndex) throws SQLException {
        return  (Blob)getObject(columnIndex);
    }

    @Override
    public Clob getClob(int columnIndex) throws SQLException {
        throw new java.lang.UnsupportedOperationException("Method getClob() not yet implemented.");
    }

    @Override
    public Array getArray(int columnIndex) throws SQLException {
        throw new java.lang.UnsupportedOperationException("Method getArray() not yet implemented.");
    }

    /**
     * These name-based overloads only resolve the name and pass on to the index-based methods, so
     * they throw what those throw.
     */
    @Override
    public Object getObject(String columnName, Map map) throws SQLException {
        return getObject(findColumn(columnName),map);
    }

    @Override
    public Ref getRef(String columnName) throws SQLException {
        return getRef(findColumn(columnName));
    }

    @Override
    public Blob getBlob(String columnName) throws SQLException {
        return getBlob(findColumn(columnName));
    }

    @Override
    public Clob getClob(String columnName) throws SQLException {
        return getClob(findColumn(columnName));
    }

    @Override
    public Array getArray(String columnName) throws SQLException {
        return getArray(findColumn(columnName));
    }

    /**
     * Calendar-aware reads throw SQLException; the name-based overloads below delegate to them and
     * throw the same way.
     */
    @Override
    public java.sql.Date getDate(int columnIndex, Calendar calendar) throws SQLException {
        throw new SQLException("Unsupported operation");
    }

    @Override
    public java.sql.Date getDate(String columnName, Calendar calendar) throws SQLException {
        return getDate(findColumn(columnName),calendar);
    }

    @Override
    public Time getTime(int columnIndex, Calendar calendar) throws SQLException {
        throw new SQLException("Unsupported operation");
    }

    @Override
    public Time getTime(String columnName, Calendar calendar) throws SQLException {
        return getTime(findColumn(columnName),calendar);
    }

    @Override
    public Timestamp getTimestamp(int columnIndex, Calendar calendar) throws SQLException {
        throw new SQLException("Unsupported operation");
    }

    @Override
    public Timestamp getTimestamp(String columnName, Calendar calendar) throws SQLException {
        return getTimestamp(findColumn(columnName),calendar);
    }

    @Override
    public java.net.URL getURL(int columnIndex) throws SQLException {
        throw new SQLException("Unsupported operation");
    }

    @Override
    public java.net.URL getURL(String columnName) throws SQLException {
        return getURL(findColumn(columnName));
    }

    /**
     * True only when the cursor is at 0. Under paging the cursor starts at pagebegin, so after
     * construction this holds only for page 1.
     */
    @Override
    public boolean isBeforeFirst() throws SQLException {
        return (resultpos==0);
    }

    /**
     * Compares against resultcount+1, so under paging the end is set by the total worked out in
     * the constructor, not by the number of cached rows.
     */
    @Override
    public boolean isAfterLast() throws SQLException {
        return (resultpos==resultcount+1);
    }

    /**
     * Checks the cursor against row 1 of the full-result numbering, whatever page was cached.
     */
    @Override
    public boolean isFirst() throws SQLException {
        return (resultpos==1);
    }

    /**
     * Uses resultcount, so under paging the answer depends on the total worked out in the
     * constructor.
     */
    @Override
    public boolean isLast() throws SQLException {
        return (resultpos==resultcount);
    }

    /**
     * Sets the cursor to 0 in every mode, including paging, where the page's rows start after
     * pagebegin.
     */
    @Override
    public void beforeFirst() throws SQLException {
        resultpos=0;
    }

    /**
     * Places the cursor one past resultcount, where next() returns false and getters must not be
     * called.
     */
    @Override
    public void afterLast() throws SQLException {
        resultpos=resultcount+1;
    }

    /**
     * Moves to row 1 even when there are no rows; the returned value only tells whether row 1
     * exists.
     */
    @Override
    public boolean first() throws SQLException {
        resultpos=1;
        return (resultcount>0);
    }

    @Override
    public boolean last() throws SQLException {
        // With no rows the cursor goes to 0, the before-first position, and false is returned.
        resultpos=resultcount;
        return (resultcount>0);
    }

    /**
     * Returns the cursor as stored, including 0 before the first row and resultcount+1 after the
     * last.
     */
    @Override
    public int getRow() throws SQLException {
        return resultpos;
    }

    /**
     * A negative row counts back from the end: -1 means resultcount. Example with 5 rows:
     * absolute(-2) gives 5-2+1=4 and returns true. absolute(6) parks after the last row and
     * returns false. absolute(7) is out of range, so it returns false and leaves the cursor where
     * it was.
     */
    @Override
    public boolean absolute(int row) throws SQLException {
        int newpos;
        if (row >= 0) newpos=row;
            else newpos=resultcount+row+1;

        if (newpos<0 || newpos>resultcount+1) return false;
        else resultpos=newpos;
        return (resultpos>0 && resultpos<=resultcount);
    }

    /**
     * Moves by an offset within 0..resultcount+1. A move beyond those bounds returns false without
     * moving the cursor. Example with 5 rows and the cursor at 5: relative(1) goes to 6 and
     * returns false, and a second relative(1) gives 7, so the cursor stays at 6.
     */
    @Override
    public boolean relative(int rows) throws SQLException {
        int newpos;
        if (resultpos<0 || resultpos>resultcount+1) throw new SQLException("move out of range");
        else{
            newpos=resultpos+rows;
            if (newpos<0 || newpos>resultcount+1) return false;
            else resultpos=newpos;
            return (resultpos>0 && resultpos<=resultcount);
        }
    }

    /**
     * Going back from row 1 reaches 0, before the first row, and returns false; a further call
     * leaves the cursor at 0.
     */
    @Override
    public boolean previous() throws SQLException {
        return relative(-1);
    }

    /**
     * Going past the last row parks the cursor at resultcount+1 and returns false; further calls
     * keep returning false without moving it.
     */
    @Override
    public boolean next() throws SQLException {
        return relative(1);
    }

    @Override
    public Statement getStatement() throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public int getFetchDirection() throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void setFetchSize(int rows) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public int getFetchSize() throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    /**
     * The cursor can move both ways over an in-memory copy that does not follow later changes to
     * the source.
     */
    @Override
    public int getType() throws SQLException {
        return TYPE_SCROLL_INSENSITIVE;
    }

    /**
     * The cached cells have no write path, so every update, insert, delete and row-refresh method
     * in this class throws SQLException.
     */
    @Override
    public int getConcurrency() throws SQLException {
        return CONCUR_READ_ONLY;
    }

    @Override
    public boolean rowUpdated() throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public boolean rowInserted() throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public boolean rowDeleted() throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateNull(int columnIndex) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateBoolean(int columnIndex, boolean value) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateByte(int columnIndex, byte value) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateShort(int columnIndex, short value) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateInt(int columnIndex, int value) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateLong(int columnIndex, long value) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateFloat(int columnIndex, float value) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateDouble(int columnIndex, double value) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateBigDecimal(int columnIndex, BigDecimal value) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateString(int columnIndex, String value) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateBytes(int columnIndex, byte[] value) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateDate(int columnIndex, java.sql.Date date) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateTime(int columnIndex, Time time) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateTimestamp(int columnIndex, Timestamp timestamp) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream stream, int length) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream stream, int length) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader reader, int length) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateObject(int columnIndex, Object value, int scale) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateObject(int columnIndex, Object value) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateNull(String columnName) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateBoolean(String columnName, boolean value) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateByte(String columnName, byte value) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateShort(String columnName, short value) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateInt(String columnName, int value) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateLong(String columnName, long value) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateFloat(String columnName, float value) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateDouble(String columnName, double value) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateBigDecimal(String columnName, BigDecimal value) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateString(String columnName, String value) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateBytes(String columnName, byte[] value) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateDate(String columnName, java.sql.Date date) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateTime(String columnName, Time time) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateTimestamp(String columnName, Timestamp timestamp) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateAsciiStream(String columnName, InputStream stream, int length) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateBinaryStream(String columnName, InputStream stream, int length) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateCharacterStream(String columnName, Reader reader, int length) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateObject(String columnName, Object value, int scale) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateObject(String columnName, Object value) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void insertRow() throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateRow() throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void deleteRow() throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void refreshRow() throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void cancelRowUpdates() throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void moveToInsertRow() throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void moveToCurrentRow() throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateRef(int columnIndex, Ref ref) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateRef(String columnName, Ref ref) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateBlob(int columnIndex, Blob blob) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateBlob(String columnName, Blob blob) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateClob(int columnIndex, Clob clob) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateClob(String columnName, Clob clob) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateArray(int columnIndex, Array array) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateArray(String columnName, Array array) throws SQLException {
        throw new SQLException("Unsupport operation");
    }
    /**
     * Returns resultcount: without paging it is the number of cached rows, and under paging it is
     * the full-result total. Example: page 3 of size 20 with 7 rows read and no super row number
     * gives 47.
     */
    public int getRowNumber(){
        return resultcount;
    }

    /**
     * Throws for any interface, including ResultSet itself, so wrapper checks always end in
     * SQLException.
     */
    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public <T> T unwrap(Class<T> type) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public int getHoldability() throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public Reader getNCharacterStream(String columnName) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public NClob getNClob(int columnIndex) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public NClob getNClob(String columnName) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    /**
     * Throws even for columns that getString can read, so national-character reads must go through
     * getString.
     */
    @Override
    public String getNString(int columnIndex) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public String getNString(String columnName) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public RowId getRowId(int columnIndex) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public RowId getRowId(String columnName) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public SQLXML getSQLXML(String columnName) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    /**
     * Throws instead of reporting a state, even after close(), which itself does nothing.
     */
    @Override
    public boolean isClosed() throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream stream) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateAsciiStream(String columnName, InputStream stream) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream stream, long length) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateAsciiStream(String columnName, InputStream stream, long length) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream stream) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateBinaryStream(String columnName, InputStream stream) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream stream, long length) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateBinaryStream(String columnName, InputStream stream, long length) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateBlob(int columnIndex, InputStream stream) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateBlob(String columnName, InputStream stream) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateBlob(int columnIndex, InputStream stream, long length) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateBlob(String columnName, InputStream stream, long length) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader reader) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateCharacterStream(String columnName, Reader reader) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader reader, long length) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateCharacterStream(String columnName, Reader reader, long length) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateClob(int columnIndex, Reader reader) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateClob(String columnName, Reader reader) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateClob(String columnName, Reader reader, long length) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader reader) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateNCharacterStream(String columnName, Reader reader) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader reader, long length) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateNCharacterStream(String columnName, Reader reader, long length) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateNClob(int columnIndex, NClob clob) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateNClob(String columnName, NClob clob) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateNClob(int columnIndex, Reader reader) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateNClob(String columnName, Reader reader) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateNClob(String columnName, Reader reader, long length) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateNString(int columnIndex, String value) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateNString(String columnName, String value) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateRowId(int columnIndex, RowId rowId) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateRowId(String columnName, RowId rowId) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateSQLXML(int columnIndex, SQLXML sqlxml) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    @Override
    public void updateSQLXML(String columnName, SQLXML sqlxml) throws SQLException {
        throw new SQLException("Unsupport operation");
    }

    /**
     * Class.cast does no conversion. A null cell passes through as null, and a cell that is not an
     * instance of the type throws ClassCastException; e.g. asking for Long on an Integer cell
     * throws.
     */
    @Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        return type.cast(getObject(columnIndex));
    }

    /**
     * Resolves the name with findColumn, then applies the same cast rules as the index-based
     * version.
     */
    @Override
    public <T> T getObject(String columnName, Class<T> type) throws SQLException {
        return getObject(findColumn(columnName), type);
    }
}
