package org.torlaren.auth;

/**
 *
 * 认证接口化类，以适应各种不同的认证方式
 * 此类定义从属于认证功能的类，处理相关认证，可以是从本地、远程等其它任何形式认证
 */
public interface AuthFuncs
{
    /**
     * 认证用户
     * @param appName 应用系统名称
     * @param loginIP 登录源IP
     * @param user 认证用户名
     * @param pass 用户密码
     * @return 用户详细信息，UserInfoDB结构，null为认证失败
     */
    public UserInfo authenticateUser(String appName,String loginIP,String user,String pass);
    
    /**
     * 获取通行证
     * @param user 用户详细信息，UserInfoDB结构
     * @return 通行证，null为无通行证
     */
    public String getTicket(UserInfo user);

}
