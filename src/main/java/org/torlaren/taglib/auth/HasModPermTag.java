/*
 * Shows its body only when the enclosing tag grants a sub-permission id. It calls the parent's
 * public ifHasSubPerm(int) through reflection and, on true, passes its own skip flag to the
 * parent's setSkip(boolean). ModPermTag has both methods, so inside it, a child with skip set to
 * true that passes its check makes every later sibling check answer false.
 */
package org.torlaren.taglib.auth;

import java.lang.reflect.Method;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

import org.torlaren.system.Logger;

public class HasModPermTag extends BodyTagSupport {
  private int subPermId = 0;
  private boolean skip = false;

  /**
   * <p>
   * Return subPermId.
   * </p>
   *
   * @return int
   */
  public int getSubPermId() {
    return subPermId;
  }

  /**
   * <p>
   * Set subPermId.
   * </p>
   *
   * @param id
   *            int
   */
  public void setSubPermId(int id) {
    subPermId = id;
  }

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
   *            boolean
   */
  public void setSkip(boolean b) {
    skip = b;
  }

  public int doStartTag() throws JspException {
    try {
      Tag parentTag = getParent();
      // With no parent, no matching method, or any error, the body is hidden.
      if (parentTag == null)
        return SKIP_BODY;
      Class[] paramClasses = new Class[1];
      paramClasses[0] = int.class;
      String methodName = "ifHasSubPerm";
      Class classObj = parentTag.getClass();
      Method getMethod = classObj.getMethod(methodName, paramClasses);
      Object[] parameters = new Object[1];
      parameters[0] = new Integer(subPermId);
      Object retObj = getMethod.invoke(parentTag, parameters);
      // The result is cast to Boolean, so the parent's method must return boolean.
      if (((Boolean) retObj).booleanValue() == false)
        return SKIP_BODY;
      setParentSkip();
    } catch (Exception e) {
      Logger.LogError(e);
      return SKIP_BODY;
    }
    return EVAL_BODY_INCLUDE;
  }

  /**
   * Pass this tag's skip value to the parent tag.
   */
  private void setParentSkip() {
    try {
      Tag parentTag = getParent();
      if (parentTag == null)
        return;
      Class[] paramClasses = new Class[1];
      paramClasses[0] = boolean.class;
      String methodName = "setSkip";
      Class classObj = parentTag.getClass();
      Method getMethod = classObj.getMethod(methodName, paramClasses);
      Object[] parameters = new Object[1];
      // skip defaults to false, so a passing child without the attribute clears the parent's flag
      // again.
      parameters[0] = new Boolean(skip);
      getMethod.invoke(parentTag, parameters);
    } catch (Exception e) {
      Logger.LogError(e);
    }
  }
}
