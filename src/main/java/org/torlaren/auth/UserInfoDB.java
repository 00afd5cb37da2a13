/*
 * Holds one user's session and account fields as a mutable bean implementing UserInfo. Callers
 * fill it through the setters and read it back through the getters. Times are kept in whole
 * seconds since the epoch. The constructor stamps the login time and the last-operation time with
 * the same moment.
 */
package org.torlaren.auth;

public class UserInfoDB implements UserInfo
{

    /**
     * Starts at 0 and changes only through setObjStatus.
     */
    private int objStatus = 0;
    private String sessionId = null;
    private String sessionKey = null;
    private String appName = null;

    private String userId = null;
    private String userName = null;
    private String realName = null;
    private String userType = null;
    private String deptId = null;
    private int status = 0;
    private String comment = null;

    private String loginIP = null;

    private long loginTime = 0;
    private long lastOperTime = 0;

    public UserInfoDB()
    {
        // Integer division drops the milliseconds, so a clock of 1700000000999 ms stores
        // 1700000000.
        loginTime = System.currentTimeMillis() / 1000;
        lastOperTime = loginTime;
    }

    public int getObjStatus()
    {
        return objStatus;
    }

    public String getSessionId()
    {
        return sessionId;
    }
    public String getSessionKey()
    {
        return sessionKey;
    }
    /**
     * Unlike most string getters here, an unset app name reads as the empty string, not null, so
     * AuthorityFuncs.getModuleId gets an empty first segment for this class.
     */
    public String getAppName()
    {
        if (appName == null)
            return "";
        return appName;
    }
    public String getUserType()
    {
        return userType;
    }
    public String getUserId()
    {
        return userId;
    }
    public String getUserName()
    {
        return userName;
    }
    public String getRealName()
    {
        return realName;
    }

    public String getDeptId()
    {
        return deptId;
    }

    public int getStatus()
    {
        return status;
    }

    public String getComment()
    {
        // An unset comment also reads as the empty string rather than null.
        if (comment == null)
            return "";
        return comment;
    }
    public long getLoginTime()
    {
        return loginTime;
    }
    public long getLastOperTime()
    {
        return lastOperTime;
    }
    public String getLoginIP()
    {
        if (loginIP == null)
            return null;
        return loginIP;
    }

    public void setObjStatus(int objStatus)
    {
        this.objStatus = objStatus;
    }

    public void setSessionId(String id)
    {
        sessionId = id;
    }
    public void setSessionKey(String key)
    {
        sessionKey = key;
    }
    public void setAppName(String name)
    {
        appName = name;
    }
    public void setUserType(String type)
    {
        userType = type;
    }
    public void setUserId(String id)
    {
        userId = id;
    }
    public void setUserName(String name)
    {
        userName = name;
    }
    public void setRealName(String name)
    {
        realName = name;
    }
    public void setDeptId(String did)
    {
        deptId = did;
    }
    public void setStatus(int newStatus)
    {
        status = newStatus;
    }
    public void setComment(String reason)
    {
        comment = reason;
    }
    public void setLoginTime(long t)
    {
        loginTime = t;
    }
    public void setLastOperTime(long t)
    {
        lastOperTime = t;
    }
    /**
     * Overload with no argument that stamps the current second, using the same division as the
     * constructor.
     */
    public void setLastOperTime()
    {
        lastOperTime = System.currentTimeMillis() / 1000;
    }
    public void setLoginIP(String ip)
    {
        loginIP = ip;
    }
}
