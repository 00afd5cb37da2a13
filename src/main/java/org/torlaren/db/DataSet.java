package org.torlaren.db;

/**
 * JDBC 封装的数据库行集
 *
 */

public interface DataSet {

    /**
     *获取数据行集的总页数，使用前一定要设置setPageSize
     *@return 若未设置pagesize，返回-1，未执行查询，返回-2
     */
    public int getPageCount();

    /**
     * 显示下一页，注意最后一步需要关闭pstmt和conn
     * @return true 有数据显示 false 已经查询到最后一条数据
     */
    public boolean pageNext();

    /**
     * 指定显示页码，开始页数为1
     * @param pagenum 页数,若为-1则显示最后一页
     */
    public void setPageNo(int pagenum);

    /**
     * 获取此rowset对应的页大小，在设定setResultType方法，指定
     * java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE才会有效
     * @return pageSize 默认为0
     */
    public int getPageSize();

    /**
     * 将当前的数据行置于最后一行位置
     * 在next循环中，不能经常移动记录指针到其它位置
     * 否则运算时间会非常的久
     * @return 若发生异常或无结果集返回FALSE
     */
    public boolean last();

    /**
     * 将当前的数据行置于结果集中的特定行
     *@param toRow 指定移动到行号，注意应该从1开始
     * @return 若发生异常或无结果集返回FALSE
     */
    public boolean moveto(int toRow);

    /**
     * 将当前的数据行向下移动一个游标的位置
     * @return 是否存在下一行
     */
    public boolean next();

    /**
     * 关闭当前游标使用的相关资源
     * 请注意，使用完毕后请调用此方法
     */
    public void close();

    /**
     * 以Object返回指定字段的的数据值
     * @param field 字段名称
     * @return field对应的Object值
     */
    public Object getObject(String field);

    /**
     * 查看上一次获取的值是否为空
     * @return 空为true，未空为false
     */
    public boolean wasNull();
}
