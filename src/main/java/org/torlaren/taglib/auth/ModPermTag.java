/*
 * Sets up the sub-permission table that nested HasModPermTag children query. At start it takes the
 * user's SUBPERM hashtable. When a module is named, it uses that table only if the user has
 * permission for the module, and an empty one otherwise. ifHasSubPerm then answers from this
 * table, and a child may raise skip so that every later query answers false.
 */
package org.torlaren.taglib.auth;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.torlaren.auth.AuthUser;
import org.torlaren.auth.UserInfo;
import org.torlaren.authority.AuthorityFuncs;
import org.torlaren.system.Logger;
import org.torlaren.util.Functions;

public class ModPermTag extends BodyTagSupport {
  private String module = null;
  private String subModule = null;
  /**
   * Keys are Integer ids; a lookup counts as granted when the id maps to any non-null value.
   */
  private Hashtable subPermCache = null;
  private boolean skip = false;

  /**
   * <p>
   * Return skip.
   * </p>
   * 
   * @return boolean
   */
  public boolean getSkip() {
    return skip;
  }

  /**
   * <p>
   * Set skip.
   * </p>
   * 
   * @param b
   *          boolean
   */
  public void setSkip(boolean b) {
    skip = b;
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

  /**
   * check weather has sub perm id in the cache
   * 
   * @param subPermId
   *          int
   * @return boolean true or false
   */
  public boolean ifHasSubPerm(int subPermId) {
    try {
      if (skip)
        return false;
      Integer subObj = new Integer(subPermId);
      Integer obtainObj = (Integer) subPermCache.get(subObj);
      if (obtainObj == null)
        return false;
      return true;
    } catch (Exception e) {
      Logger.LogError(e);
      return false;
    }
  }

  public int doStartTag() throws JspException {
    HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
    UserInfo userInfo = (UserInfo) request.getAttribute("userInfo");
    if (Functions.isNull(module)) {
  		subPermCache = (Hashtable) AuthUser.getAttribute(userInfo, "SUBPERM");
    }
    else {
      // The SUBPERM attribute is read before the module check and put back after it, so the user's
      // stored value stays as it was whatever the check leaves there.
      Hashtable oldCache = (Hashtable) AuthUser.getAttribute(userInfo, "SUBPERM");
      String moduleId = AuthorityFuncs.getModuleId(userInfo, module, subModule);
      if (AuthorityFuncs.ifUserHasPermForModule(userInfo, moduleId, true))
        subPermCache = (Hashtable) AuthUser.getAttribute(userInfo, "SUBPERM");
      else
        subPermCache = new Hashtable();
      AuthUser.putAttribute(userInfo, "SUBPERM", oldCache);
    }
    // skip, module and subModule are reset so a reused handler does not carry them into its next
    // use; module must be set again on each use.
    skip = false;
    module = null;
    subModule = null;
    return EVAL_BODY_INCLUDE;
  }
}
