/*
 * Moves rows between dBase (DBF) files and database tables over a shared Xdbf3 reader/writer. For
 * DBF to table, getDbfInformation reads the header and field descriptors into the instance fields.
 * Checks then run, an insert statement is generated and each record is read into xdbf.fieldValue
 * and bound to it. For table to DBF, a scrollable result set is counted, the header and fields are
 * written, and each row is copied into xdbf.fieldValue before writeRecord. Counts, structures,
 * errorReports and the statement fields persist on the instance between calls, so each conversion
 * relies on getDbfInformation or setDbfInformation having run first.
 */
package org.torlaren.datafile.dbf;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.torlaren.db.DBSource;
import org.torlaren.system.Logger;

/**
 * 该类的功能为进行dbf表和oracle表的数据转化
 */
public class Xtrans {
    /**
     * Shared reader/writer; its fieldValue array is the one buffer that holds the current record
     * on both the read and the write paths.
     */
    private Xdbf3 xdbf = new Xdbf3();
    /**
     * Field descriptors of the current DBF, filled by getDbfInformation when reading or built by
     * setDbfInformation when writing.
     */
    private FieldStructure field[];
    private FileStructure file = new FileStructure();
    private DBSource conn;
    /**
     * Set from the header by getDbfInformation; the loops and generateSql bound their indexes with
     * these, not with the length of the passed field vector.
     */
    private int fieldNum, recordNum;
    private PreparedStatement ps;
    private Statement st;
    private Fields fieldVector;

    /**
     * Human-readable problem log, reset at the start of the conversion methods and appended to by
     * the table comparisons and failed inserts.
     */
    private String errorReports;
    /**
     * Scratch map reused for every record; fromDbf2DataHash stores a clone of it per row so later
     * records do not overwrite earlier ones.
     */
    private HashMap columnData = new HashMap();
    /**
     * Never cleared, so repeated fromDbf2DataHash calls on one instance append to the same list.
     */
    private ArrayList dbfData = new ArrayList();

    /**
     * 获得DBF文件的结构信息
     *
     * @return DBF文件的结构信息
     */
    public FieldStructure[] getFieldStructure() {
        return field;
    }

    /**
     * 获得DBF文件的字段个数
     *
     * @return DBF文件的字段个数
     */
    public int getColumnNum() {
        return fieldNum;
    }

    /**
     * 获得DBF文件中的记录数目
     *
     * @return DBF文件中的记录数目
     */
    public int getRowNum() {
        return recordNum;
    }

    /**
     * 获得DBF文件的HashMap对象的数据集，该集合包括了DBF文件的内容
     *
     * @return 每条记录一个HashMap的数据集
     */
    public ArrayList getDbfData() {
        return dbfData;
    }

    /**
     * 设置操作Oracle数据库时使用的数据库连接
     *
     * @param conn 数据库连接
     */
    public void setConnection(DBSource conn) {
        this.conn = conn;
    }

    /**
     * 获得随机访问的DBF文件流
     *
     * @param dbfPath 文件路径
     * @return 随机访问的DBF文件流
     * @throws IOException 打开文件发生错误
     */
    public RandomAccessFile getStream(String dbfPath) throws IOException {
        RandomAccessFile dbfStream;
        // Mode "rw" creates the file if it does not exist and needs write permission even when the
        // caller only reads.
        File dbfFile = new File(dbfPath);
        dbfStream = new RandomAccessFile(dbfFile, "rw");
        return dbfStream;
    }

    /**
     * 初始化DBF文件中的信息
     *
     * @param dbfFile 要输入的DBF文件
     * @return 初始化DBF的状态（初始化成功，文件头有错误，字段有错误，字段类型不对）
     */
    private int getDbfInformation(RandomAccessFile dbfFile) {
        // Status codes: 1 means ready, 2 means the header could not be read, 3 means the field
        // descriptors could not be read, and 4 means a field type outside C, N, F and D; recordNum
        // is only updated on success.
        try {
            xdbf.readHeader(dbfFile);
            file = xdbf.getFileStructure();
        } catch (IOException e) {
            Logger.Log(4, e);
            return 2;
        }
        fieldNum = file.fieldNums;
        try {
            xdbf.readField(dbfFile);
            field = xdbf.getFieldStructure();
        } catch (IOException e) {
            Logger.Log(4, e);
            return 3;
        }
        // Any single unsupported type stops the scan; a file with fields C, N and L returns 4 at
        // the third field.
        for (int i = 0; i < fieldNum; i++) {
            char type = field[i].fieldType;
            if ((type != 'C') && (type != 'N') && (type != 'F') && (type != 'D'))
                return 4;
        }
        recordNum = file.recordNums;
        return 1;
    }

    /**
     * 写入文件头、字段和开始部分
     *
     * @param fieldVector 数据库字段的所有信息
     * @param rs          数据库连接的RecordSet对象
     * @param dbfFile     要输出的DBF文件
     */
    private void setDbfInformation(Vector fieldVector, ResultSet rs, RandomAccessFile dbfFile) {
        // The header record count is found by walking the whole result set, so rs must be
        // scrollable for beforeFirst to rewind it; fromOra2Dbf opens it as
        // TYPE_SCROLL_INSENSITIVE.
        file.version = Xdbf3.dbf3Version;
        file.recordNums = 0;
        try {
            rs.beforeFirst();
            while (rs.next()) {
                ++file.recordNums;
            }
            rs.beforeFirst();
        } catch (SQLException e) {
            Logger.Log(4, e);
        }
        // The record length is the sum of configured field widths, e.g. widths 10 and 8 give 18.
        file.fieldNums = fieldVector.size();
        int len = 0;
        for (int i = 0; i < fieldVector.size(); ++i) {
            len += ((Fields) fieldVector.get(i)).fieldLength;
        }
        file.recordLength = len;
        try {
            xdbf.writeHeader(dbfFile, xdbf.setFileStructure(file));
        } catch (IOException e) {
            Logger.Log(4, e);
        }

        field = new FieldStructure[fieldVector.size()];
        for (int i = 0; i < fieldVector.size(); ++i) {
            field[i] = new FieldStructure();
            field[i].fieldName = ((Fields) fieldVector.get(i)).dbfField;
            field[i].fieldType = ((Fields) fieldVector.get(i)).fieldType;
            // Numeric columns are declared as character fields in the written file, so values are
            // stored as the text that getString returns.
            if ((new Character(field[i].fieldType)).toString().equals("N"))
                field[i].fieldType = 'C';
            field[i].fieldLength = ((Fields) fieldVector.get(i)).fieldLength;
            field[i].fieldDecimal = ((Fields) fieldVector.get(i)).fieldDecimal;
        }
        try {
            xdbf.writeField(dbfFile, xdbf.setFieldStructure(field));
        } catch (IOException e) {
            Logger.Log(4, e);
        }
    }

    /**
     * 根据配置文件的sql字段转化成执行插入操作的sql
     *
     * @param table       要插入数据的oracle表
     * @param fieldVector 字段的所有信息
     * @return 创建的sql
     */
    private String generateSql(String table, Vector fieldVector) {
        String sql = "insert into " + table + "(";
        // Columns come from oraField in vector order, but the count comes from fieldNum read from
        // the DBF header, so the vector needs at least that many entries. With three fields a, b,
        // c this yields "insert into T(a,b,c) values (?,?,?)". With fieldNum 0 the get(-1) call
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fieldNum - 1; ++i) {
            sql = sql + ((Fields) fieldVector.get(i)).oraField + ",";
        }
        sql = sql + ((Fields) fieldVector.get(fieldNum - 1)).oraField;
        sql = sql + ") values (";
        for (int i = 0; i < fieldNum - 1; ++i) {
            sql = sql + "?,";
        }
        sql = sql + "?)";
        return sql;
    }

    /**
     * 根据dbf文件中的字段，生成向表中插入数据的sql
     *
     * @param table 要插入的oracle表
     * @return 插入dbf数据的sql
     */
    private String generateSql(String table) {
        String sql = "insert into " + table + "(";
        // Column names are the DBF field names in file order; fields NAME and AGE give "insert
        // into T(NAME,AGE) values (?,?)".
        for (int i = 0; i < fieldNum - 1; ++i) {
            sql = sql + field[i].fieldName + ",";
        }
        sql = sql + field[fieldNum - 1].fieldName;
        sql = sql + ") values (";
        for (int i = 0; i < fieldNum - 1; ++i) {
            sql = sql + "?,";
        }
        sql = sql + "?)";
        return sql;
    }

    /**
     * 检查dbf的字段是否符合要求
     *
     * @param fieldVector 字段的所有信息
     * @return 1:dbf的字段符合要求; 0:dbf的字段不符合要求
     */
    private int checkDbf(Vector fieldVector) {
        // Positional, case-insensitive comparison against the trimmed names read from the header;
        // the first mismatch returns 0, e.g. a vector of ID, NAME against a file of NAME, ID fails
        // at index 0.
        for (int i = 0; i < fieldNum; i++) {
            if (!(((Fields) fieldVector.get(i)).dbfField).equalsIgnoreCase((xdbf.fieldStruc[i].fieldName).trim())) {
                return 0;
            }
        }
        return 1;
    }

    /**
     * 检查表是否存在，如果不存在就建表
     *
     * @param table oracle表名
     * @param conn  数据库连接
     * @return 1:成功; 0:失败
     */
    private int checkTable(String table, DBSource conn) {
        int flag = 0;
        try {
            Statement st = conn.createStatement();
            // Looks the name up case-insensitively in Oracle's tab view; only when no row matches
            // is a table created from the DBF fields.
            ResultSet rs = st.executeQuery("select tname from tab");
            while (rs.next()) {
                if (table.equalsIgnoreCase((rs.getString("tname")))) {
                    flag = 1;
                    break;
                }
            }
            if (flag == 0) {
                String sql = "create table " + table + " (";
                // Every handled type maps to VARCHAR of the DBF width, so fields NAME C 10 and AGE
                // N 3 produce "create table T (NAME  VARCHAR (10 ), AGE  VARCHAR (3 ) )".
                for (int i = 0; i < fieldNum; i++) {
                    sql += field[i].fieldName.trim() + "  ";
                    switch (field[i].fieldType) {
                        case 'C':
                            sql = sql + "VARCHAR (" + field[i].fieldLength + " ), ";
                            break;
                        case 'N':
                            sql = sql + "VARCHAR (" + field[i].fieldLength + " ), ";
                            break;
                        case 'D':
                            sql = sql + "VARCHAR (" + field[i].fieldLength + " ), ";
                            break;
                        case 'L':
                            sql = sql + "VARCHAR (" + field[i].fieldLength + " ), ";
                            break;
                    }
                }
                // Drops the trailing ", " left after the last column definition before closing the
                // parenthesis.
                sql = sql.substring(0, sql.length() - 2);
                sql += " )";
                st.executeUpdate(sql);
            }
        } catch (SQLException e) {
            Logger.Log(4, e);
            return 0;
        }
        return 1;
    }

    /**
     * 把DBF文件转成oracle表中的数据
     *
     * @param dbfFile     要读入的DBF文件
     * @param table       oracle数据库中的表名字
     * @param fieldVector 字段的所有信息
     * @return 1:转化成功;0:转化失败
     */
    public int fromDbf2Ora(RandomAccessFile dbfFile, String table, Vector fieldVector) {
        // Requires setConnection to have been called; this overload uses the instance connection
        // rather than a parameter.
        if (conn == null) {
            System.out.println("DBSource invalid!!!");
            return 0;
        }
        if (getDbfInformation(dbfFile) != 1) {
            System.out.println("DBF file is invalid!!!");
            return 0;
        }
        if (checkDbf(fieldVector) == 0) {
            System.out.println("DBF file is invalid!!!");
            return 0;
        }
        String sql = generateSql(table, fieldVector);
        try {
            ps = conn.prepareStatement(sql);
        } catch (Exception e) {
            Logger.Log(4, e);
            return 0;
        }
        // Records are read by index from 0 to recordNum - 1, and every value is bound as a string
        // in field order; the first read, bind or insert failure stops the loop and returns 0,
        // leaving earlier inserted rows in place.
        for (int i = 0; i < recordNum; i++) {
            try {
                xdbf.readRecord(dbfFile, i);
            } catch (IOException e) {
                Logger.Log(4, e);
                return 0;
            }
            for (int j = 0; j < fieldNum; j++) {
                try {
                    ps.setString(j + 1, xdbf.fieldValue[j]);
                } catch (SQLException e) {
                    Logger.Log(4, e);
                    return 0;
                }
            }
            try {
                ps.executeUpdate();
            } catch (SQLException e) {
                Logger.Log(4, e);
                return 0;
            }
        }
        return 1;
    }

    /**
     * 检查Oracle表中的字段是否符合dbf模板的要求
     *
     * @param table 要插入的oracle表
     * @param conn  数据库的连接
     * @return 1:表结构符合要求; 0:表结构不符合要求
     */
    private int compareTable(String table, DBSource conn) {
        try {
            errorReports = "";
            Statement st;
            st = conn.createStatement();
            // Only the result set metadata is used; a column count different from the DBF field
            // count returns 0 at once.
            ResultSet rs = st.executeQuery("select * from " + table);
            ResultSetMetaData rsmd = rs.getMetaData();
            int i = rsmd.getColumnCount();
            if (i != field.length) {
                errorReports += "字段个数不等\n";
                return 0;
            }
            // Name, type and width problems are only appended to errorReports, so the method still
            // returns 1. Types 12 and 2 are java.sql.Types VARCHAR and NUMERIC, flagged when they
            // meet DBF types N and C respectively. A column whose precision is below the DBF width
            // is also reported.
            for (int j = 1; j < i + 1; j++) {
                if (!(rsmd.getColumnName(j).equalsIgnoreCase(field[j - 1].fieldName))) {
                    errorReports += "字段" + j + "名不正确\n";
                }
                int ot = rsmd.getColumnType(j);
                char nt = field[j - 1].fieldType;
                if (((ot == 12) && (nt == 'N')) || ((ot == 2) && (nt == 'C'))) {
                    errorReports += "字段" + j + "类型不正确\n";
                }
                if (rsmd.getPrecision(j) < field[j - 1].fieldLength) {
                    errorReports += "字段" + j + "长度大于标准\n";
                }
            }
            Logger.Log(4, errorReports);
            return 1;
        } catch (Exception e) {
            Logger.Log(4, e);
            return 0;
        }
    }

    public String getErrorReports() {
        return errorReports;
    }

    /**
     * Accepts only letters, digits, '_', '$' and '#' after trimming; "ID_NO" passes, while "A B",
     * null or a blank name fail.
     */
    private static boolean isColumnName(String name) {
        if (name == null) return false;
        String s = name.trim();
        if (s.length() == 0) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '$' && c != '#') return false;
        }
        return true;
    }

    /**
     * 把DBF文件转成oracle表中的数据
     *
     * @param dbfFile DBF文件
     * @param table   oracle数据库中的表名字
     * @param conn    数据库连接
     * @return 1:成功; 0:失败;2:读取表头失败；3:读取字段信息失败；4：建表或者查询表失败;
     *         5:读取记录失败;6：写入数据库失败;8:字段类型不对
     */

    public int fromDbf2Ora(RandomAccessFile dbfFile, String table, DBSource conn) {
        int flag = 1;
        errorReports = "表结构不正确或者字段名非法";
        // Codes from getDbfInformation are remapped for callers: 2 and 3 pass through, and the
        // unsupported-type code 4 becomes 8.
        int x = getDbfInformation(dbfFile);
        if (x == 2) return 2;
        if (x == 3) return 3;
        if (x == 4) return 8;
        // A field name with any other character is reported as code 3, the same as a descriptor
        // read failure, before the table is touched.
        for (int i = 0; i < fieldNum; i++) {
            if (!isColumnName(field[i].fieldName)) return 3;
        }
        if (checkTable(table, conn) == 0) return 4;
        if (compareTable(table, conn) == 0) return 0;
        String sql = generateSql(table);
        try {
            ps = conn.prepareStatement(sql);
        } catch (Exception e) {
            Logger.Log(4, e);
            return 0;
        }
        for (int i = 0; i < recordNum; i++) {
            try {
                xdbf.readRecord(dbfFile, i);
            } catch (IOException e) {
                Logger.Log(4, e);
                return 5;
            }
            for (int j = 0; j < fieldNum; j++) {
                try {
                    // Numeric fields bind as BigDecimal from the trimmed text, and a blank numeric
                    // value is stored as 0; other types bind as strings.
                    if (field[j].fieldType == 'N') {
                        if (xdbf.fieldValue[j].trim().equals(""))
                            ps.setFloat(j + 1, 0);
                        else
                            ps.setBigDecimal(j + 1, new java.math.BigDecimal(xdbf.fieldValue[j].trim()));
                    }
                    else if (field[j].fieldType == 'L') {
                        ps.setBoolean(j + 1, Boolean.getBoolean(xdbf.fieldValue[j]));
                    }
                    else ps.setString(j + 1, xdbf.fieldValue[j].trim());
                } catch (SQLException e) {
                    Logger.Log(4, e);
                    return 6;
                }
            }
            // A failed insert does not stop the import: flag drops to 0, the record number
            // (1-based) and every field value are appended to errorReports, and the loop
            // continues, so the method returns 0 after trying every record.
            try {
                ps.executeUpdate();
            } catch (SQLException e) {
                Logger.Log(4, e);
                errorReports += "---------------------------------------------------------------------------------------<br>";
                errorReports += "往oracle里插数据时出问题\n";
                flag = 0;
                errorReports += "第" + (i + 1) + "条记录不能插入，请检查是否关键字重复或者非空字段为空值\n";
                errorReports = errorReports + "这条字段的内容为：\n";
                for (int k = 0; k < fieldNum; k++) {
                    errorReports = errorReports + field[k].fieldName + "：" + xdbf.fieldValue[k] + "\n";
                }
            }
            Logger.Log(4, errorReports);
        }
        if (flag == 0) return 0;
        return 1;
    }

    /**
     * 把DBF文件转换成HashMap对象，再放入ArrayList对象中
     *
     * @param dbfFile 要读入的DBF文件
     * @return 1:成功;2:读取表头失败；3:读取字段信息失败；5:读取记录失败;8:字段类型不对
     */
    public int fromDbf2DataHash(RandomAccessFile dbfFile) {
        int flag = 1;
        errorReports = "表结构不正确或者字段名非法";
        int x = getDbfInformation(dbfFile);
        if (x == 2) return 2;
        if (x == 3) return 3;
        if (x == 4) return 8;

        // Each record becomes one map from field name to raw value, added to dbfData in file
        // order.
        for (int i = 0; i < recordNum; i++) {
            try {
                xdbf.readRecord(dbfFile, i);
            } catch (IOException e) {
                Logger.Log(4, e);
                return 5;
            }
            for (int j = 0; j < fieldNum; j++) {
                columnData.put(field[j].fieldName, xdbf.fieldValue[j]);
            }
            dbfData.add(columnData.clone());
        }
        if (flag == 0) return 0;
        else
            return 1;
    }

    /**
     * 把oracle表的内容转化成dbf文件
     *
     * @param dbfPath 要写的DBF文件名
     * @param sql     输出oracle表的sql
     * @param conn    数据库连接
     * @return 1:成功; 0:失败
     */
    public int fromOra2Dbf(String dbfPath, String sql, Vector fieldVector, DBSource conn) {
        ResultSet rs = null;
        /*** 创建 dbf 表 begin ***/
        RandomAccessFile dbfFile;
        try {
            // The target file is created first; any failure before the header is written returns
            // 0.
            dbfFile = xdbf.createDbf(dbfPath);
        } catch (NullPointerException e) {
            Logger.Log(4, e);
            return 0;
        } catch (IOException e) {
            Logger.Log(4, e);
            return 0;
        }
        /*** 创建 dbf 表 ending ***/

        /*** 表头  begin ***/
        try {
            // Scroll-insensitive so setDbfInformation can count rows and rewind with beforeFirst
            // before the records are written.
            st = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            rs = st.executeQuery(sql);
            setDbfInformation(fieldVector, rs, dbfFile);
        } catch (SQLException e) {
            Logger.Log(4, e);
            return 0;
        }
        /*** 表头 ending ***/

        /*** 写记录信息 begin ***/
        try {
            rs.beforeFirst();
            int i = 0;
            while (rs.next()) {
                // Values are taken by position, so the query's column order must match
                // fieldVector; with columns ID, NAME, fieldValue[0] gets ID and fieldValue[1] gets
                // NAME.
                for (int k = 0; k < fieldVector.size(); k++) {
                    xdbf.fieldValue[k] = rs.getString(k + 1);
                }
                xdbf.writeRecord(dbfFile, i);
                i++;
            }
            xdbf.close(dbfFile);
        } catch (SQLException e) {
            Logger.Log(4, e);
            return 0;
        } catch (IOException e) {
            Logger.Log(4, e);
            return 0;
        }
        /*** 写记录 ending ***/

        return 1;
    }

    /**
     * 从oracle库向oracle库转换数据，两个表结构必须相同且字段名相同
     *
     * @param conn_source 源数据库的连接
     * @param conn_target 目标数据库的连接
     * @param sql_master  被转换的表的sql语句
     * @param table       要插入的表
     * @return 返回的标志 1:已执行; 0:数据库连接无效;2:表结构不符合要求
     */
    public int fromOra2Ora(DBSource conn_source, DBSource conn_target,
                           String sql_master, String table) {
        // Any null connection returns 0; past this check the method returns 1 even if a later step
        // throws, with the exception text appended to errorReports.
        if (conn_source == null || conn_target == null) {
            Logger.Log(4, "DBSource invalid!!!");
            return 0;
        }
        try {
            Statement st1, st2;
            st1 = conn_source.createStatement();
            st2 = conn_target.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);

            ResultSet master = st1.executeQuery(sql_master);

            String sql_slave = "select * from " + table;
            ResultSet slave = st2.executeQuery(sql_slave);

            // Code 2 is returned only when the column counts differ, since that is the only case
            // in which compareTable returns 0.
            if (compareTable(master, slave) != 1) {
                System.out.print("Two tables are different!");
                return 2;       //表结构或字段名不符合要求
            }
            int count = master.getMetaData().getColumnCount();

            // Rebuilds the target query with the source column names in source order, so
            // positional updateString calls line up; source columns ID, NAME give "select ID,NAME
            // from T".
            sql_slave = "select ";

            for (int i = 1; i <= count; i++) {
                sql_slave = sql_slave + master.getMetaData().getColumnName(i);
                if (i != count) {
                    sql_slave = sql_slave + ",";
                }
            }
            sql_slave = sql_slave + " from " + table;
            System.out.println(sql_slave);
            slave = st2.executeQuery(sql_slave);

            // Each source row is added through the updatable result set's insert row, then the
            // cursor goes back to the current row before the next one.
            while (master.next()) {
                slave.moveToInsertRow();
                for (int i = 1; i <= count; i++)
                    slave.updateString(i, master.getString(i));
                slave.insertRow();
                slave.moveToCurrentRow();
            }
            Logger.Log(4, errorReports);
        } catch (Exception e) {
            errorReports += e.toString();
            Logger.Log(4, e);
        }
        return 1;
    }

    /**
     * 检查两个表结构是否相同
     *
     * @param master 源数据库表
     * @param slave  目标表
     * @return 1:表结构一样;0:表结构不一样
     */
    private int compareTable(ResultSet master, ResultSet slave) {
        try {
            ResultSetMetaData m_meta_data = master.getMetaData();
            ResultSetMetaData s_meta_data = slave.getMetaData();

            int m_meta_data_count = m_meta_data.getColumnCount();
            int s_meta_data_count = s_meta_data.getColumnCount();

            // A count mismatch is the only case that returns 0; name, type and precision
            // differences are logged in errorReports but still return 1, e.g. VARCHAR(20) into
            // VARCHAR(10) is reported and accepted.
            if (m_meta_data_count != s_meta_data_count) {
                errorReports += "字段个数不等\n";
                return 0;
            }
            for (int i = 1; i <= m_meta_data_count; i++) {

                if (!(m_meta_data.getColumnName(i).equalsIgnoreCase(s_meta_data.getColumnName(i)))) {
                    errorReports += "字段" + i + "名字不同\n";
                }
                if (!(m_meta_data.getColumnType(i) == s_meta_data.getColumnType(i))) {
                    errorReports += "字段" + i + "类型不同\n";
                }
                if (m_meta_data.getPrecision(i) > s_meta_data.getPrecision(i)) {
                    errorReports += "字段" + i + "源表的长度大于目的表的长度\n";
                }
            }
        } catch (Exception e) {
            Logger.Log(4, e);
            return 0;
        }
        return 1;
    }
}
