/*
 * Writes one property of the request's userInfo object into the page, HTML-escaped. A few fixed
 * names are read directly. Others need type set to string, long or int, and are read through a
 * public get<name>() method found by reflection. Any failure, or a missing user, prints an empty
 * string.
 */
package org.torlaren.taglib.auth;

import java.lang.reflect.Method;
import java.sql.Timestamp;

import javax.servlet.jsp.tagext.TagSupport;

import org.torlaren.auth.UserInfo;
import org.torlaren.system.Logger;

public class UserTag extends TagSupport {
  private String name;
  private String type;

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
   * set name.
   * </p>
   *
   * @param s
   *            String
   */
  public void setName(String s) {
    name = s;
  }

  public String getType() {
    return type;
  }

  public void setType(String s) {
    type = s;
  }

  /**
   * Get the property value of UserInfo Object
   *
   * @param propertyName
   *            String e.g., userId
   * @return String
   */
  public String getNameValue(String propertyName) {
    try {
      String ret = "";
      UserInfo userInfo = (UserInfo) pageContext.getRequest().getAttribute("userInfo");
      if (userInfo == null) {
        return ret;
      }
      Object obj = null;
      // Fixed names match case-insensitively and are checked before type, so name="userId" ignores
      // whatever type is set.
      if (propertyName.equalsIgnoreCase("userId")) {
        ret = userInfo.getUserId();
      }
      else if (propertyName.equalsIgnoreCase("userName")) {
        ret = userInfo.getUserName();
      }
      else if (propertyName.equalsIgnoreCase("ipaddr")) {
        ret = userInfo.getLoginIP();
      }
      else if (propertyName.equalsIgnoreCase("appName")) {
        ret = userInfo.getAppName();
      }
      else if (propertyName.equalsIgnoreCase("deptId")) {
        // deptId and realName work only when the runtime class has public no-argument getDeptId or
        // getRealName methods; a missing method is logged and gives an empty string.
        Method method1 = userInfo.getClass().getMethod("getDeptId", null);
        obj = method1.invoke(userInfo, null);
        ret = (String) obj;
      }
      else if (propertyName.equalsIgnoreCase("realName")) {
        Method method1 = userInfo.getClass().getMethod("getRealName", null);
        obj = method1.invoke(userInfo, null);
        ret = (String) obj;
      }
      else if (propertyName.equalsIgnoreCase("loginTime")) {
        // loginTime is stored in seconds since the epoch. The fractional seconds that
        // Timestamp.toString appends after the '.' are cut off.
        Timestamp ts = new Timestamp(userInfo.getLoginTime() * 1000);
        // Timestamp.toString formats in the JVM's default time zone, so the same loginTime can
        // print differently on servers set to different zones.
        ret = ts.toString();
        int idx = ret.indexOf('.');
        if (idx > 0)
          ret = ret.substring(0, idx);
      }
      else if ("string".equalsIgnoreCase(type)) {
        // The property name is appended as given, so name="Age" calls getAge. The getter must
        // return a String, Long or Integer that matches type, or the cast fails and an empty
        // string is printed.
        Method method1 = userInfo.getClass().getMethod("get" + propertyName, null);
        obj = method1.invoke(userInfo, null);
        ret = (String) obj;
      }
      else if ("long".equalsIgnoreCase(type)) {
        Method method1 = userInfo.getClass().getMethod("get" + propertyName, null);
        obj = method1.invoke(userInfo, null);
        // A primitive long from the getter arrives boxed as Long; appending "" turns it into
        // decimal text, so 42 prints as "42".
        ret = ((Long) obj).longValue() + "";
      }
      else if ("int".equalsIgnoreCase(type)) {
        Method method1 = userInfo.getClass().getMethod("get" + propertyName, null);
        obj = method1.invoke(userInfo, null);
        ret = ((Integer) obj).intValue() + "";
      }
      else {
        ret = "";
      }

      return ret;
    }catch (Exception e) {
      Logger.LogError(e);
      return "";
    }
  }

  public int doStartTag() {
    try {
      String value = getNameValue(name);
      // A getter may return null, which prints nothing; any other text is escaped so that values
      // from userInfo cannot add markup to the page.
      pageContext.getOut().print(value == null ? "" : escapeHtml(value));
    }catch (Exception e2) {
    	Logger.LogError(e2);
    }
    // The body, if any, is still evaluated after the value is written.
    return EVAL_BODY_INCLUDE;
  }

  /**
   * Replaces &, <, >, " and ' with entities: a<b becomes a&lt;b. A null input is returned as null.
   */
  private static String escapeHtml(String s) {
    if (s == null)
      return null;
    // The buffer starts at the input length and grows as entities make the output longer.
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
