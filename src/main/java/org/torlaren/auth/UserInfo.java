package org.torlaren.auth;

/**
 * 用户会话信息接口，这个表可以随系统停止/重启而消失，它的作用就是临时保存用户的名字、登录信息、
 * 角色信息、权限信息等，这些信息比数据库中得到一次要快，一旦用户登录上了，我们就把这些信息都保存为用户会话信息。
 * 不仅提供用户信息的保存，还提供session的表格管理
 */
public interface UserInfo
{
    /** 正常，有效的用户 */
    public final static int USERFLAG_NORMAL = 0;
    /** 不知道为什么，未知的用户标志 */
    public final static int USERFLAG_UKNOWN = 8000;
    /** 没有登录，还没有给这个用户建立session信息，应该登录 */
    public final static int USERFLAG_NO_LOGIN = 8001;
    /** session超时，老用户，但因为长时间未操作，导致session过期 */
    public final static int USERFLAG_SESSION_TIMEOUT = 8002;
    /** 被踢出(管理员的权力)，应该重新登录 */
    public final static int USERFLAG_KICK_OUT = 8003;
    /** 不是登录IP地址，出现"劫持用户"情况 */
    public final static int USERFLAG_IP_MISMATCH = 8004;
    /** 当前用户要进入的APP和登录记录中的不同，出现"越权限"情况 */
    public final static int USERFLAG_APP_MISMATCH = 8005;
    /** 已经登出 */
    public final static int USERFLAG_ALREADY_LOGOUT = 8006;
    /** 登录失败 */
    public final static int USERFLAG_LOGIN_FAILED = 8100;
    /** 登出失败 */
    public final static int USERFLAG_LOGOUT_FAILED = 8101;
    /** 禁止访问，这个用户不能访问XX功能 */
    public final static int USERFLAG_ACCESS_DENY = 8200;

    /** 用户状态，表示是否有效，不能用status的值 */
    public int getObjStatus();
    /** 得到会话session id */
    public String getSessionId();
    /** 得到会话密钥，第一次登录则与session id相同，否则是前次登录时设置的值 */
    public String getSessionKey();
    /** 得到户登录进入的应用程序名(模块名) */
    public String getAppName();
    /** 得到用户ID */
    public String getUserId();
    /** 得到用户名称 */
    public String getUserName();

    /** 得到上一次登录时间 */
    public long getLoginTime();
    /** 得到上一次操作时间，是判断session超时的依据 */
    public long getLastOperTime();
    /** 得到该用户登录时的IP地址 */
    public String getLoginIP();

    /** 设置用户状态，表示是否有效，不能用status的值 */
    public void setObjStatus(int objstatus);
    /** 设置会话session id */
    public void setSessionId(String sessionid);
    /** 设置会话密钥 */
    public void setSessionKey(String sessionkey);
    /** 设置用户登录进入的应用程序名(模块名) */
    public void setAppName(String action);
    /** 设置用户ID */
    public void setUserId(String userid);
    /** 设置用户名称 */
    public void setUserName(String username);
    /** 设置登录时间 */
    public void setLoginTime(long logintime);
    /** 设置上一次操作时间，是判断session超时的依据 */
    public void setLastOperTime(long lastopertime);
    /** 当操作时会自动调用这个函数，去设置相应时间，而不需要外部赋值时间 */
    public void setLastOperTime();
    /** 设置该用户登录时的IP地址 */
    public void setLoginIP(String loginip);
}
