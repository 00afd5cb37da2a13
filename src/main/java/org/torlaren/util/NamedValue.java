/*
 * Immutable pair of a name and a value string, both fixed by the constructor; either may be null.
 */
package org.torlaren.util;

public class NamedValue
{
    private String name;
    private String value;

    public NamedValue(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }
}
