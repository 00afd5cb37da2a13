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
            db.prepareStatement(
                    "SELECT zjh,yhm,xm,mm,yhlb,deptid,status,memo FROM "
                    +tableName+" WHERE zjh=? OR yhm=?");
            db.setString(1,user);
            db.setString(2,user);

            db.executeQuery();
            if(!db.next())
                return null;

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
     * 用户修改密码，只记录日志，不实际修改
     * @param userId 用户ID
     * @param oldPass 旧密码
     * @param newPass 新密码
     * @param checkOldPass 是否检查旧密码(true检查，false不检查)
     * @return 用户修改密码的结果，总为0
     */
    public int changePassword(String userId,String oldPass,String newPass,boolean checkOldPass)
    {
        Logger.LogError(userId+" password change requested");
        return 0;
    }

}
