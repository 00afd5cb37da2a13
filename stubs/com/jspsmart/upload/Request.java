/* Stand-in for the com.jspsmart.upload library (not served by any registry): the form fields of a multipart request. */
package com.jspsmart.upload;

import java.util.HashMap;
import java.util.Map;

public class Request
{
    private Map<String, String> parameters = new HashMap<String, String>();

    void putParameter(String name, String value)
    {
        if (!parameters.containsKey(name))
            parameters.put(name, value);
    }

    public String getParameter(String name)
    {
        return parameters.get(name);
    }
}
