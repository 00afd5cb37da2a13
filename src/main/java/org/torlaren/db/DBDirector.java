package org.torlaren.db;

import java.sql.SQLException;

/**
 * 获取行数设计
 *
 */

public interface DBDirector {

    /**
     * 获取Rowset的行数
     *@param queryResult 查询结果集
     *@return 查询行数
     */
   int getRowCount(SingleResultSet queryResult) throws SQLException;

}
