package org.torlaren.taglib.auth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.torlaren.auth.AuthUser;
import org.torlaren.auth.UserInfo;
import org.torlaren.sysconf.SysConfig;
import org.torlaren.system.CICException;
import org.torlaren.system.Logger;
import org.torlaren.util.Functions;

/**
 * Logs out the user found in the request's userInfo attribute, by that user's session id.
 */
public class LogoutTag extends TagSupport {
  private String appName;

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

  public int doEndTag() throws JspException {
    try {
      if (Functions.isNull(appName))
        appName = SysConfig.getSysconfString("Auth", "AppName", "APPNAME");
      HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
      HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
      Object userObj = request.getAttribute("userInfo");
      // With no userInfo on the request there is nothing to log out, so error 8101 is raised.
      if (userObj == null)
        throw new CICException(appName, 8101, request);
      // A failed logout raises 8100, the same code LoginTag uses for a rejected login.
      if (!AuthUser.doLogout(((UserInfo) userObj).getSessionId(), request, response))
        throw new CICException(appName, 8100, request);

      return super.doEndTag();
    } catch (Exception e) {
      // A CICException becomes a JspException with its message. Any other error is logged and
      // fails the page too, as in LoginTag.
      if (e instanceof JspException)
        throw (JspException) e;
      else if (e instanceof CICException)
        throw new JspException(((CICException) e).getMessage(), e);
      Logger.LogError(e);
      throw new JspException(e);
    }
  }
}
