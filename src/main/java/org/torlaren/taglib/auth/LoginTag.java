/*
 * Logs a user in from two request parameters whose names come from the tag attributes. It then
 * records the application name for later tags and, unless disabled, reloads the user's permission
 * cache. A failed login throws CICException code 8100, which becomes a JspException carrying its
 * message. The attributes are cleared after a success, so a reused handler starts empty.
 */
package org.torlaren.taglib.auth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.torlaren.auth.AuthUser;
import org.torlaren.auth.UserInfo;
import org.torlaren.authority.AuthorityFuncs;
import org.torlaren.sysconf.SysConfig;
import org.torlaren.system.CICException;
import org.torlaren.system.Logger;
import org.torlaren.util.Functions;

public class LoginTag extends TagSupport {
  private String appName;
  private String userFormName;
  private String passFormName;

  /**
   * <p>
   * Return appname.
   * </p>
   *
   * @return String
   */
  public String getAppName() {
    return appName;
  }

  /**
   * <p>
   * Set appname.
   * </p>
   *
   * @param s
   *            String
   */
  public void setAppName(String s) {
    appName = s;
  }

  /**
   * <p>
   * Return userid name.
   * </p>
   *
   * @return String
   */
  public String getUserFormName() {
    return userFormName;
  }

  /**
   * <p>
   * Set userid name.
   * </p>
   *
   * @param s
   *            String
   */
  public void setUserFormName(String s) {
    userFormName = s;
  }

  /**
   * <p>
   * Return pass form name.
   * </p>
   *
   * @return String
   */
  public String getPassFormName() {
    return passFormName;
  }

  /**
   * <p>
   * Set password form name.
   * </p>
   *
   * @param s
   *            String
   */
  public void setPassFormName(String s) {
    passFormName = s;
  }

  public int doEndTag() throws JspException {
    try {
      if (Functions.isNull(appName))
        appName = SysConfig.getSysconfString("Auth", "AppName", "APPNAME");
      HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
      HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
      if (!AuthUser.doLogin(request.getParameter(userFormName), request.getParameter(passFormName),
          appName, request, response))
        throw new CICException(appName, 8100, request);

      // Set only after a successful login; ChangePassTag and PermCheckTag read this attribute when
      // they build their errors.
      request.setAttribute(AuthTag.ATTR_APPNAME, appName);
      // Unlike in AuthTag, authority defaults to enabled here, and the cache reload is forced by
      // passing true.
      if (SysConfig.getSysconfBoolean("Auth", "EnableAuthority", true)) {
        UserInfo info = (UserInfo) request.getAttribute("userInfo");
        if (SysConfig.getSysconfBoolean("Auth", "EnableAuthorityCache", true))
          AuthorityFuncs.reloadUserPermCache(info, true);
      }
      // Cleared only on success; after a failure the fields keep their values.
      appName = null;
      passFormName = null;
      userFormName = null;
      return super.doEndTag();
    } catch (Exception e) {
      if (e instanceof JspException)
        throw (JspException) e;
      if (e instanceof CICException)
        throw new JspException(((CICException) e).getMessage(), e);
      Logger.LogError(e);
      throw new JspException(e);
    }
  }
}
