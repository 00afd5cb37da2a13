/*
 * Shows its body only if the user holds at least one of the permission ids listed in perms, then
 * optionally runs an extra Authority class check. A refusal throws CICException 8200 with the
 * appName set by AuthTag. throwException decides whether that fails the page or only hides the
 * body.
 */
package org.torlaren.taglib.auth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.torlaren.auth.UserInfo;
import org.torlaren.authority.Authority;
import org.torlaren.authority.AuthorityFuncs;
import org.torlaren.system.CICException;
import org.torlaren.system.Logger;
import org.torlaren.util.Functions;

public class PermCheckTag extends BodyTagSupport {
  private String perms;
  private String className;
  private boolean throwException;

  public int doStartTag() throws JspException {
    HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
    HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
    UserInfo userInfo = (UserInfo) request.getAttribute("userInfo");
    try {
      int i;
      // Ids may be separated by commas, spaces or both, so "3, 7 12" gives 3, 7 and 12. Entries
      // that are not numbers are logged and dropped, and len ends as the count of parsed ids
      // packed at the front: "3,x,7" gives [3,7,0] with len 2.
      String permArray[] = perms.split("[, ]+");
      int len = permArray.length;
      int permIdArray[] = new int[len];
      for (i = 0, len = 0; i < permIdArray.length; i++){
        try {
      	  permIdArray[len] = Integer.parseInt(permArray[i]);
      	  len++;
        }
        catch (NumberFormatException e) {
        	Logger.LogError(e);
        }
      }
      // One match is enough; ids are tried in order, and the extra check runs once, for the first
      // match.
      for (i = 0; i < len; i++) {
        if (AuthorityFuncs.ifUserHasPerm(userInfo, permIdArray[i])) {
          doSpecifiedCheck(request, response, userInfo);
          return EVAL_BODY_INCLUDE;
        }
      }

      String appName = (String) request.getAttribute(AuthTag.ATTR_APPNAME);
      throw new CICException(appName, 8200, request);
    }
    catch (Exception e) {
      // CICException is the expected refusal, so only other errors are logged.
      if (!(e instanceof CICException))
        Logger.LogError(e);
      if (this.throwException) {
        if (e instanceof JspException)
          throw (JspException) e;
        if (e instanceof CICException)
          throw new JspException(((CICException)e).getMessage(), e);
        throw new JspException("未知错误，请与系统管理员联系", e);
      }
      else
        return SKIP_BODY;
    }
  }

  /**
   * An unset className skips the extra check; otherwise only a result of 0 passes, and any other
   * result raises 8200 with the request's appName.
   */
  private void doSpecifiedCheck(HttpServletRequest request, HttpServletResponse response, UserInfo userInfo) throws CICException {
    if (Functions.isNull(this.className))
      return;
    Authority authObj = null;
    try {
      authObj = (Authority) Class.forName(this.className).newInstance();
    }
    catch (Exception e) {
    	Logger.LogError(e);
    }
    // 0: authority check passed
    if (authObj.authorityCheck(userInfo, request, response) == 0)
      return;
    String appName = (String) request.getAttribute(AuthTag.ATTR_APPNAME);
    throw new CICException(appName, 8200, request);
  }

  public String getPerms() {
    return perms;
  }

  public void setPerms(String perms) {
    this.perms = perms;
  }

  public String getClassName() {
    return className;
  }

  public void setClassName(String className) {
    this.className = className;
  }

  public boolean isThrowException() {
    return throwException;
  }

  public void setThrowException(boolean throwException) {
    this.throwException = throwException;
  }
}
