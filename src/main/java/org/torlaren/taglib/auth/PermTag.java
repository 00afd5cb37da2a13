/*
 * Prints its buffered body to the enclosing writer only when the user has permission for the given
 * module and submodule; otherwise the body is dropped. The body is evaluated once, since
 * doAfterBody always returns SKIP_BODY.
 */
package org.torlaren.taglib.auth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.torlaren.auth.UserInfo;
import org.torlaren.authority.AuthorityFuncs;
import org.torlaren.system.Logger;

public class PermTag extends BodyTagSupport {
  private String module = null;
  private String subModule = null;
  private JspWriter saveOut = null;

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

  public int doStartTag() throws JspException {
    // Captured before the body buffer is pushed, so printing goes to the surrounding page rather
    // than into the body.
    saveOut = pageContext.getOut();
    return EVAL_BODY_TAG;
  }

  public int doAfterBody() throws JspException {
    try {
      HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
      UserInfo userInfo = (UserInfo) request.getAttribute("userInfo");
      // With no user in the request, the body is discarded.
      if (userInfo == null)
        return SKIP_BODY;
      String moduleId = AuthorityFuncs.getModuleId(userInfo, module, subModule);
      BodyContent body = getBodyContent();
      if (AuthorityFuncs.ifUserHasPermForModule(userInfo, moduleId, true))
        saveOut.print(body.getString());
    }
    catch (Exception e) {
      Logger.LogError(e);
    }
    return SKIP_BODY;
  }
}
