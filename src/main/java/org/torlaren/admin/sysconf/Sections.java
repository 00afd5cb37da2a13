/*
 * Static data-access helpers for the org_torlaren_sysconf_section table, which holds one name and
 * one description per section. Each method opens its own DBSource, runs a single statement and
 * closes the source in finally, so the methods share no state. Listing returns SysConfSection
 * objects. Add, delete and update report true only when exactly one row was affected, and
 * exceptions are logged and turned into null or false.
 */
package org.torlaren.admin.sysconf;

import java.util.Vector;

import org.torlaren.db.DBSource;
import org.torlaren.system.Logger;

/**
 *
 * 系统配置部分
 */
public class Sections
{
    /**
     * 获取系统配置项部分
     * @param sectionName 部分名称，空为不指定
     * @return 系统配置部分列表(Vector)，出错时为null
     */
    public static Vector getSysconfSections(String sectionName)
    {
        DBSource db=new DBSource();
        try
        {
            String sql="SELECT * FROM org_torlaren_sysconf_section ";
            // A null sectionName lists all sections. Otherwise the result has at most the rows
            // matching that name.
            if(sectionName!=null)
                sql+="WHERE section_name=? ";
            sql+="ORDER BY section_name";
            db.prepareStatement(sql);
            if(sectionName!=null)
                db.setString(1,sectionName);
            db.executeQuery();
            SysConfSection section=null;
            Vector sections=new Vector();
            while(db.next())
            {
                section=new SysConfSection();
                section.setSectionName(db.getString("section_name"));
                section.setSectionDesc(db.getString("section_desc"));
                sections.add(section);
            }
            // No match yields an empty Vector. Null is returned only after a logged exception.
            return sections;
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
        return null;
    }
    
    /**
     * 新增系统配置部分
     * @param sectionName 部分名称
     * @param sectionDesc 部分描述
     * @return 执行结果，true为成功
     */
    public static boolean addSection(String sectionName,String sectionDesc)
    {
        DBSource db=new DBSource();
        try
        {
            // With no column list, the two values fill the table's columns in their declared
            // order, so sectionName must correspond to the first column and sectionDesc to the
            // second.
            String sql="INSERT INTO org_torlaren_sysconf_section VALUES(?, ?)";
            db.prepareStatement(sql);
            db.setString(1,sectionName);
            db.setString(2,sectionDesc);
            int rows=db.executeUpdate();
            // A failed insert, for example a duplicate name that raises an exception, ends in the
            // catch block and returns false.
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
     * 删除系统配置部分
     * @param sectionName 部分名称
     * @return 执行结果，true为成功
     */
    public static boolean delSection(String sectionName)
    {
        DBSource db=new DBSource();
        try
        {
            String sql="DELETE FROM org_torlaren_sysconf_section WHERE section_name=?";
            db.prepareStatement(sql);
            db.setString(1,sectionName);
            int rows=db.executeUpdate();
            // A name that does not exist deletes nothing and returns false.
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
     * 更新系统配置部分
     * @param sectionName 原部分名称，不能为空
     * @param sectionDesc 新描述
     * @return 执行结果，true为成功
     */
    public static boolean updateSection(String sectionName,String sectionDesc)
    {
        // Nulls are rejected before any connection is opened, so a null description can never be
        // written.
        if(sectionName==null || sectionDesc==null)
            return false;
        DBSource db=new DBSource();
        try
        {
            String sql="UPDATE org_torlaren_sysconf_section SET section_desc=? WHERE section_name=?";
            db.prepareStatement(sql);
            db.setString(1,sectionDesc);
            db.setString(2,sectionName);
            int rows=db.executeUpdate();
            // Only the description changes. The name stays the key and cannot be renamed here.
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
