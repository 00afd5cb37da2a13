/*
 * Implements UserTracking with an empty method, so each call does nothing.
 */
package org.torlaren.auth;

import javax.servlet.http.HttpServletRequest;

public class UserTrackingNone implements UserTracking
{
    public void doUserTracking(HttpServletRequest request, UserInfo userinfo, String envName)
    {
    }
}
