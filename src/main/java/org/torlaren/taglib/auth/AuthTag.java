/*
 * Guards a page. At the end of the tag it fills in defaults for the application, module and
 * authority class, and publishes them as request attributes for later tags. It then runs the login
 * check and, when configured, a pluggable authority check and a menu reload. Settings come from
 * the Auth section of the system configuration, and tags nested later, such as PermCheckTag, read
 * the appName attribute set here. With throwException false, any failure is swallowed: userInfo is
 * removed from the request and the page still renders.
 */
package org.torlaren.taglib.auth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.torlaren.auth.AuthUser;
import org.torlaren.auth.UserInfo;
import org.torlaren.authority.Authority;
import org.torlaren.authority.AuthorityFuncs;
import org.torlaren.menu.Menu;
import org.torlaren.sysconf.SysConfig;
import org.torlaren.system.CICException;
import org.torlaren.system.Logger;
import org.torlaren.util.Functions;

public class AuthTag extends BodyTagSupport {
  public static final String ATTR_APPNAME = "appName";
  public static final String ATTR_MODULE = "module";
  public static final String ATTR_SUBMODULE = "subModule";
  public static final String ATTR_AUTHORCLASS = "authorityClass";
  private String appName = null;
  private String module = null;
  private String subModule = null;
  private String authorityClass = null;
  /**
   * Decides between failing the page and carrying on without a user when any step of doEndTag
   * throws.
   */
  private boolean throwException = true;

  /**
   * <p>
   * Return appName.
   * </p>
   *
   * @return String
   */
  public String getAppName() {
    return appName;
  }

  /**
   * <p>
   * Set appName.
   * </p>
   *
   * @param s
   *            String
   */
  public void setAppName(String s) {
    appName = s;
  }

  public String getModule() {
    return module;
  }

  public void setModule(String s) {
    module = s;
  }

  public String getSubModule() {
    return subModule;
  }

  public void setSubModule(String s) {
    subModule = s;
  }

  public String getAuthorityClass() {
    return authorityClass;
  }

  public void setAuthorityClass(String s) {
    authorityClass = s;
  }

  public boolean isThrowException() {
    return throwException;
  }

  public void setThrowException(boolean b) {
    this.throwException = b;
  }

  public void resetValues(HttpServletRequest request) {
    // A missing module defaults to the request URI, for example /app/orders/list.jsp, so each page
    // acts as its own module.
    if (Functions.isNull(module))
      module = request.getRequestURI();
    // Only an empty string selects the configured default class; null leaves authorityClass null,
    // which skips the authority check further down.
    if ("".equals(authorityClass)) {
      authorityClass = SysConfig.getSysconfString("Auth", "DefaultAuthorityClassName",
          "org.torlaren.authority.AuthorityDB");
    }
  }

  public int doStartTag() throws JspException {
    return EVAL_BODY_INCLUDE;
  }

  public int doEndTag() throws JspException {
    try {
      if (Functions.isNull(appName))
        appName = SysConfig.getSysconfString("Auth", "AppName", "APPNAME");
      HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
      HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
      resetValues(request);
      request.setAttribute(ATTR_APPNAME, appName);
      request.setAttribute(ATTR_MODULE, module);
      request.setAttribute(ATTR_SUBMODULE, subModule);
      request.setAttribute(ATTR_AUTHORCLASS, authorityClass);

      // Called before the authority steps, which read the userInfo attribute from the request.
      AuthUser.securityCheck(request, response, appName);
      if (SysConfig.getSysconfBoolean("Auth", "EnableAuthority", false)) {
        UserInfo info = (UserInfo) request.getAttribute("userInfo");
        if (SysConfig.getSysconfBoolean("Auth", "EnableAuthorityCache", true))
          AuthorityFuncs.reloadUserPermCache(info, false);
        if (authorityClass != null) {
          // The class is loaded by name and created with its public no-argument constructor on
          // every request; it must implement Authority or the cast throws.
          Authority authorObj = (Authority) Class.forName(authorityClass).newInstance();
          int ret = authorObj.authorityCheck(info, request, response);
          switch (ret) {
            // authority check failed
            case 1:
              // A nonzero object status is put on the request as authStatus, together with
              // userInfo, before the 8200 error is thrown, so both are present when the exception
              // is handled.
              int status = info.getObjStatus();
              if (status != 0) {
                request.setAttribute("userInfo", info);
                request.setAttribute("authStatus", new Integer(status));
              }
              throw new CICException(appName, 8200, request);
            default:
          }
        }
      }
      if (SysConfig.getSysconfBoolean("Auth", "EnableLoadMenu", false)) {
        Menu.reloadUserMenu((UserInfo) request.getAttribute("userInfo"), false);
      }
      return super.doEndTag();
    } catch (Exception e) {
      // A JspException passes through unchanged, a CICException keeps its message, and anything
      // else is logged and replaced by a generic message.
      if (throwException) {
        if (e instanceof JspException)
          throw (JspException) e;
        if (e instanceof CICException)
          throw new JspException(((CICException) e).getMessage(), e);
        Logger.LogError(e);
        throw new JspException("未知错误，请与系统管理员联系", e);
      }
      else {
        // With userInfo removed, later tags on the page see no logged-in user; a failure while
        // removing it is ignored.
        try {
          ((HttpServletRequest) pageContext.getRequest()).removeAttribute("userInfo");
        } catch (Exception e2) { }
        return super.doEndTag();
      }
    }
  }
}
