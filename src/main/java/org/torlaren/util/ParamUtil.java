package org.torlaren.util;

import javax.servlet.http.HttpServletRequest;

public class ParamUtil
{
    /** Returns "" when the parameter is absent. */
    public static String getParameter(HttpServletRequest request, String name)
    {
        return getStringParameter(request, name, "");
    }

    public static String getStringParameter(HttpServletRequest request, String name, String defaultValue)
    {
        String value = request.getParameter(name);
        return (value == null) ? defaultValue : value;
    }

    /** Returns the default when the parameter is absent or not a number. */
    public static int getIntParameter(HttpServletRequest request, String name, int defaultValue)
    {
        try {
            return Integer.parseInt(request.getParameter(name).trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
