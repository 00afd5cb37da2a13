/*
 * Formats each message as a timestamp, the numeric level in brackets and the text, and prints it
 * to System.err. The named wrappers only add a label and choose the level: error 4, warning 3,
 * notice 2, debug 1. The static debugLevel is the only gate.
 */
package org.torlaren.system;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes timestamped lines to the container's log (System.err). Log(level, ...) always writes;
 * LogDebug writes only when setDebugLevel has set a level above 0 (setting System.LogLevel).
 */
public class Logger
{
    private static int debugLevel = 0;

    public static void setDebugLevel(int level)
    {
        debugLevel = level;
    }

    public static void Log(int level, String msg)
    {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe, and
        // these static methods may be called from many threads.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        System.err.println(time + " [" + level + "] " + msg);
    }

    public static void Log(int level, Throwable e)
    {
        Log(level, exceptionToString(e));
    }

    public static void LogError(String msg)
    {
        Log(4, "ERROR " + msg);
    }

    public static void LogError(Throwable e)
    {
        LogError(exceptionToString(e));
    }

    public static void LogWarning(String msg)
    {
        Log(3, "WARNING " + msg);
    }

    public static void LogNotice(String msg)
    {
        Log(2, "NOTICE " + msg);
    }

    public static void LogDebug(String msg)
    {
        if (debugLevel > 0)
            Log(1, "DEBUG " + msg);
    }

    public static void LogDebug(Throwable e)
    {
        // Tested before the stack trace is built, so no string is made while debug is off.
        if (debugLevel > 0)
            LogDebug(exceptionToString(e));
    }

    public static String exceptionToString(Throwable e)
    {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
