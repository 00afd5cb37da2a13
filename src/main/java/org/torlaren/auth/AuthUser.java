/*
 * Handles login, the per-request session check and logout for servlets. Session state lives in a
 * configurable SessionTable and is found through a browser cookie. On their first call, the entry
 * points other than getUserValue and getUserInfoValue run doInit, which builds by reflection the
 * session table, AuthFuncs and UserTracking classes named in the Auth config section. Login checks
 * credentials through AuthFuncs, creates a session row, sets the cookie and stores the UserInfo as
 * a request attribute. securityCheck later reads the cookie, loads and validates the session and
 * caches it in the same attribute, which doLogout and the value getters read; all state is static
 * and shared by every request.
 */
package org.torlaren.auth;

import java.lang.reflect.Method;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.torlaren.sysconf.SysConfig;
import org.torlaren.system.CICException;
import org.torlaren.system.Logger;

/**
 * 用户身份认证核心程序，用户登录、身份安全认证（每个请求均由过滤器检查）、退出等由此模块完成
 */
public class AuthUser
{
    /** 是否已经初始化 */
    private static boolean inited = false;
    /** Session表程序 */
    private static SessionTable sessionTbl = null;
    /** 用户身份认证的一些功能函数 */
    private static AuthFuncs authFuncs = null;
    /** 用户活动跟踪 */
    private static UserTracking userTracking = null;
    /** 放在request中的用户信息*/
    public final static String ATTRNAME_USERINFO = "userInfo";
    /** 放在attribute中的认证失败的状态数，数值表征失败的原因 */
    public final static String ATTRNAME_AUTH_STATUS = "authStatus";

    /**
     * 该类的初始化函数
     * @return 返回成功或失败
     */
    private static synchronized boolean doInit()
    {
        // Built objects are reused; because inited is set only after all three exist, a failed
        // attempt leaves it false and the next call tries again.
        if (inited)
            return true;
        try {
            String sessionTableClassName, usertrackClassName, authfuncsClassName;
            // 根据配置参数，选择使用哪个Session表
            sessionTableClassName = SysConfig.getSysconfString
                    ("Auth", "SessionTableClassName", "org.torlaren.auth.SessionTableDB");
            authfuncsClassName = SysConfig.getSysconfString
                    ("Auth", "AuthFuncsClassName", "org.torlaren.auth.AuthFuncsDB");
            usertrackClassName = SysConfig.getSysconfString
                    ("Auth", "UserTrackingClassName", "org.torlaren.auth.UserTrackingNone");
            // Each named class needs a public no-argument constructor and must implement the
            // interface it is cast to; otherwise the catch below logs and returns false. With the
            // defaults, constructing SessionTableDB also loads sessions from the database and
            // starts its cleanup timer.
            sessionTbl = (SessionTable)Class.forName(sessionTableClassName).newInstance();
            authFuncs = (AuthFuncs)Class.forName(authfuncsClassName).newInstance();
            userTracking = (UserTracking)Class.forName(usertrackClassName).newInstance();
            Logger.setDebugLevel(SysConfig.getSysconfInt("System", "LogLevel", 0));
            inited = true;
        }
        catch (Exception e) {
            Logger.LogError(e);
            return false;
        }
        return true;
    }

    /**
     * 用户登录，由登录servlet调用
     * @param username String 用户名，由于是客户端可选择用户名的方式，所以是String类型
     * @param password String 因为可能是客户端加密后发送，所以密码为String类型
     * @param appname String 当前用户要进入的应用的名字
     * @param request HttpServletRequest servlet请求信息
     * @param response HttpServletResponse servlet响应
     * @return boolean 登录成功返回true
     */
    public static boolean doLogin(String username, String password, String appname
            , HttpServletRequest request, HttpServletResponse response)
    {
        doInit();
        try {
            UserInfo userinfo = null;
            String ipaddr = request.getRemoteAddr();
            // 调用登录认证程序，校验用户名和密码
            userinfo = authFuncs.authenticateUser(appname, ipaddr, username, password);
            // A null result means the name or password was rejected; unlike the status case below,
            // no request attributes are set.
            if (userinfo == null) {
                Logger.LogNotice("Auth: " + username + " login failed");
                return false;
            }
            int status = userinfo.getObjStatus();
            if (status != UserInfo.USERFLAG_NORMAL) {
                // A known user whose status is not USERFLAG_NORMAL is refused, but the UserInfo
                // and its code (for example 8003 for a kicked-out user) stay in the request so the
                // login servlet can report the reason.
                request.setAttribute(ATTRNAME_USERINFO, userinfo);
                request.setAttribute(ATTRNAME_AUTH_STATUS, new Integer(status));
                return false;
            }
            // 验证通过，则填入其他信息
            userinfo.setAppName(appname);
            userinfo.setLoginIP(ipaddr);
            // Login time is in whole seconds, the unit SessionTableDB uses for lastopertime and
            // its Timeout setting.
            userinfo.setLoginTime(System.currentTimeMillis()/1000);
            // Continues in the shared overload, which creates the session row and sets the cookie.
            return doLogin(userinfo, request, response);
        }
        catch (Exception e) {
            Logger.LogError(e);
            return false;
        }
    }

    /**
     * 已经用用户名密码方式建立好了用户信息，后续使用共同的过程。
     * 输入用户信息、客户端IP、应用模块名称，进入数据库用户会话表
     * @param userinfo UserInfo 用户会话信息，将放入会话表中，大部分信息已经填好
     * @param request HttpServletRequest servlet请求信息
     * @param response HttpServletResponse servlet响应
     * @return boolean 登录成功返回true
     */
    public static boolean doLogin(UserInfo userinfo, HttpServletRequest request
            , HttpServletResponse response)
    {
        doInit();
        try {
            String sessionid = null;
            // On success SessionTableDB writes the new id into userinfo, and setSessionCookie
            // reads it from there, so the cookie can only be set after this call.
            sessionid = sessionTbl.newSession(userinfo);
            if (sessionid == null) {
                Logger.LogNotice("Auth: failed create new session for " + userinfo.getUserId());
                return false;
            }
            setSessionCookie(response, userinfo);
            // 这时可记录用户登录信息
            userTracking.doUserTracking(request, userinfo, userinfo.getAppName());

            // 认证成功，在request中放入用户信息
            request.setAttribute(ATTRNAME_USERINFO, userinfo);

            Logger.LogNotice("Auth: " + userinfo.getUserId() + "(" + userinfo.getUserName()
                    + ") from " + userinfo.getLoginIP() + " login successfully");
        }
        catch (Exception e) {
            Logger.LogError(e);
            return false;
        }
        return true;
    }

    /**
     * 每个请求均检查当前用户，涉及数据库操作，不能太耗时。
     * 每次进入servlet，均首先应该调用这个函数，检查用户状态
     * @param request HttpServletRequest servlet请求信息
     * @param response HttpServletResponse servlet响应
     * @param appname String 应用程序的名称，用于检验用户是否能访问该模块
     * @return 返回值类型UserInfo，表征用户的信息。
     * 错误情况包括：未登录，登录超时，被踢出，IP地址不匹配，应用不匹配等。
     * 正常情况下UserInfo.getObjStatus必须返回USERFLAG_NORMAL
     * @throws CICException 发生异常，detail为用户身份异常ID
     */
    public static UserInfo securityCheck(HttpServletRequest request, HttpServletResponse response
            , String appname) throws CICException
    {
        doInit();
        try {
            String sessionid = null;
            UserInfo userinfo = null;
            // Read from config on each call; setSessionCookie and deleteSessionCookie read the
            // same key, so all three agree on the name.
            String cookiename = SysConfig.getSysconfString
                    ("Auth", "CookieName", "THCICSESSION");
            // 检查当前请求是否已经进行过用户的身份认证，这步所有地方都需要处理
            Object userInfo = request.getAttribute(ATTRNAME_USERINFO);
            // A UserInfo already put in the request by doLogin or an earlier securityCheck is
            // returned as is, so repeated checks in one request skip the database.
            if (userInfo != null)
                return (UserInfo)userInfo;

            // 从cookie中得到session key
            sessionid = getCookieValue(cookiename, request);
            if (sessionid == null) {
                // 没有cookie值，肯定是没有登录
                throw new CICException(appname, UserInfo.USERFLAG_NO_LOGIN, request);
            }
            // 根据session key在数据库session表中检查相应的用户信息
            userinfo = sessionTbl.getSession(sessionid);
            if (userinfo == null) {
                // 在session表中没有找到用户信息，可能是超过期限被清理掉了或系统出错
                throw new CICException(appname, UserInfo.USERFLAG_NO_LOGIN, request);
            }
            // The outcome is read from userinfo's objstatus, which validateUserSession changes
            // through updateUserInfoObjStatus on an app or IP mismatch, and which getSession may
            // already have set to USERFLAG_SESSION_TIMEOUT.
            validateUserSession(request, userinfo, appname);
            if (userinfo.getObjStatus() != UserInfo.USERFLAG_NORMAL) {
                // 用户身份不再有效
                deleteSessionCookie(response);

                // The exception carries the specific code, e.g. 8004 after an IP mismatch, and the
                // cookie is cleared first so the browser stops sending the dead session id.
                throw new CICException(appname, userinfo.getObjStatus(), request);
            }
            // Only a valid session gets here; moving lastopertime to now restarts the Timeout
            // window that getSession and clearSessions measure.
            sessionTbl.refreshLastOperTime(userinfo);
            userTracking.doUserTracking(request, userinfo, appname);
            request.setAttribute(ATTRNAME_USERINFO, userinfo);
            return userinfo;
        }
        catch (Exception e) {
            // Status exceptions thrown above pass through unchanged; any other failure, such as a
            // database error, is logged and reported as USERFLAG_UKNOWN (8000).
            if (e instanceof CICException) {
                // 如果异常是用户身份认证的异常，则继续抛出此异常
                throw (CICException)e;
            }
            Logger.LogError(e);
            throw new CICException(appname, UserInfo.USERFLAG_UKNOWN, request);
        }
    }

    /**
     * 用户登出。将session表中的对应记录标记为登出，并删除cookie中记录的session key
     * @param appname String 应用模块名
     * @param request HttpServletRequest servlet请求信息，从中取得登录用户信息
     * @param response HttpServletResponse servlet响应
     * @return boolean 登出成功返回true
     */
    public static boolean doLogout(String appname, HttpServletRequest request
            , HttpServletResponse response)
    {
        doInit();
        try {
            boolean ret = false;
            // 从request得到登陆用户信息
            Object userInfo = request.getAttribute(ATTRNAME_USERINFO);
            if (userInfo == null) // 没有用户信息则不能删除，一般情况下处于未登录状态
                return false;

            UserInfo userinfo = (UserInfo)userInfo;

            // The cookie is removed before the table update, so the browser loses the session id
            // even when the update fails and false is returned.
            deleteSessionCookie(response);
            // 只做逻辑删除，将会话表中的对应记录状态更新为登出
            ret = sessionTbl.updateUserInfoObjStatus(userinfo,
                            UserInfo.USERFLAG_ALREADY_LOGOUT);
            if (ret)
                Logger.LogNotice("Auth: " + userinfo.getUserId() + "(" + userinfo.getUserName()
                        + ") from " + userinfo.getLoginIP() + " logout successfully");
            else
                Logger.LogNotice("Auth: " + userinfo.getUserId() + "(" + userinfo.getUserName()
                        + ") from " + userinfo.getLoginIP() + " logout failed");
            return ret;
        }
        catch (Exception e) {
            Logger.LogError(e);
            return false;
        }
    }

    /**
     * 检查cookie，查看所有cookie中是否有叫做cookiename的，如果有则返回值。否则返回null
     * @param cookiename String cookie的名字标识符
     * @param request HttpServletRequest servlet请求信息
     * @return String 相应cookie的值
     */
    private static String getCookieValue(String cookiename, HttpServletRequest request)
    {
        Cookie[] cookies;
        String cookie, value;
        cookies = request.getCookies();
        // getCookies gives null when the request has no cookies, which securityCheck treats as not
        // logged in.
        if (cookies == null)
            return null;
        // The first cookie with a matching name wins; cookies with a null name or value are
        // skipped rather than matched.
        for (int i = 0; i < cookies.length; i++) {
            cookie = cookies[i].getName();
            value = cookies[i].getValue();
            if (cookie == null || value == null)
                continue;
            if (cookie.equals(cookiename)) {
                return value;
            }
        }
        return null;
    }

    /**
     * 检查用户的身份正确性，返回是否有效，
     * 虽然在用户会话表中找到了对应的记录，但该用户身份可能被强迫登出，
     * IP不匹配，应用不匹配等原因。在这时统一再检查一遍
     * @param userinfo UserInfo 用户信息，从会话表中得到的
     * @param request HttpServletRequest servlet请求信息
     * @return boolean 输入参数的用户信息是否有效
     * @param appname String 应用模块名，进入该应用则必须判断一下该用户是否有权进入
     */
    private static boolean validateUserSession(HttpServletRequest request, UserInfo userinfo, String appname)
    {
        // A session already marked invalid (timeout, logout, kick-out) keeps its existing status
        // and is not rechecked.
        if (userinfo.getObjStatus() != UserInfo.USERFLAG_NORMAL)
            return false;
        try {
            boolean appmatch, ipmatch;
            // Both checks are on unless configured off; the IP switch is read under the key
            // EnbleIPMatch exactly as written, so the config entry must use that key.
            appmatch = SysConfig.getSysconfBoolean("Auth", "EnableAppMatch", true);
            ipmatch = SysConfig.getSysconfBoolean("Auth", "EnbleIPMatch", true);
            // 先判断应用名称一致性
            if (appmatch) {
                String sAppname = userinfo.getAppName();
                // A session is bound to the application it logged into; entering another one marks
                // the row USERFLAG_APP_MISMATCH, which also clears its in-memory attributes. A
                // null stored appname throws here and the catch marks the session USERFLAG_UKNOWN.
                if (!sAppname.equals(appname)) {
                    sessionTbl.updateUserInfoObjStatus(userinfo, UserInfo.USERFLAG_APP_MISMATCH);
                    Logger.LogDebug("Auth: user " + userinfo.getUserId()
                            + " from \"" + sAppname + "\" try enter \"" + appname + "\"");
                    return false;
                }
            }
            if (!ipmatch)
                return true;
            String loginip = userinfo.getLoginIP();
            String ipaddr = request.getRemoteAddr();
            if (ipaddr.equals(loginip))
                return true;
            sessionTbl.updateUserInfoObjStatus(userinfo, UserInfo.USERFLAG_IP_MISMATCH);
            Logger.LogDebug("Auth: user " + userinfo.getUserId()
                    + " from " + loginip + ", now from " + ipaddr + "");
            return false;
        }
        catch (Exception e) {
            // Any unexpected error invalidates the session rather than letting the request
            // through.
            sessionTbl.updateUserInfoObjStatus(userinfo, UserInfo.USERFLAG_UKNOWN);
            return false;
        }
    }

    /**
     * 设置session cookie
     * @param response HttpServletResponse servlet响应
     * @param userinfo UserInfo 用户信息
     * @return boolean 成功返回true
     */
    private static boolean setSessionCookie(HttpServletResponse response, UserInfo userinfo)
    {
        String cookiename = SysConfig.getSysconfString
                ("Auth", "CookieName", "THCICSESSION");
        try {
            // 设置sessionid到cookie
            String sessionid = userinfo.getSessionId();
            Cookie ncookie = new Cookie(cookiename, sessionid);
            // Path / makes the browser send the cookie with every request to the host.
            ncookie.setPath("/");
            // 设置有效期，-1表示浏览器关闭它就消失
            ncookie.setMaxAge(-1);
            response.addCookie(ncookie);
        }
        catch (Exception e) {
            Logger.Log(4, e);
            return false;
        }
        return true;
    }

    /**
     * 删除通过setSessionCookie设置的cookie
     * @param response HttpServletResponse servlet响应
     * @return boolean 成功返回true
     */
    private static boolean deleteSessionCookie(HttpServletResponse response)
    {
        String cookiename = SysConfig.getSysconfString
                ("Auth", "CookieName", "THCICSESSION");
        try {
            // An empty value with the same name, path / and max age 0 makes the browser replace
            // the session cookie and then discard it.
            Cookie ncookie = new Cookie(cookiename, "");
            // 路径须与setSessionCookie一致，才能覆盖原cookie
            ncookie.setPath("/");
            ncookie.setMaxAge(0); // delete cookie
            response.addCookie(ncookie);
        }
        catch (Exception e) {
            Logger.Log(4, e);
            return false;
        }
        return true;
    }

    /**
     * 设置个性化信息
     * @param userinfo UserInfo 用户信息
     * @param key String
     * @param value Object
     * @return boolean
     */
    public static boolean putAttribute(UserInfo userinfo, String key, Object value)
    {
        doInit();
        // With SessionTableDB, attributes live only in its in-memory table under the session id,
        // so they disappear when the session becomes invalid or the process restarts; a null value
        // removes the key.
        return sessionTbl.putAttribute(userinfo, key, value);
    }

    /**
     * 得到个性化信息
     * @param userinfo UserInfo
     * @param key String
     * @return Object
     */
    public static Object getAttribute(UserInfo userinfo, String key)
    {
        doInit();
        return sessionTbl.getAttribute(userinfo, key);
    }

    /**
     * 修改用户密码，这个功能调用AuthFuncs中的同名函数实现
     * @param userid String
     * @param oldPassword String
     * @param newPassword String
     * @param allPass boolean
     * @return int 执行结果
     */
    public static int changePassword(String userid, String oldPassword, String newPassword, boolean allPass)
    {
        doInit();
        try {
            // The method is looked up reflectively on the runtime class of authFuncs as
            // changePassword(String, String, String, boolean); Boolean.TYPE matches the primitive
            // parameter and invoke unboxes the Boolean argument.
            Class[] paramTypes = new Class[4];
            paramTypes[0] = String.class;
            paramTypes[1] = String.class;
            paramTypes[2] = String.class;
            paramTypes[3] = Boolean.TYPE;
            Object[] args = new Object[4];
            args[0] = userid;
            args[1] = oldPassword;
            args[2] = newPassword;
            args[3] = new Boolean(allPass);

            // If no such public method exists or it throws, the catch returns -1; otherwise the
            // result must come back as an Integer, which an int return type gives through boxing.
            Method method = authFuncs.getClass().getMethod("changePassword", paramTypes);
            Integer rlt = (Integer)method.invoke(authFuncs, args);
            return rlt.intValue();
        }
        catch (Exception e) {
            Logger.LogError(e);
            return -1;
        }
    }

    /**
     * 根据request和名字，返回当前用户的信息，
     * 这些信息有："userId", "userName", "ipaddr", "appName",
     * "deptId", "realName"
     * @param request HttpServletRequest
     * @param key String
     * @return String
     */
    public static String getUserValue(HttpServletRequest request, String key)
    {
        // No doInit is needed, since only the UserInfo stored in the request by doLogin or
        // securityCheck is read; before either has run the result is an empty string.
        try {
            UserInfo userinfo = null;
            Object userInfoObj = request.getAttribute(ATTRNAME_USERINFO);
            if (userInfoObj == null)
                return "";
            userinfo = (UserInfo)userInfoObj;
            String ret = "";
            // Keys match case-insensitively; an unknown key leaves ret as the empty string, and a
            // null key throws into the catch, which also returns empty.
            if (key.equalsIgnoreCase("userId")) {
                ret = userinfo.getUserId();
            }
            else if (key.equalsIgnoreCase("userName")) {
                ret = userinfo.getUserName();
            }
            else if (key.equalsIgnoreCase("ipaddr")) {
                ret = userinfo.getLoginIP();
            }
            else if (key.equalsIgnoreCase("appName")) {
                ret = userinfo.getAppName();
            }
            else if (key.equalsIgnoreCase("deptId")) {
                // UserInfo declares no getDeptId or getRealName, so they are called by reflection
                // on the runtime class with no parameters; an implementation lacking them yields
                // an empty string through the catch.
                Class cls = userinfo.getClass();
                Method func = cls.getMethod("getDeptId", null);
                ret = (String)func.invoke(userinfo, null);
            }
            else if (key.equalsIgnoreCase("realName")) {
                Class cls = userinfo.getClass();
                Method func = cls.getMethod("getRealName", null);
                ret = (String)func.invoke(userinfo, null);
            }
            return ret;
        }
        catch (Exception e) {
            Logger.LogError(e);
            return "";
        }
    }

    /**
     * 根据request中的用户信息和名字得到用户信息
     * @param request HttpServletRequest
     * @param key String
     * @return String
     */
    public static String getUserInfoValue(HttpServletRequest request, String key)
    {
        // Gives the same result as getUserValue for every key, through the same lookups.
        try {
            UserInfo userinfo = null;
            Object userInfoObj = request.getAttribute(ATTRNAME_USERINFO);
            if (userInfoObj == null)
                return "";
            userinfo = (UserInfo)userInfoObj;
            String ret = "";
            if (key.equalsIgnoreCase("userId")) {
                ret = userinfo.getUserId();
            }
            else if (key.equalsIgnoreCase("userName")) {
                ret = userinfo.getUserName();
            }
            else if (key.equalsIgnoreCase("ipaddr")) {
                ret = userinfo.getLoginIP();
            }
            else if (key.equalsIgnoreCase("appName")) {
                ret = userinfo.getAppName();
            }
            else if (key.equalsIgnoreCase("deptId")) {
                Class cls = userinfo.getClass();
                Method func = cls.getMethod("getDeptId", null);
                ret = (String)func.invoke(userinfo, null);
            }
            else if (key.equalsIgnoreCase("realName")) {
                Class cls = userinfo.getClass();
                Method func = cls.getMethod("getRealName", null);
                ret = (String)func.invoke(userinfo, null);
            }
            return ret;
        }
        catch (Exception e) {
            Logger.LogError(e);
            return "";
        }
    }
}
