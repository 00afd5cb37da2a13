/*
 * Runs a DBSource query, then replaces its live result set with a CacheResultSet built from the
 * current page number and page size. Unless autoClose is off, it then closes the parent's
 * statement resources. Callers set the page with setPageNo before executeQuery. The returned set
 * is also reattached as this object's result set, so getRowNum reads the cache set's row counter
 * while getSuperRowNum reads the parent's.
 */
package org.torlaren.db;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.torlaren.system.Logger;

/**
 * 允许缓存的数据集
 */

public class DBCacheSource extends DBSource {

    /**
     *自动关闭标志（可选值 true false）
     */
    private boolean autoClose = true;

    /**
     * Stays -1 until setPageNo is called while a page size is set; it is passed to CacheResultSet
     * as the page to load.
     */
    private int pagenum = -1;

    public DBCacheSource() {
       super();
    }

    /**
     * 使用指定的JDBC连接池初始化类
     * @param poolName 连接池名称
     */
    public DBCacheSource (String poolName) {
        conn = new DBConnection(poolName);
    }

    public DBCacheSource (DBConnection conn) {
        this.conn = conn;
    }

    /**
     * 设置CacheResultSet（DataSet子类）
     * 若创建失败则结果集置为null
     */
    private ResultSet setCacheResultSet() {
        // A failed or empty query leaves nothing to wrap, and the null result set is returned
        // unchanged.
        if (getResultSet() != null) {
            try {
                setResultSet(new CacheResultSet(this,this.pagenum,getPageSize()));
            } catch (SQLException e) {
                Logger.Log(4,e);
                setResultSet(null);
            }
        }
        return getResultSet();
    }
    public void setPageNo(int pagenum) {
        // With no page size there is no paging, so the call is ignored and the page number stays
        // as it was.
        if (getPageSize() == 0)
            return;
        this.pagenum = pagenum;
        super.setCachePageNo(pagenum);
    }

    /**
     * 使用构建阶段设定的SQL语句执行，将返回一个缓存数据集
     * @return 返回一个缓存数据集（DataSet子类）
     */
    public ResultSet executeQuery() {
        super.executeQuery();
        ResultSet result = setCacheResultSet();
        if (autoClose)
            super.close();
        // The cache set is put back after closing, so getResultSet returns it whatever the
        // parent's close did to the result set.
        setResultSet(result);
        return result;
    }


    /**
     * 执行查询，返回一个缓存数据集
     * @param sql 需要执行的SQL语句
     * @return 返回在执行结果集
     */
    public ResultSet executeQuery (String sql) {
        super.executeQuery(sql);
        ResultSet result = setCacheResultSet();
        // With autoClose off, this variant still calls the parent's closeResultSet, which the
        // no-argument executeQuery does not.
        if (autoClose)
            super.close();
        else
            super.closeResultSet();
        setResultSet(result);
        return result;
    }

    /**
     * 获取是否允许自动关闭标志
     * 在数据集执行完后关闭，若在想事后访问，务必将此值设为false
     * @return AutoClose标志值
     */
    public boolean isAutoClose() {
        return this.autoClose;
    }

    /**
     * 是否允许数据集执行后自动关闭
     * @param ac true-允许， false-不允许
     */
    public void setAutoClose(boolean ac) {
        this.autoClose = ac;
    }

    /**
     * 获取当前行的数值
     * @return 缓存结果集的当前行号
     */
    public int getRowNum() {
        // Valid only after executeQuery produced a cache set; if the query left a null result set,
        // this call throws.
        return ((CacheResultSet)getResultSet()).getRowNumber();
    }
    
    /**
     * 获取父类的当前行的数值
     * @return 父类的当前行号
     */
    public int getSuperRowNum() {
        return super.getRowNum();
    }
}
