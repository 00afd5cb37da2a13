/*
 * Collects column values and conditions in hashtables and turns them into parameterised INSERT,
 * UPDATE or DELETE statements, which it prepares and runs through the inherited statement methods.
 * Values come from direct calls or from HTTP request parameters. Conditions come either from a raw
 * where text or from where fields, and the raw text wins when it is set. makeInsertSQL and
 * makeUpdateSQL fill fieldNames in the order they place the placeholders, and the binding code
 * reads the same array, so the SQL must be built before values are bound.
 */
package org.torlaren.db;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import org.torlaren.system.Logger;
import org.torlaren.util.Functions;

/**
 * Database Source 数据集
 * 此类用于表数据的更新／插入
 *
 */

public class DBSource extends SingleResultSet {

    private String tableName;
    private String sequenceName;
    private String sequenceField;
    private String where;
    private String orderBy;
    private String SQL;
    /**
     * Maps column name to value for INSERT and UPDATE; null values are never stored, so every
     * entry gets a placeholder.
     */
    private Hashtable fields;
    /**
     * Column order of the last INSERT or UPDATE built; placeholder i+1 is bound to
     * fields.get(fieldNames[i]).
     */
    private String[] fieldNames;
    /**
     * Condition columns, joined with AND and bound after the SET values; they are ignored whenever
     * the raw where text is non-empty.
     */
    private Hashtable wherefields;

    private void init() {
        this.fields = new Hashtable();
        fieldNames = null;
        this.where = new String("");
        this.wherefields = new Hashtable();
        this.orderBy = new String("");
        this.SQL = new String("");
        this.sequenceName = null;
        this.sequenceField = null;
        // Every DBSource starts with a scroll-insensitive, read-only result type.
        setDefaultResultType(
                java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE,
                java.sql.ResultSet.CONCUR_READ_ONLY);
    }

    /**
     * 构造函数建立类DBSource
     */
    public DBSource () {
        super();
        init();
    }

    /**
     * 使用指定的JDBC资源初始化类
     * @param poolName 指定的JDBC连接池名称
     */
    public DBSource (String poolName) {
        // Only the pool name is resolved here; the database connection is fetched on first use.
        this.conn = new DBConnection(poolName);
        init();
    }

    /**
     * 使用指定的JDBC连接初始化类
     * @param jdbcRes 指定的JDBC资源
     */
    public DBSource (DBConnection jdbcRes) {
        this.conn = jdbcRes;
        init();
    }

    /**
     * 设置此次插入语句或修改的语句操作的数据表名称
     * @param tableName 表名称
     */
    public void setTableName (String tableName)
    {
        this.tableName = tableName;
    }

    /**
     * 获取此次插入语句或修改的语句操作的数据表名称
     * @return tableName 表名称
     */
    public String getTableName ()
    {
        return this.tableName;
    }

    /**
     * 指定(Oracle)数据表的插入语句操作中的SequenceName
     * 仅在insert语法中有效，并在最后生成 ... ,to_char(sequenceName.nextval)
     * @param SequenceField 表序列字段名称
     * @param SequenceName 表序列名称
     */
    public void setSequence(String SequenceField, String SequenceName)
    {
        if (!Functions.isNull(SequenceField) && !Functions.isNull(this.tableName)
                && Functions.isNull(SequenceName)) {
            // The default sequence name needs the table name, so setTableName must come first; for
            // example, table INSTITUTE with field ID and no sequence name gives INSTITUTE_seq.
            SequenceName = this.tableName + "_seq";
        }
        this.sequenceField = SequenceField;
        this.sequenceName = SequenceName;
    }

    /**
     * 设定数据集字段（字段名称，与值）
     * @param field 字段名称
     * @param value 字段值
     */
    public void setField (String field,Object value)
    {
        //bypass null object
        if (value != null && !Functions.isNull(field))
            this.fields.put(field,value);
    }

    /**
     * 设定数据集字段（字段名称，与值）
     * 若value为Null，则字段值setdefault
     * @param field 字段名称
     * @param value 字段值
     * @param setdefault 字段缺省值
     */
    public void setField (String field,Object value,Object setdefault)
    {
        //bypass null object
        if (!Functions.isNull(field)) {
            // The default is used only when value is null, not when it is an empty string.
            if (value != null)
                this.fields.put(field,value);
            else if (setdefault != null)
                this.fields.put(field,setdefault);
        }
    }

    /**
     * 设定数据集字段（字段名称，与值）
     * 指定的日期值必须为yyyy-mm-dd hh:mm:ss的合法字符格式
     * @param field 字段名称
     * @param value 字段值
     */
    public boolean setDateField (String field,String value)
    {
        //bypass null object
        if (value != null && !Functions.isNull(field)) {
            try {
                // Timestamp.valueOf accepts only the yyyy-[m]m-[d]d hh:mm:ss form with an optional
                // fraction, so a date without a time fails.
                this.fields.put(field,java.sql.Timestamp.valueOf(value));
                return true;
            }catch (java.lang.IllegalArgumentException e) {
                Logger.Log(3,e);
                // On a bad value the current time is still stored, and the false return is the
                // caller's only sign of the failure.
                this.fields.put(field,new java.sql.Timestamp((new java.util.Date()).getTime()));
                return false;
            }
        }
        return false;
    }

    /**
     * 获取数据集中定义的Int字段
     * @param field 字段名称
     * @return field对应的int值
     */
    protected int getIntField(String field,HttpServletRequest request)
        throws NumberFormatException {
            // A missing parameter reads as 0; non-numeric text throws NumberFormatException to the
            // caller.
            String temp = request.getParameter(field);
            if (temp != null)
                return Integer.parseInt(temp);
            else
                return 0;
        }

        /**
         * 装入Request接口的时间(YYYY-MM-DD HH:mm:ss)
         * @param field 指定需要装入字段名称
         */
        public boolean setDateField (String field,HttpServletRequest request)
            {
                String value = request.getParameter(field);
                boolean isTrue = true;
                // Without the value or its year, month and day there is no date to set.
                if (value == null && (request.getParameter(field + "_year") == null
                        || request.getParameter(field + "_month") == null
                        || request.getParameter(field + "_day") == null))
                    return false;
                // With no single value parameter, the date is assembled from field_year,
                // field_month and field_day, plus field_hour, field_minute and field_second, each
                // of which reads as 0 when absent.
                if (value == null) { //tryto get the event date/time
                    int year = 0, month = 0, day = 0,
                        hour = 0, minute = 0, second = 0;
                    try {
                        year = getIntField(field + "_year", request);
                    } catch(java.lang.NumberFormatException e) {
                        isTrue = false;
                    }
                    try {
                        // Calendar months start at 0, so a submitted month of 3 becomes 2.
                        month = getIntField(field + "_month", request) - 1;
                    } catch(java.lang.NumberFormatException e) {
                        isTrue = false;
                    }
                    try {
                        day = getIntField(field + "_day", request);
                    } catch(java.lang.NumberFormatException e) {
                        isTrue = false;
                    }
                    try {
                        hour = getIntField(field + "_hour", request);
                    } catch(java.lang.NumberFormatException e) {
                        isTrue = false;
                    }
                    try {
                        minute = getIntField(field + "_minute", request);
                    } catch(java.lang.NumberFormatException e) {
                        isTrue = false;
                    }
                    try {
                        second = getIntField(field + "_second", request);
                    } catch(java.lang.NumberFormatException e) {
                        isTrue = false;
                    }

                    Calendar calendar = Calendar.getInstance();
                    // Calendar is lenient by default, so out-of-range parts roll over instead of
                    // failing; a part that failed to parse stays 0, yet the timestamp is still
                    // stored and false is returned.
                    calendar.set(year, month, day, hour, minute, second);
                    calendar.set(Calendar.MILLISECOND, 0);
                    this.fields.put(field,new java.sql.Timestamp(calendar.getTimeInMillis()));
                }else
                    return setDateField (field, value);

                return isTrue;
            }

        /**
         * 装入Request接口的字段值
         * @param field 指定需要装入字段名称
         */
        public void setField (String field, HttpServletRequest request)
            {
                // Request values are stored as strings; an absent parameter leaves any earlier
                // value for the field in place.
                String value = request.getParameter(field);
                //bypass null object
                if (value != null && !Functions.isNull(field))
                    this.fields.put(field, value);
            }

        /**
         * 装入Request接口的字段值，若HttpRequest中无此参数，则赋予指定值
         * @param field 指定需要装入字段名称
         * @param setdefault 对于空值，该字段默认值
         */
        public void setField (String field, HttpServletRequest request,Object setdefault)
            {
                String value = request.getParameter(field);
                //bypass null object
                if (!Functions.isNull(field)) {
                    if (value != null)
                        this.fields.put(field, value);
                    else if (setdefault != null) //for default value
                        this.fields.put(field, setdefault);
                }
            }

        /**
         * 获取数据集中定义的字段
         * @param field 字段名称
         * @return field对应的Object值
         */
        public Object getField (String field) {
            //bypass null object
            Object retobj = this.fields.get(field);
            // A missing field reads as an empty string, so callers never get null.
            if (retobj == null)
                retobj = new String("");
            return retobj;
        }

        /**
         * 从RowSet集中获取String字段值,若字段值值空则赋予空字符串
         * @param field 字段名称
         * @return field对应的字符串
         */
        public String getDBString(String field) {
            //bypass null object
            String rs = this.getString(field);
            // The value comes from the inherited getString; a null there becomes an empty string.
            if (rs == null)
                rs = new String("");
            return rs;
        }

        /**
         * 设置select 语句Order by字段
         * @param sortby 字段名称
         */
        public void setOrderBy(String sortby) {
            this.orderBy = sortby;
        }

        /**
         * 获取select 语句Order by字段
         */
        public String getOrderBy() {
            return this.orderBy;
        }

        /**
         * 设置WHERE 语句
         * 注意：若指定WHERE语句，则setWhere(..)系列函数无效
         * 此方法在若使用update和delete方法起作用
         * @param where 字段名称
         */
        public void setWhere(String where) {
            // The text is appended as it stands after the SET list or table name, so it must carry
            // its own leading space and WHERE keyword, e.g. " WHERE id = 5".
            this.where = where;
        }

        /**
         * 设置select 语句Where字段
         * @param field 字段名称
         * @param value 字段值
         */
        public void setWhere(String field,Object value) {
            //bypass null object
            if (value != null && !Functions.isNull(field))
                this.wherefields.put(field,value);
        }

        /**
         * select 语句Where字段
         * 此种方法会主动寻找old_$field$_key的实际值，若没有，则用field本身的值表示
         * @param field 字段名称
         */
        public void setWhere(String field,HttpServletRequest request) {
            // The old_<field>_key parameter takes precedence, so a row can be matched by the key
            // submitted under that name while the field's own parameter carries a changed value.
            String value = request.getParameter("old_" + field + "_key");
            if (value == null)
                value = request.getParameter(field);
            setWhere(field,value);
        }

        /**
         * 获取Where字段
         */
        public String getWhere() {
            return this.where;
        }

        /**
         * 设置SQL 语句
         * @param SQL 语句内容
         */
        public void setSQL(String SQL) {
            this.SQL = SQL;
        }

        /**
         * 获取SQL 语句
         */
        public String getSQL() {
            return this.SQL;
        }

        /**
         * 根据指定的field/value加入进sql语句
         * @param sql 语句
         * @param field 字段名称
         * @param value 字段值
         */
        public String setCondition(String sql, String field, String value)
            {
                // The where clause is added before order by so the clauses land in SQL order; the
                // finished text is also stored with setSQL.
                sql = parseWhere(sql, field, value);
                sql = parseOrderBy(sql);
                setSQL(sql);
                return sql;

            }

        /**
         * 根据当前定义的条件属性，配合聚合语句生成条件语句
         * @return 生成后的条件字串
         */
        private String parseWhere(String sql, String field, String value)
            {
                //sql语句中已给出
                if (Functions.isInclude(sql, "where"))
                    return sql;

                // Quotes in value are doubled, so O'Neil becomes 'O''Neil'; without both a field
                // and a value, the raw where text is appended instead.
                if (!Functions.isNull(field) && !Functions.isNull(value))
                    sql += " WHERE " + field + "='" + value.replace("'", "''") + "' ";
                else if (!Functions.isNull(this.where))
                    sql += this.where;

                return sql;
            }

        /**
         * 根据idx的属性，配合聚合语句生成索引语句
         * @return 生成后的索引字串
         */
        private String parseOrderBy(String sql)
            {
                // orderBy is appended raw, so it must include its own leading space and ORDER BY
                // keyword; a select that already contains order by is left as it is.
                if (Functions.isInclude(sql, "order by")) //已经给出
                    return sql;
                if (!Functions.isNull(this.orderBy))
                    sql += this.orderBy;
                return sql;
            }

        /**
         * 向数据库表中插入数据
         * 请确保已经设定好tablename的属性，否则直接返回-2
         * @return -3 异常 -2 无法生成插入语句 0 无修改行 n 修改的行数
         */
        public int insert() {
            // Returns -2 when the table name is unset or no fields have been set.
            return makeInsert(this.getTableName());
        }

        /**
         * 向数据库表中插入数据
         * @param tableName 指定插入语句的操作表名
         * @return -3 异常 -2 无法生成插入语句 0 无修改行 n 修改的行数
         */
        public int makeInsert(String tableName) {
            int result = -1;
            try {
                String sqlStatement = makeInsertSQL(tableName);
                if (Functions.isNull(sqlStatement))
                    return -2;
                this.setSQL(sqlStatement);
                // fieldNames was just filled by makeInsertSQL, so binding follows the column order
                // of the statement.
                prepareStatement(sqlStatement);

                for (int i = 0;i < fieldNames.length; i++) {
                    setObject(i + 1,fields.get(fieldNames[i]));
                }
                // Codes -2 and -3 are returned before this point, so a result here is the update
                // count.
                result = executeUpdate();

            }catch (Exception e) {
                Logger.Log(4,e);
                return -3;
            }

            return result;
        }

        /**
         * 创建向指定表中添加一行数据的语句
         * 更特别的是，此方法还会尝试对序列字段加值
         * 例如：String sqlStatement = dbs.makeInsertSQL("INSTITUTE");
         *       dbs.setSQL(sqlStatement);
         *       dbs.prepareStatement(sqlStatement);
         *       dbs.setObject(1,dbs.getField("id"));
         *       dbs.setObject(2,dbs.getField("id2"));
         *       .....
         *       int affectedRows = dbs.executeUpdate();
         * @param tableName 表名称
         */
        public String makeInsertSQL(String tableName) {
            if (Functions.isNull(tableName) || this.fields == null)
                return null;

            String sql = " INSERT INTO " + tableName + " ( ";
            String sqlvalue = " ) VALUES ( ";
            int size = this.fields.size();
            if (size < 1)
                return null;
            //for field names
            Enumeration keys = this.fields.keys();

            //getStatement
            fieldNames = new String[size];
            // For fields NAME and ID enumerated in that order, the loop builds " INSERT INTO T (
            // NAME,ID" and " ) VALUES ( ?,?".
            for (int i = 0; i < size && keys.hasMoreElements(); i++) {
                fieldNames[i] = (String)keys.nextElement();
                if (i != 0) { //from 2
                    sql += ",";
                    sqlvalue += ",";
                }
                //对于字段的日期赋值进行预编译
                if (isDateText(fieldNames[i])) {
                    // Text values in _time or _date columns are converted by TO_DATE with a
                    // date-only mask.
                    sql += fieldNames[i];
                    sqlvalue += "TO_DATE(?,'YYYY-MM-DD') ";
                }else {
                    sql += fieldNames[i];
                    sqlvalue += "?";
                }
                //如果idx包含在sequenceField中指定的值，则不需要赋值了
                if (!Functions.isNull(this.sequenceField) &&
                        !Functions.isNull(fieldNames[i]) &&
                        this.sequenceField.toUpperCase().equals(fieldNames[i].toUpperCase()))
                    this.sequenceField = null;
            }
            //检查是否有索引
            if (!Functions.isNull(this.sequenceField) && !Functions.isNull(this.sequenceName)) {
                // A sequence column that was given a value was cleared from sequenceField in the
                // loop (matched ignoring case), so nextval is added only for a column not set; the
                // cleared field stays null for later inserts on this object.
                sql += "," + this.sequenceField;
                sqlvalue += ",to_char(" + this.sequenceName + ".nextval)";
            }
            // Joining the two halves gives, for example, " INSERT INTO T ( NAME,ID ) VALUES (
            // ?,?)".
            sql += sqlvalue + ")";

            return sql;
        }

        /**
         * 更新数据库表中数据
         * @return -3 异常 -2 无法生成修改语句 0 无修改行 n 修改的行数
         */
        public int update() {
            // Returns -2 when the table name, the fields or any condition is missing.
            return makeUpdate(this.getTableName());
        }

        /**
         * 对于新生成的statement，加入对应的字段数据赋值
         */
        private void addFieldstoStatement(boolean fromFields)
            {
                // whereidx counts the SET placeholders already bound, so condition values are
                // bound after them.
                int whereidx = 0;
                Enumeration keys;

                if (fromFields) {
                    for (int i = 0; i < fieldNames.length; i++)
                        setObject( i + 1, fields.get(fieldNames[i]));
                    whereidx = fieldNames.length;
                }

                //for where field
                if (Functions.isNull(this.where)) {
                    // Walks wherefields the same way getWhereStatement did, relying on an
                    // unchanged Hashtable giving its keys in the same order both times so each
                    // value lines up with its "= ?" mark.
                    keys = this.wherefields.keys();
                    int i = 0;
                    while (keys.hasMoreElements()) {
                        String key = (String) keys.nextElement();
                        setObject(whereidx + 1 + i, this.wherefields.get(key));
                        i++;
                    }
                }
            }

        /**
         * 更新数据库表中数据
         * 请确保已经设定好tablename的属性，否则直接返回-2
         * 筛选更新语句直接指定WHERE语句或setWhere进行设定
         * @param tableName 指定更新语句的操作表名
         * @return -3 异常 -2 无法生成修改语句 0 无修改行 n 修改的行数
         */
        public int makeUpdate(String tableName) {
            int result = -1;

            try {
                // Any exception while building, preparing, binding or executing is logged and
                // reported as -3.
                String sqlStatement = makeUpdateSQL(tableName);
                if (Functions.isNull(sqlStatement))
                    return -2;
                this.setSQL(sqlStatement);
                prepareStatement(sqlStatement);

                // SET values are bound first, then the where values.
                addFieldstoStatement(true);
                result = executeUpdate();
            }catch (Exception e) {
                Logger.Log(4,e);
                return -3;
            }

            return result;
        }

        /**
         * A _time or _date field whose value is text goes through TO_DATE; a date value
         * (setDateField) is bound as it is, with its time.
         */
        private boolean isDateText(String field) {
            // The name match goes through Functions.isInclude; a java.util.Date value, including
            // the Timestamps from setDateField, is bound directly, time included.
            return (Functions.isInclude(field,"_time") || Functions.isInclude(field,"_date"))
                    && !(this.fields.get(field) instanceof java.util.Date);
        }

        private String getWhereStatement() {
            String sql = "";
            if (!Functions.isNull(this.where))
                sql += this.where;
            else {
                // For example, where fields ID and TYPE give " WHERE ID = ?  AND TYPE = ? ".
                sql += " WHERE ";
                Enumeration keys = this.wherefields.keys();
                boolean firstfield = true;
                while (keys.hasMoreElements()) {
                    if (!firstfield)
                        sql += " AND ";
                    else
                        firstfield = false;
                    //读入关联字段并加到sql中
                    sql += (String) keys.nextElement();
                    sql += " = ? ";
                }
            }
            return sql;
        }

        /**
         * 创建修改当前表中数据的语句
         * 例如：String sqlStatement = dbs.makeUpdateSQL("INSTITUTE");
         *       dbs.setSQL(sqlStatement);
         *       dbs.prepareStatement(sqlStatement);
         *       dbs.setObject(1,dbs.getField("id"));
         *       dbs.setObject(2,dbs.getField("id2"));
         *       .....
         *       for(where fields list) {};
         *       int affectedRows = dbs.executeUpdate();
         * @param tableName 表名称
         */
        public String makeUpdateSQL(String tableName) {
            if (Functions.isNull(tableName) || this.fields == null)
                return null;

            // With no condition there is no statement, so makeUpdate returns -2 instead of
            // updating every row.
            if (Functions.isNull(this.where) && this.wherefields.size() <= 0)
                return null;

            String sql = " UPDATE " + tableName + " SET ";
            int size = this.fields.size();
            if (size < 1)
                return null;
            //for field names
            Enumeration keys = this.fields.keys();

            //getStatement
            fieldNames = new String[size];
            for (int i = 0; i < size && keys.hasMoreElements(); i++) {
                fieldNames[i] = (String)keys.nextElement();
                if (i != 0) { //from 2
                    sql += ",";
                }

                if (isDateText(fieldNames[i])) {
                    // For example, field NAME with where field ID on table T gives " UPDATE T SET
                    // NAME = ?  WHERE ID = ? ".
                    sql += fieldNames[i] + " = TO_DATE(?,'YYYY-MM-DD') ";
                }else
                    sql += fieldNames[i] + " = ? ";
            }
            sql += getWhereStatement();
            return sql;
        }

        /**
         * 删除数据库表中数据
         * @return -3 异常 -2 无法生成删除语句 0 无修改行 n 修改的行数
         */
        public int delete() {
            return makeDelete(this.getTableName());
        }

        /**
         * Uses the same return codes as makeUpdate: -2 when no statement can be built, -3 on any
         * exception.
         */
        public int makeDelete(String tableName) {
            int result = -1;
            try {
                String sqlStatement = makeDeleteSQL(tableName);
                if (sqlStatement == null)
                    return -2;
                prepareStatement(sqlStatement);
                this.setSQL(sqlStatement);

                // With false there are no SET values, so the first condition value binds at index
                // 1.
                addFieldstoStatement(false);
                result = executeUpdate();
            }catch (Exception e) {
                Logger.Log(4,e);
                return -3;
            }
            return result;
        }

        public String makeDeleteSQL(String tableName) {
            if (Functions.isNull(tableName))
                return null;

            // Uses the same guard as update, so a delete built here always carries a condition.
            if (Functions.isNull(this.where) && this.wherefields.isEmpty())
                return null;

            // For example, table T with where field ID gives " DELETE T WHERE ID = ? ".
            String sql = " DELETE " + tableName;
            sql += getWhereStatement();
            return sql;
        }
    }
