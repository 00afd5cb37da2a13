/*
 * Contract for a per-request authorization check that returns one of three int codes: OK (0), FAIL
 * (1) or SKIP (2).
 */
package org.torlaren.authority;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.torlaren.auth.UserInfo;

public interface Authority
{
    public static final int AUTH_OK = 0;
    public static final int AUTH_FAIL = 1;
    public static final int AUTH_SKIP = 2;

    public int authorityCheck(UserInfo userinfo, HttpServletRequest request, HttpServletResponse response);
}
