/*
 * Authenticates users through a remote auth server through the Auth client and falls back to a
 * locally configured AuthFuncs implementation when the server does not accept the login. The
 * constructor calls doInit, which reads the server address, port, app key and local class name
 * from system configuration and instantiates that class by reflection. authenticateUser tries the
 * server first, and only on a null reply or a non-zero code does it delegate to the local
 * instance. Password changes go to the server only.
 */
package org.torlaren.auth;

import java.util.Hashtable;

import org.torlaren.sysconf.SysConfig;
import org.torlaren.system.Logger;

import calnono.Auth;

/**
 *
 * 服务器认证类(UU)
 */
public class AuthFuncsUU implements AuthFuncs
{
    private boolean inited;
    /**
     * Stays null when doInit fails, and then no fallback is attempted.
     */
    private AuthFuncs authFuncs;//本地认证类，服务器认证失败后将使用本地认证处理
    private String authServer;//认证服务器IP地址
    private String appKey;//应用AppKey码
    private int authPort;//认证服务器端口号
    
    //构造函数
    public AuthFuncsUU()
    {
        inited=false;
        authFuncs=null;
        authServer=null;
        appKey=null;
        authPort=0;
        doInit();
    }

    private boolean doInit()
    {
        if(inited)
            return true;
        try
        {
            authServer=SysConfig.getSysconfString("Auth","AuthServer","127.0.0.1");
            authPort=SysConfig.getSysconfInt("Auth","AuthPort",3335);//UU认证服务器TCP端口默认为3335
            appKey=SysConfig.getSysconfString("Auth","AppKey","no");
            String authFuncsName=SysConfig.getSysconfString("Auth","AuthLocalClassName",
                                                            "org.torlaren.auth.AuthFuncsDB");
            // The configured name must be a class with a public no-argument constructor that
            // implements AuthFuncs. Any failure lands in the catch block, where authFuncs is
            // nulled and inited stays false.
            authFuncs=(AuthFuncs)Class.forName(authFuncsName).newInstance();

            inited=true;
            return true;
        }
        catch(Exception ex)
        {
            authFuncs=null;
            Logger.LogError(ex);
            return false;
        }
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
        // Null arguments are rejected before any network call.
        if(appName==null || loginIP==null || user==null || pass==null)
            return null;
        try
        {
            Hashtable  ret=null;
            // 认证
            ret=Auth.calnonoAuth(authServer,authPort,appKey,user,pass,loginIP);
            // 处理结果
            if(ret!=null)
            {
                // The reply maps string keys to values. The code is unboxed from an Integer, so a
                // missing code entry throws and is handled by the catch below.
                int ret_code=(Integer)ret.get("code");
                if(ret_code==0)//成功
                {
                    UserInfoDB user_info=new UserInfoDB();
                    // Unlike the local path, a server login carries the session key returned by
                    // the server. The department and comment fields stay null.
                    user_info.setSessionKey((String)ret.get("skey"));
                    user_info.setAppName(appName);
                    user_info.setLoginIP(loginIP);
                    user_info.setUserId((String)ret.get("zjh"));
                    user_info.setUserName((String)ret.get("yhm"));
                    user_info.setRealName((String)ret.get("xm"));
                    user_info.setUserType((String)ret.get("yhlb"));
                    user_info.setDeptId(null);
                    user_info.setStatus((Integer)ret.get("yhzt"));
                    user_info.setComment(null);
                    user_info.setObjStatus(0);
                    Logger.LogDebug(user+" from "+loginIP+" authed by Auth-Server");
                    return user_info;
                }
            }
            // Reached when the reply is null or its code is non-zero, so every server rejection is
            // logged and then retried locally.
            Logger.LogNotice(user+" from "+loginIP+" failed authed by Auth-Server");
            // 本地认证
            if(authFuncs==null)
                return null;
            // The local class gets the same arguments, so, for example, a user missing on the
            // server but present in the local table can still log in.
            return authFuncs.authenticateUser(appName, loginIP, user, pass);
        }
        catch(Exception ex)
        {
            // Exceptions from the server call or from the fallback are logged, and the login then
            // fails with null.
            Logger.LogError(ex);
            return null;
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
     * 用户修改密码，由认证服务器完成，服务器总是检查旧密码
     * @param userId 用户ID
     * @param oldPass 旧密码
     * @param newPass 新密码
     * @param checkOldPass 是否检查旧密码(true检查，false不检查)
     * @return 0成功，2用户或旧密码错误，其他为服务器返回的错误码，-1出错
     */
    public int changePassword(String userId,String oldPass,String newPass,boolean checkOldPass)
    {
        Hashtable ret=Auth.calnonoChangePassword(authServer,authPort,appKey,userId,oldPass,newPass);
        if(ret==null)
            return -1;
        int code=(Integer)ret.get("code");
        // Server code 1281 is translated to 2 to match the local convention. Any other code,
        // including 0 for success, is returned unchanged.
        return (code==1281) ? 2 : code;
    }

}
