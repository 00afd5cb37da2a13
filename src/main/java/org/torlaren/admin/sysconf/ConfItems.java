/*
 * Static data-access helpers for the org_torlaren_sysconf table, where each row is keyed by
 * section name plus item name. Each method opens its own DBSource, binds parameters and runs one
 * statement, then closes the source in a finally block. No connection or other state is shared
 * between calls. The query maps rows into ConfigItem objects, and the update, insert and delete
 * methods report success only when exactly one row changed. Errors go to Logger and surface as
 * null or false, never as exceptions.
 */
package org.torlaren.admin.sysconf;

import java.sql.PreparedStatement;
import java.util.Vector;

import org.torlaren.db.DBSource;
import org.torlaren.system.Logger;

/**
 *
 * 系统配置项操作
 */
public class ConfItems
{
    /**
     * 获取系统配置项
     * @param sectionName 所属部分名称
     * @param itemName 所属项名称，空为不指定
     * @return 系统配置项列表（Vector），出错时为null
     */
    public static Vector getSysconfItems(String sectionName,String itemName)
    {
        // Each call uses a fresh DBSource, and the finally block below releases it on both the
        // success and the error path.
        DBSource db=new DBSource();
        try
        {
            String sql="SELECT * FROM org_torlaren_sysconf WHERE section_name=? ";
            // A null itemName drops the item filter, so the query returns every item in the
            // section, ordered by item_name.
            if(itemName!=null)
                sql+="AND item_name=? ";
            sql+="ORDER BY item_name";
            db.prepareStatement(sql);
            db.setString(1,sectionName);
            // Placeholder 2 exists only when the item filter was appended. For example, itemName
            // "Port" yields two bound values, while null yields one.
            if(itemName!=null)
                db.setString(2,itemName);
            db.executeQuery();
            ConfigItem item=null;
            Vector items=new Vector();
            // Each row becomes one ConfigItem with all six columns copied as strings.
            while(db.next())
            {
                item=new ConfigItem();
                item.setItemName(db.getString("item_name"));
                item.setSectionName(db.getString("section_name"));
                item.setItemType(db.getString("item_type"));
                item.setDefaultValue(db.getString("default_value"));
                item.setItemValue(db.getString("item_value"));
                item.setItemDesc(db.getString("item_desc"));
                items.add(item);
            }
            // A section with no items gives an empty Vector, not null.
            return items;
        }
        catch(Exception ex)
        {
            Logger.LogError(ex);
        }
        finally
        {
            if(db!=null)
                db.close();
        }
        // Reached only after an exception has been logged, which is why null means an error here
        // and not "no rows".
        return null;
    }

    /**
     * 更新系统配置项指定内容，此方法会更新所有字段
     * @param sectionName 原所属部分名称
     * @param itemName 原所属项名称
     * @param itemType 项类型
     * @param defaultValue 默认值
     * @param itemValue 项值
     * @param itemDesc 项描述
     * @return 执行结果，true为成功
     */
    public static boolean updateSysconfItem(String sectionName,
                                         String itemName,
                                         String itemType,
                                         String defaultValue,
                                         String itemValue,
                                         String itemDesc)
    {
        DBSource db=new DBSource();
        try
        {
            // Every field except the key is overwritten, so callers must pass the current values
            // for fields they do not mean to change.
            String sql="UPDATE org_torlaren_sysconf SET "+
                    "item_type=?,default_value=?,item_value=?,item_desc=? "+
                    "WHERE section_name=? AND item_name=?";
            // This method binds through the PreparedStatement returned by DBSource, while the
            // other methods use the DBSource setters. The parameter order still follows the SQL
            // text: four values, then section, then item.
            PreparedStatement pst=db.prepareStatement(sql);
            pst.setString(1,itemType);
            pst.setString(2,defaultValue);
            pst.setString(3,itemValue);
            pst.setString(4,itemDesc);
            pst.setString(5,sectionName);
            pst.setString(6,itemName);
            int rows=pst.executeUpdate();
            // Zero rows (no matching key) and more than one row both count as failure.
            if(rows==1)
                return true;
            else
                return false;
        }
        catch(Exception ex)
        {
            Logger.LogError(ex);
            return false;
        }
        finally
        {
            if(db!=null)
                db.close();
        }
    }
    
    /**
     * 新增系统配置项
     * @param sectionName 所属部分名称
     * @param itemName 所属项名称
     * @param itemType 项类型
     * @param defaultValue 默认值
     * @param itemValue 项值
     * @param itemDesc 项描述
     * @return 执行结果，true为成功
     */
    public static boolean addSysconfItem(String sectionName,
                                   String itemName,
                                   String itemType,
                                   String defaultValue,
                                   String itemValue,
                                   String itemDesc)
    {
        DBSource db=new DBSource();
        try
        {
            // The column list puts item_name before section_name, so the bindings below follow
            // that order rather than the method's parameter order.
            String sql="INSERT INTO org_torlaren_sysconf"+
                    "(item_name,section_name,item_type,default_value,item_value,item_desc)"+
                    " VALUES(?,?,?,?,?,?)";
            db.prepareStatement(sql);
            db.setString(1,itemName);
            db.setString(2,sectionName);
            db.setString(3,itemType);
            db.setString(4,defaultValue);
            db.setString(5,itemValue);
            db.setString(6,itemDesc);
            // An insert that raises an exception, such as a duplicate key, is logged by the catch
            // block and returns false.
            int rows=db.executeUpdate();
            if(rows==1)
                return true;
            else
                return false;
        }
        catch(Exception ex)
        {
            Logger.LogError(ex);
            return false;
        }
        finally
        {
            if(db!=null)
                db.close();
        }
    }
    
    /**
     * 删除系统配置项
     * @param sectionName 所属部分名称，不能为空
     * @param itemName 所属项名称，不能为空
     * @return 执行结果，true为成功
     */
    public static boolean delSysconfItem(String sectionName,String itemName)
    {
        DBSource db=new DBSource();
        try
        {
            // Item name is bound first and section second, matching the order of the WHERE clause.
            String sql="DELETE FROM org_torlaren_sysconf WHERE item_name=? AND section_name=?";
            db.prepareStatement(sql);
            db.setString(1,itemName);
            db.setString(2,sectionName);
            int rows=db.executeUpdate();
            // Deleting a missing item affects zero rows and returns false.
            if(rows==1)
                return true;
            else
                return false;
        }
        catch(Exception ex)
        {
            Logger.LogError(ex);
            return false;
        }
        finally
        {
            if(db!=null)
                db.close();
        }
    }
}
