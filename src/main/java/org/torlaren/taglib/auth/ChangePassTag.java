package org.torlaren.taglib.auth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.torlaren.auth.AuthUser;
import org.torlaren.system.CICException;
import org.torlaren.system.Logger;

/**
 * Changes a password using three request parameters. The attributes hold the parameter names, not
 * the values.
 */
public class ChangePassTag extends TagSupport {
  private String userFormName;
  private String oldPassFormName;
  private String newPassFormName;
  private boolean verify;

  /**
   * <p>
   * Return user form name.
   * </p>
   *
   * @return String
   */
  public String getUserFormName() {
    return userFormName;
  }

  /**
   * <p>
   * Set user form name.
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
   * Return old password form name.
   * </p>
   *
   * @return String
   */
  public String getOldPassFormName() {
    return oldPassFormName;
  }

  /**
   * <p>
   * Set old password form name.
   * </p>
   *
   * @param s
   *            String
   */
  public void setOldPassFormName(String s) {
    oldPassFormName = s;
  }

  /**
   * <p>
   * Return new password form name.
   * </p>
   *
   * @return String
   */
  public String getNewPassFormName() {
    return newPassFormName;
  }

  /**
   * <p>
   * Set new password form name.
   * </p>
   *
   * @param s
   *            String
   */
  public void setNewPassFormName(String s) {
    newPassFormName = s;
  }

  /**
   * <p>
   * Return verify.
   * </p>
   *
   * @return boolean
   */
  public boolean getVerify() {
    return verify;
  }

  /**
   * <p>
   * Set verify.
   * </p>
   *
   * @param b
   *            boolean
   */
  public void setVerify(boolean b) {
    verify = b;
  }

  public int doEndTag() throws JspException {
    try {
      HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
      // Set by AuthTag or LoginTag earlier in the same request. It is null if neither ran.
      String appName = (String) request.getAttribute(AuthTag.ATTR_APPNAME);
      String userId = request.getParameter(userFormName);
      String oldPass = request.getParameter(oldPassFormName);
      String newPass = request.getParameter(newPassFormName);
      int changeRet = AuthUser.changePassword(userId, oldPass, newPass, verify);
      int ret = EVAL_PAGE;
      // Result codes: 0 succeeds; 1 and 2 both raise 8300; 3 raises 8301; any other value raises
      // 8302.
      switch (changeRet) {
        case 0:
          ret = super.doEndTag();
          break;
        case 1:
        case 2:
          throw new CICException(appName, 8300, request);
        case 3:
          throw new CICException(appName, 8301, request);
        default:
          throw new CICException(appName, 8302, request);
      }
      return ret;
    } catch (Exception e) {
      // A CICException is rethrown as a JspException that keeps its message.
      if (e instanceof JspException)
        throw (JspException) e;
      if (e instanceof CICException)
        throw new JspException(((CICException) e).getMessage(), e);
      Logger.LogError(e);
      throw new JspException(e);
    }
  }
}
