/*
 * Builds a module id from the request's "module" and "subModule" attributes and the user's app
 * name. It grants access when AuthorityFuncs finds any held permission for that id, and passing
 * true also stores the level map under SUBPERM.
 */
package org.torlaren.authority;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.torlaren.auth.UserInfo;
import org.torlaren.system.Logger;

public class AuthorityDB implements Authority
{
    public int authorityCheck(UserInfo userinfo, HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            if (AuthorityFuncs.ifUserHasPermForModule(userinfo, AuthorityFuncs.getModuleId(userinfo,
                                                                                            (String) request.
                getAttribute("module"),
                                                                                            (String) request.
                getAttribute("subModule")), true))
                return AUTH_OK;
            else
                return AUTH_FAIL;
        }
        catch (Exception e)
        {
            // Any exception, such as a non-String attribute failing its cast, is logged and counts
            // as a denial, so only AUTH_OK or AUTH_FAIL come back.
            Logger.LogError(e);
            return AUTH_FAIL;
        }
    }
}
