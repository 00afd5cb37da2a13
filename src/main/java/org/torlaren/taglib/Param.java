/*
 * Supplies one string value to the enclosing tag. The value comes from a request parameter read at
 * start, or from the tag body if there is one, and at end it is handed to the parent by calling
 * the parent's set<name>(String) method through reflection. A body replaces any request value.
 * Nothing is passed when name or value is null.
 */
package org.torlaren.taglib;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

import org.torlaren.system.Logger;

public class Param extends BodyTagSupport {
  /**
   * Appended after "set" to build the parent's setter name, so name "Title" calls
   * setTitle(String); its case must match the method's exactly.
   */
  private String name = null;
  private String requestName = null;
  private String value = null;

  /**
   * <p>
   * Return name.
   * </p>
   *
   * @return String
   */
  public String getName() {
    return name;
  }

  /**
   * <p>
   * Set name.
   * </p>
   *
   * @param name
   *            String
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * <p>
   * Return requestName.
   * </p>
   *
   * @return String
   */
  public String getRequestName() {
    return requestName;
  }

  /**
   * <p>
   * Set requestName.
   * </p>
   *
   * @param requestName
   *            String
   */
  public void setRequestName(String requestName) {
    this.requestName = requestName;
  }

  /**
   * <p>
   * Return value.
   * </p>
   *
   * @return String
   */
  public String getValue() {
    return value;
  }

  /**
   * <p>
   * Set value.
   * </p>
   *
   * @param value
   *            String
   */
  public void setValue(String value) {
    this.value = value;
  }

  public int doStartTag() throws JspException {
    try {
      if (requestName == null)
        return EVAL_BODY_TAG;
      HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
      // A missing parameter gives null, which later stops the hand-off to the parent; any
      // exception here is ignored and the tag goes on with the value it had.
      value = request.getParameter(requestName);
    } catch (Exception e) {

    }
    return EVAL_BODY_TAG;
  }

  public int doEndTag() throws JspException {
    try {
      // The body is read only at end, after it has been evaluated, so its text takes priority over
      // a request value.
      if (getBodyContent() != null)
        value = getBodyContent().getString();
      setParentAttribute();
    } catch (Exception e) {
      Logger.LogError(e);
    }
    return EVAL_PAGE;
  }

  /**
   * 将参数值传递给父Tag
   */
  private void setParentAttribute() {
    try {
      if (name == null || value == null)
        return;
      Tag parentTag = getParent();
      if (parentTag == null)
        return;
      Class[] paramClasses = new Class[1];
      paramClasses[0] = String.class;
      String methodName = "set" + name;
      Class classObj = parentTag.getClass();
      // getMethod finds only public methods, including inherited ones; a parent without a matching
      // setter throws here, and the error is logged, not rethrown.
      Method getMethod = classObj.getMethod(methodName, paramClasses);
      Object[] parameters = new Object[1];
      parameters[0] = value;
      getMethod.invoke(parentTag, parameters);
    } catch (Exception e) {
      Logger.LogError(e);
    }
  }
}
