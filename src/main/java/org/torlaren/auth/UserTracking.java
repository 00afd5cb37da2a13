/*
 * A single hook that receives a request, a user and an environment name.
 */
package org.torlaren.auth;

import javax.servlet.http.HttpServletRequest;

public interface UserTracking
{
   public void doUserTracking(HttpServletRequest request, UserInfo userinfo, String envName);
}
