/*
 * Holds the statement and result set of one execution, and records for each parameter index how a
 * prepared statement's parameter was set and with what value. Which of the three statement fields
 * is non-null tells the execution mode, and close releases the result set and each statement held.
 */
package org.torlaren.db;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

import org.torlaren.system.Logger;

/**
 * 数据源执行状态的描述
 *
 */

class ExecuteState
{
    /**
     * Instance constants naming the values that status takes.
     */
    public final int STATE_INIT = 0;
    public final int STATE_PREPARED = 1;
    public final int STATE_EXECUTED = 2;

    //当前执行状态
    protected int status = STATE_INIT;
    protected ResultSet resultSet = null;
    protected Statement stmt = null;
    protected PreparedStatement prestmt = null;
    protected CallableStatement callstmt = null;

    //参数类型定义
    public static final int SETTYPE_BYTES = 1;
    public static final int SETTYPE_DATE = 2;
    public static final int SETTYPE_DOUBLE = 3;
    public static final int SETTYPE_INT = 4;
    public static final int SETTYPE_LONG = 5;
    public static final int SETTYPE_NULL = 6;
    public static final int SETTYPE_OBJECT = 7;
    public static final int SETTYPE_ORALONG = 8;
    public static final int SETTYPE_STRING = 9;
    public static final int SETTYPE_TIMESTAMP = 10;

    //PrepareStatement参数值记录
    private Hashtable setTypeList = null;
    /**
     * Both tables are keyed by the same parameter index and are created together on the first
     * recorded call.
     */
    private Hashtable setParamList = null;
    private String sql = null;

    /**
     * 记录 PrepareStatement 使用的赋值方法及参数
     * @param index Position of parameter
     * @param setType int-> bytes,date,double,int,long,obj,str,timestamp
     * @param param Object param value
     */
    public void appendSetObject(int index,int setType,Object param)
    {
        // Parameters are recorded only while a prepared statement is held.
        if (this.prestmt == null)
            return;

        Integer indexValue = new Integer(index);
        Integer setTypeValue = new Integer(setType);

        if (setTypeList == null)
        {
            setTypeList = new Hashtable();
            setParamList = new Hashtable();
        }
        // Hashtable refuses null values, so a null string parameter is kept as an empty string.
        if (param == null && setType == SETTYPE_STRING)
            param = "";

        // Recording the same index again replaces the earlier type and value.
        setTypeList.put(indexValue, setTypeValue);
        setParamList.put(indexValue, param);
    }
    /**
     * 设置当前状态的SQL语句
     */
    public void setSQL(String sql) {
        this.sql = sql;
    }
    /**
     * 获取当前状态的SQL语句
     */
    public String getSQL() {
        return this.sql;
    }
    /**
     * 获取类型描述Hashtable
     *@return Hashtable<index,object type>
     */
    public Hashtable getTypeList()
    {
        return this.setTypeList;
    }

    /**
     * 获取参数值Hashtable
     *@return Hashtable<index,object param>
     */
    public Hashtable getParamList()
    {
        return this.setParamList;
    }

    /**
     * 是否为预处理SQL语句执行模式
     */
    public boolean isPrepared() {
        // With no statement held, isPrepared, isCallable and isNormal all return true.
        return this.stmt == null && this.callstmt == null;
    }
    /**
     * 是否为Callable SQL语句执行模式
     */
    public boolean isCallable() {
        return this.stmt == null && this.prestmt == null;
    }
    /**
     * 是否为普通SQL语句执行模式
     */
    public boolean isNormal() {
        return this.callstmt == null && this.prestmt == null;
    }

    /**
     * 关闭当前正在执行的Statement与ResultSet
     */
    public void close() {
        // Each handle is set to null after closing, so a second close does nothing; an
        // SQLException is logged and skips the handles after it.
        try {
            if (this.resultSet != null) {
                this.resultSet.close();
                this.resultSet = null;
            }
            if (this.stmt != null) {
                this.stmt.close();
                this.stmt = null;
            }
            if (this.prestmt != null) {
                this.prestmt.close();
                this.prestmt = null;
            }
            if (this.callstmt != null) {
                this.callstmt.close();
                this.callstmt = null;
            }
        }catch(SQLException sex) {
            Logger.Log(4,sex);
        }
    }
}
