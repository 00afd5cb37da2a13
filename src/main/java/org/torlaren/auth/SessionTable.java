package org.torlaren.auth;

/**
 * 用户会话表接口
 */
public interface SessionTable
{
    /**
     * 建立新会话，返回新会话id。同时传入用户的其它信息，
     * 信息类在对应的实现UserInfo中
     * @param userinfo UserInfo
     * @return String 会话id
     */
    public String newSession(UserInfo userinfo);
    /**
     * 根据sessionid删除相应的session记录
     * @param sessionid String
     * @return boolean
     */
    public boolean deleteSession(String sessionid);
    /**
     * 根据sessionid得到相应的userinfo
     * @param sessionid String
     * @return UserInfo
     */
    public UserInfo getSession(String sessionid);
    /**
     * 更新上一次活动时间
     * @param userinfo UserInfo
     * @return boolean
     */
    public boolean refreshLastOperTime(UserInfo userinfo);
    /**
     * 更新object status
     * @param userinfo UserInfo
     * @param objstatus int
     * @return boolean
     */
    public boolean updateUserInfoObjStatus(UserInfo userinfo, int objstatus);
    /**
     * 得到session表共有多少个session
     * @return int
     */
    public int getSessionCount();
    /**
     * 生成下一个新的sessionid
     * @return String
     */
    public String getNewSessionId();

    /**
     * 个性化信息，设定某一值，按session存储，随实例消亡而消亡
     * @param userinfo UserInfo
     * @param key String
     * @param value Object
     * @return boolean
     */
    public boolean putAttribute(UserInfo userinfo, String key, Object value);
    /**
     * 个性化信息，按key取得设定的值
     * @param userinfo UserInfo
     * @param key String
     * @return Object
     */
    public Object getAttribute(UserInfo userinfo, String key);
    /**
     * 清除所有个性化信息
     * @param userinfo UserInfo
     * @return boolean
     */
    public boolean clearAttribute(UserInfo userinfo);
}
