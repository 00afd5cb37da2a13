/*
 * Holds a fixed build identification string and either prints it to standard output or returns it
 * to the caller.
 */
package org.torlaren;

/**
 *
 * TORLAREN Java基础类版本信息类，等于THCIC Build号
 */
public class BaseClassVersion
{
    static final String version="TORLAREN Base Class for Java, version 2.0.6.4, build 1311 on 2012-06-22 15:09:24";
    public static void print()
    {
        System.out.println(version);
    }
    public static String getVersion()
    {
        return version;
    }
}
