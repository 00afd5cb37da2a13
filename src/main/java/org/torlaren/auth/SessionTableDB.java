/*
 * Stores sessions as rows of a configurable database table while keeping in memory a Hashtable
 * from each session id to that session's own Hashtable of personalised attributes. The constructor
 * loads every existing id from the table and schedules a SessionTimer that periodically calls
 * clearSessions. getNewSessionId reserves a unique id in memory before newSession inserts the row,
 * and getSession answers only for ids found in memory before reading the row. Status changes go to
 * the objstatus column and onto the passed UserInfo; a non-normal status empties that session's
 * attributes, and rows idle past twice the timeout are removed from both places.
 */
package org.torlaren.auth;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Hashtable;

import org.torlaren.crypt.Digest;
import org.torlaren.db.DBSource;
import org.torlaren.sysconf.SysConfig;
import org.torlaren.system.Logger;
import org.torlaren.system.SystemTimer;

/**
 * 基于数据库表的session表
 */
public class SessionTableDB implements SessionTable
{
    /**
     * 是否已经初始化了
     */
    private boolean inited = false;
    /**
     * 这个保存在内存中，每个sessionid对应一个hashtable的数据项，
     * 其中保存这个用户的个性化信息
     */
    private Hashtable sessionIdTbl = null;
    /**
     * sessionId的长度，初始化时根据配置文件设定
     */
    private int sessionIdLength = 20;
    /**
     * 用户维护session的数据库表名
     */
    private String tableName = "org_torlaren_session";

    /**
     * 构造函数，初始化一些变量
     */
    public SessionTableDB()
    {
        // Initialisation runs once per instance, so each instance has its own memory table and its
        // own cleanup timer.
        inited = false;
        doInit();
    }

    /**
     * 初始化，包括变量赋值、从数据库读取会话信息等
     * @return boolean 成功返回true
     */
    private boolean doInit()
    {
        if (inited)
            return true;
        // 设置内存中保存的相应变量
        sessionIdTbl = new Hashtable(SysConfig.getSysconfInt
                ("Session", "TableSize", (int)Short.MAX_VALUE));
        // Config is read once here, so later changes to SessionIdLength or SessionTableName do not
        // reach this instance; the memory table above starts with capacity TableSize, 32767 by
        // default.
        sessionIdLength = SysConfig.getSysconfInt("Session", "SessionIdLength", 20);
        tableName = SysConfig.getSysconfString
                ("Session", "SessionTableName", "org_torlaren_session");
        // 从数据库中读取信息
        reloadSessionFromDB();
        // 启动定时器程序，定期清理超时的session
        SystemTimer systimer = new SystemTimer();
        SessionTimer ticovertimer = new SessionTimer(this);
        ticovertimer.setID("SessionTimer");
        // Cleanup runs in its own SessionTimer task, which skips a run that starts too late.
        systimer.schedule(ticovertimer, 60000, 180000);
        inited = true;
        return true;
    }

    /**
     * 重新从session数据表中读取session信息到内存中
     */
    private void reloadSessionFromDB()
    {
        DBSource conn = new DBSource();
        try {
            String sessionid;
            // 从数据库中读取信息，只需要读入session id即可
            conn.executeQuery("SELECT sessionid FROM " + tableName);
            while(conn.next()) {
                sessionid = conn.getString("sessionid");
                // 在sessionIdTbl中加入一项，供后续个性化信息使用
                sessionIdTbl.put(sessionid, new Hashtable());
            }
        }
        catch (Exception e) {
            Logger.LogError(e);
        }
        finally {
            if (conn != null)
                conn.close();
        }
    }

    /**
     * 建立新会话，返回新会话id。同时传入用户的其它信息，
     * 信息类在对应的实现UserInfo中
     * @param userinfo UserInfo 用户信息
     * @return String 新的session id
     */
    public String newSession(UserInfo userinfo)
    {
        DBSource conn = new DBSource();
        String sessionid = null;

        int ret = 0;
        try {
            // The cast requires a UserInfoDB; any other UserInfo throws ClassCastException into
            // the catch, and null is returned without inserting a row.
            UserInfoDB userinfoEx = (UserInfoDB)userinfo;
            // getNewSessionId already registers the id in memory, so each failure path below calls
            // deleteSessionId to release it again.
            sessionid = getNewSessionId();
            if (sessionid == null) {
                // 生成session id失败
                return null;
            }
            String sessionkey = null;
            ret = 0;
            // 没有设置sessionkey时使用sessionid
            sessionkey = userinfo.getSessionKey();
            // Example: a first login with no key stores the session id in both the sessionid and
            // sessionkey columns; a caller that set a key keeps it.
            if (sessionkey == null || "".equals(sessionkey)) {
                sessionkey = sessionid;
            }
            // 先把可能重复的session记录删除
            conn.prepareStatement("DELETE FROM " + tableName + " WHERE sessionid=?");
            conn.setString(1, sessionid);
            ret = conn.executeUpdate();
            // A deleted row means an older session already held this id; it is logged and
            // replaced, because the uniqueness check in getNewSessionId sees only ids in this
            // instance's memory.
            if (ret > 0) {
                Logger.LogWarning("SessionId '" + sessionid + "' duplicated");
            }
            // The same DBSource is closed and then reused to prepare the insert.
            conn.close();
            conn.prepareStatement(
              "INSERT INTO " + tableName
            + "(sessionid,sessionkey,userid,username,realname,usertype,appname,deptid," +
            "status,memo,logintime,lastopertime,loginip,objstatus) "
            + "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
            );
            // 建立会话
            conn.setString(1, sessionid);
            conn.setString(2, sessionkey);
            conn.setString(3, userinfoEx.getUserId());
            conn.setString(4, userinfoEx.getUserName());
            conn.setString(5, userinfoEx.getRealName());
            conn.setString(6, userinfoEx.getUserType());
            conn.setString(7, userinfoEx.getAppName());
            conn.setString(8, userinfoEx.getDeptId());
            conn.setInt(9, userinfoEx.getStatus());
            conn.setString(10, userinfoEx.getComment());
            conn.setLong(11, userinfoEx.getLoginTime());
            conn.setLong(12, userinfoEx.getLastOperTime());
            conn.setString(13, userinfoEx.getLoginIP());
            conn.setInt(14, userinfoEx.getObjStatus());
            ret = conn.executeUpdate();
            // An insert that changes no row is handled like an error: the id is released from
            // memory and null is returned.
            if (ret <= 0) {
                Logger.LogError("failed insert into table " + tableName);
                deleteSessionId(sessionid);
                return null;
            }
            // Id and key are written back only after the insert succeeds; AuthUser reads the id
            // from here to set the cookie.
            userinfoEx.setSessionId(sessionid);
            userinfoEx.setSessionKey(sessionkey);
            return sessionid;
        }
        catch (Exception e) {
            Logger.LogError(e);
            deleteSessionId(sessionid);
            return null;
        }
        finally {
            if (conn != null)
                conn.close();
        }
    }

    /**
     * 根据session id删除Session表中的对应项
     * @param sessionid String
     * @return boolean 执行成功返回true
     */
    public boolean deleteSession(String sessionid)
    {
        if (sessionid == null)
            return false;
        boolean ret = false;
        DBSource conn = new DBSource();
        int affectRec = 0;
        try {
            conn.prepareStatement("DELETE FROM " + tableName + " WHERE sessionid=?");
            conn.setString(1, sessionid);
            affectRec = conn.executeUpdate();
            // Success requires exactly one deleted row; with zero rows the in-memory entry is
            // kept.
            if (affectRec != 1) {
                return false;
            }
            deleteSessionId(sessionid);
            ret = true;
        }
        catch (Exception e) {
            Logger.LogError(e);
            return false;
        }
        finally {
            if (conn != null)
                conn.close();
        }
        return ret;
    }

    /**
     * 在数据库中查找相应的记录，返回用户信息
     * @param sessionid String
     * @return UserInfo
     */
    public UserInfo getSession(String sessionid)
    {
        if (sessionid == null)
            return null;
        UserInfoDB userinfo = null;
        UserInfo outuserinfo = null;
        // 首先在内存中找，如果有再到数据库中查询
        if (!sessionIdTbl.containsKey(sessionid))
            return null;
        // A row written to the table after startup by anything other than this instance is not in
        // memory and so is never found.
        DBSource conn = new DBSource();

        try {
            conn.prepareStatement("SELECT sessionid,sessionkey,userid,username,realname," +
            "usertype,appname,deptid,status,memo,logintime,lastopertime,loginip,objstatus FROM " + tableName
            + " WHERE sessionid=?");
            conn.setString(1, sessionid);
            conn.executeQuery();
            if (conn.next()) {
                userinfo = new UserInfoDB();
                userinfo.setSessionId(conn.getString("sessionid"));
                userinfo.setSessionKey(conn.getString("sessionkey"));
                userinfo.setAppName(conn.getString("appname"));
                userinfo.setUserType(conn.getString("usertype"));
                userinfo.setUserId(conn.getString("userid"));
                userinfo.setUserName(conn.getString("username"));
                userinfo.setRealName(conn.getString("realname"));
                userinfo.setDeptId(conn.getString("deptid"));
                userinfo.setStatus(conn.getInt("status"));
                userinfo.setComment(conn.getString("memo"));
                userinfo.setLoginIP(conn.getString("loginip"));
                userinfo.setLoginTime(conn.getLong("logintime"));
                userinfo.setLastOperTime(conn.getLong("lastopertime"));
                userinfo.setObjStatus(conn.getInt("objstatus"));
            }
            else {
                // 说明没找到相应记录
                return null;
            }
            conn.close();
            // 返回之前检查一下是否已经超过配置的超时时间
            if (userinfo.getObjStatus() == UserInfo.USERFLAG_NORMAL) {
                // Timeout is in seconds, like lastopertime. Example: with the default 3600, a
                // session last active 3700 s ago is marked USERFLAG_SESSION_TIMEOUT (8002), which
                // clears its attributes; the UserInfo is still returned and the caller judges its
                // status.
                long timeoutsec = SysConfig.getSysconfLong("Session", "Timeout", 3600);
                long nowtm = System.currentTimeMillis() / 1000;
                if (nowtm - userinfo.getLastOperTime() > timeoutsec) {
                    updateUserInfoObjStatus(userinfo, UserInfo.USERFLAG_SESSION_TIMEOUT);
                }
            }

            outuserinfo = (UserInfo)userinfo;
            return outuserinfo;
        }
        catch (Exception e) {
            Logger.LogError(e);
            return null;
        }
        finally {
            if (conn != null)
                conn.close();
        }
    }

    /**
     * 根据userinfo，设置最新的操作时间，同时更新userinfo的成员
     * @param userinfo UserInfo 用户身份识别信息，其中应该含有sessionid成员
     * @return boolean 成功返回true，且该方法会调用userinfo.setLastOperTime
     */
    public boolean refreshLastOperTime(UserInfo userinfo)
    {
        if (userinfo == null)
            return false;
        boolean ret = false;
        DBSource conn = new DBSource();
        try {
            int affectRec = 0;
            // Seconds since the epoch; the UserInfo is updated only when a row was actually
            // changed.
            long curTime = System.currentTimeMillis() / 1000;
            conn.prepareStatement("UPDATE " + tableName
                    + " SET lastopertime=? WHERE sessionid=?");
            conn.setLong(1, curTime);
            conn.setString(2, userinfo.getSessionId());
            affectRec = conn.executeUpdate();
            if (affectRec <= 0) {
                return false;
            }
            userinfo.setLastOperTime(curTime);
            ret = true;
        }
        catch (Exception e) {
            Logger.LogError(e);
            return false;
        }
        finally {
            if (conn != null)
                conn.close();
        }
        return ret;
    }

    /**
     * 更新数据表中的用户状态，并且更新该情况下允许更新的UserInfo值
     * @param userinfo UserInfo 用户身份识别信息
     * @param objstatus int 新的状态编码
     * @return boolean 成功返回true，并更新userinfo中objstatus的值
     */
    public boolean updateUserInfoObjStatus(UserInfo userinfo, int objstatus)
    {
        if (userinfo == null)
            return false;
        boolean ret = false;
        DBSource conn = new DBSource();

        try {
            int affectRec = 0;
            conn.prepareStatement("UPDATE " + tableName
                    + " SET objstatus=? WHERE sessionid=?");
            conn.setInt(1, objstatus);
            conn.setString(2, userinfo.getSessionId());
            affectRec = conn.executeUpdate();
            if (affectRec <= 0) {
                return false;
            }
            userinfo.setObjStatus(objstatus);
            // A non-normal status empties the attribute table but keeps the entry, so the id stays
            // reserved until deleteSessionId removes it.
            if (objstatus != UserInfo.USERFLAG_NORMAL)
                clearAttribute(userinfo);
            ret = true;
        }
        catch (Exception e) {
            Logger.LogError(e);
            return false;
        }
        finally {
            if (conn != null)
                conn.close();
        }
        return ret;
    }

    /**
     * 返回session中共有多少个session
     * @return int
     */
    public int getSessionCount()
    {
        DBSource conn = new DBSource();
        int ret = -1;
        try {
            // Counts all rows, including sessions already marked timed out or logged out; -1 means
            // the query failed or returned no row.
            conn.executeQuery("SELECT count(*) count FROM " + tableName);
            if (conn.next())
                ret = conn.getInt("count");
        }
        catch (Exception e) {
            Logger.LogError(e);
            return -1;
        }
        finally {
            if (conn != null)
                conn.close();
        }
        return ret;
    }

    /**
     * 得到新的session id，保证不与内存session id表中已有的数值重复，
     * 并在内存表中登记该session id
     * @return String 新的session id
     */
    public String getNewSessionId()
    {
        String sessid = null;
        try {
            SecureRandom rand = new SecureRandom();
            // Check and put run under one lock on the memory table, the same lock deleteSessionId
            // takes, so two threads cannot reserve the same id.
            synchronized (sessionIdTbl) {
                do {
                    long curTime = System.currentTimeMillis();
                    // The id comes from a SecureRandom long joined with the current millisecond,
                    // passed to Digest.SHAn with the configured length; a clash with a known id
                    // just loops for another.
                    sessid = Digest.SHAn(
                          Long.toString(rand.nextLong())
                        + Long.toString(curTime),
                    sessionIdLength
                    );
                    // 在内存表中与该session id匹配
                }
                while (sessionIdTbl.containsKey(sessid));
                sessionIdTbl.put(sessid, new Hashtable());
            }
        }
        catch (Exception e) {
            Logger.LogError(e);
            return null;
        }
        return sessid;
    }

    /**
     * 在内存中删除sessionid
     * @param sessionid String
     */
    private void deleteSessionId(String sessionid)
    {
        try {
            if (sessionid == null)
                return;
            synchronized (sessionIdTbl) {
                // The removed attribute table is also cleared, so any code still holding it sees
                // it empty.
                Object obj = sessionIdTbl.remove(sessionid);
                if (obj != null)
                    ((Hashtable)obj).clear();
            }
        }
        catch (Exception e) {
            Logger.LogError(e);
        }
    }

    /**
     * 在SessionTable中保存一些session相关的信息
     * @param userinfo UserInfo
     * @param key String
     * @param value Object
     * @return boolean
     */
    public boolean putAttribute(UserInfo userinfo, String key, Object value)
    {
        try {
            String sessionid = userinfo.getSessionId();
            // An id not in memory gives null here, and the resulting NullPointerException makes
            // the method return false.
            Hashtable sessioninfo = (Hashtable)sessionIdTbl.get(sessionid);
            // Hashtable rejects null values, so a null value is treated as removing the key.
            if (value == null)
                sessioninfo.remove(key);
            else
                sessioninfo.put(key, value);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * 得到SessionTable中保存的相关信息
     * @param userinfo UserInfo
     * @param key String
     * @return Object
     */
    public Object getAttribute(UserInfo userinfo, String key)
    {
        try {
            String sessionid = userinfo.getSessionId();
            Hashtable sessioninfo = (Hashtable)sessionIdTbl.get(sessionid);
            // A missing session and a missing key both give null.
            return sessioninfo.get(key);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * 清除session相关信息
     * @param userinfo UserInfo
     * @return boolean
     */
    public boolean clearAttribute(UserInfo userinfo)
    {
        try {
            // Unlike deleteSessionId, this empties the attribute table but leaves the id
            // registered.
            String sessionid = userinfo.getSessionId();
            ((Hashtable)sessionIdTbl.get(sessionid)).clear();
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * 检查session表，并清除其中的timeout记录，
     * 按照这个检查到的结果来决定是否强制退出。
     */
    public void clearSessions()
    {
        DBSource conn = new DBSource();
        try {
            long timeout = SysConfig.getSysconfLong("Session", "Timeout", 3600);
            long nowtm = System.currentTimeMillis() / 1000;
            // The literal 0 is USERFLAG_NORMAL, so only live sessions are marked timed out.
            // Example with Timeout 3600 at now 10000: rows with lastopertime below 6400 become
            // 8002.
            conn.prepareStatement("UPDATE " + tableName
                    + " SET objstatus=? WHERE objstatus=0 AND lastopertime<?");
            conn.setLong(1, UserInfo.USERFLAG_SESSION_TIMEOUT);
            conn.setLong(2, nowtm - timeout);
            conn.executeUpdate();
            conn.close();
            // 找出要删除用户个性化信息的session记录。
            // 直接判断上一次活动时间是否超过两倍session超时时间
            ArrayList keepsession = new ArrayList();
            String sessionid;
            // Ids of rows idle longer than twice the timeout (below 2800 in the example) are
            // collected first, because after the DELETE below they can no longer be read, yet
            // their memory entries still have to be removed.
            conn.prepareStatement("SELECT sessionid FROM " + tableName + " WHERE lastopertime<?");
            conn.setLong(1, nowtm - timeout * 2);
            conn.executeQuery();
            while(conn.next()) {
                sessionid = conn.getString("sessionid");
                keepsession.add(sessionid);
            }
            conn.close();
            // 删掉table中对应的记录
            conn.prepareStatement("DELETE FROM " + tableName + " WHERE lastopertime<?");
            conn.setLong(1, nowtm - timeout * 2);
            conn.executeUpdate();
            // 在内存中删除个性化信息记录的session id
            int size = keepsession.size();
            for (int i = 0; i < size; ++i) {
                sessionid = (String)keepsession.get(i);
                deleteSessionId(sessionid);
            }
            if (size > 0)
                Logger.LogDebug("SessionTable: delete " + keepsession.size() + " discarded session");
        }
        catch (Exception e) {
            Logger.LogError(e);
        }
        finally {
            if (conn != null)
                conn.close();
        }
    }
}
