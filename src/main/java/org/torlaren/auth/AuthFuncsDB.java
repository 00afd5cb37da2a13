/*
 * Authenticates users against a local user table whose name comes from system configuration. The
 * constructor calls doInit, which reads the table name once. authenticateUser and changePassword
 * then build their SQL from that name. A login or lookup may match on either the zjh or the yhm
 * column, and passwords are compared and stored as Digest.MD5 values in the mm column.
 */
package org.torlaren.auth;

import org.torlaren.crypt.Digest;
import org.torlaren.db.DBSource;
import org.torlaren.sysconf.SysConfig;
import org.torlaren.system.Logger;

/**
 *
 * 本地数据库认证类
 */
public class AuthFuncsDB implements AuthFuncs
{
    private boolean inited;
    /**
     * Starts as the built-in default and is replaced by the configured value in doInit. That value
     * is concatenated into the SQL, not bound.
     */
    private String tableName;//用户信息表名，从系统配置中获取
    
    /**
    * 构造函数，用于完成初始化
    */
    public AuthFuncsDB()
    {
        inited=false;
        tableName="org_torlaren_userinfo";
        doInit();
    }

    private boolean doInit()
    {
        // The guard makes repeat calls a no-op, so the configuration is read only once per
        // instance.
        if(inited)
            return true;
        tableName=SysConfig.getSysconfString("Auth",
                                             "UserInfoTableName",
                                             "org_torlaren_userinfo");
        inited=true;
        return true;
    }
    
    /*
    * 用户认证
    * @param appName 应用系统名
    * @param loginIP 登录源IP
    * @param user 认证用户名
    * @param pass 用户密码
    * @return 用户详细信息，UserInfoDB结构，null为认证失败
    */
    @Override
    public UserInfo authenticateUser(String appName,String loginIP,String user,String pass)
    {
        if(appName==null || loginIP==null || user==null || pass==null)
            return null;
        DBSource db=new DBSource();
        try
        {
            // The same user string is bound to both the zjh and the yhm column, so either an id or
            // a user name can log in.
            db.prepareStatement(
                    "SELECT zjh,yhm,xm,mm,yhlb,deptid,status,memo FROM "
                    +tableName+" WHERE zjh=? OR yhm=?");
            db.setString(1,user);
            db.setString(2,user);

            db.executeQuery();
            // An unknown user returns null without a log entry. When several rows match, only the
            // first is used.
            if(!db.next())
                return null;

            // The stored mm value must equal the MD5 digest of the plain password exactly. On a
            // mismatch, a notice is logged with the user and source IP.
            if(!Digest.MD5(pass).equals(db.getString("mm")))
            {
                Logger.LogNotice("Auth: "+user+" from "+loginIP+" auth failed");
                return null;
            }

            UserInfoDB user_info=new UserInfoDB();
            user_info.setSessionKey(null);//不支持该功能
            user_info.setAppName(appName);
            user_info.setLoginIP(loginIP);
            user_info.setUserId(db.getString("zjh"));
            user_info.setUserName(db.getString("yhm"));
            user_info.setRealName(db.getString("xm"));
            user_info.setUserType(db.getString("yhlb"));
            user_info.setDeptId(db.getString("deptid"));
            user_info.setStatus(db.getInt("status"));
            user_info.setComment(db.getString("memo"));
            // The object is fully populated here. The session key stays null because local logins
            // have none.
            user_info.setObjStatus(0);
            return user_info;
        }
        catch(Exception ex)
        {
            Logger.LogError(ex);
            return null;
        }
        finally
        {
            if(db!=null)
                db.close();
        }
    }

    /**
    * 获取用户通行证
    * @param user 用户详细信息，UserInfoDB结构
    * @return 通行证，总为null
    */
    @Override
    public String getTicket(UserInfo user)
    {
        return null;
    }
    
    /**
     * 用户修改密码，新密码以MD5存入用户信息表
     * @param userId 用户ID或用户名
     * @param oldPass 旧密码
     * @param newPass 新密码
     * @param checkOldPass 是否检查旧密码(true检查，false不检查)
     * @return 0成功，1用户不存在，2旧密码错误，3新密码为空，-1出错
     */
    public int changePassword(String userId,String oldPass,String newPass,boolean checkOldPass)
    {
        // An empty or null new password is rejected with code 3 before any database work.
        if(newPass==null || newPass.length()==0)
            return 3;
        DBSource db=new DBSource();
        try
        {
            db.prepareStatement("SELECT zjh,mm FROM "+tableName+" WHERE zjh=? OR yhm=?");
            db.setString(1,userId);
            db.setString(2,userId);
            db.executeQuery();
            if(!db.next())
                return 1;
            // When checkOldPass is false, the old password is ignored entirely. When it is true, a
            // null old password fails with code 2.
            if(checkOldPass && (oldPass==null || !Digest.MD5(oldPass).equals(db.getString("mm"))))
                return 2;
            // The zjh value is read before close, because the update keys on zjh even when the
            // caller passed a user name.
            String zjh=db.getString("zjh");
            db.close();
            db.prepareStatement("UPDATE "+tableName+" SET mm=? WHERE zjh=?");
            db.setString(1,Digest.MD5(newPass));
            db.setString(2,zjh);
            // Any row count other than one is reported as -1, the same code used for exceptions.
            if(db.executeUpdate()!=1)
                return -1;
            Logger.LogNotice("Auth: "+zjh+" password changed");
            return 0;
        }
        catch(Exception ex)
        {
            Logger.LogError(ex);
            return -1;
        }
        finally
        {
            db.close();
        }
    }

}
