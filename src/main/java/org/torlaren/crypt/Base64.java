package org.torlaren.crypt;

/**
 * Base64 with the standard alphabet. decode also takes '.' for '/', and padding is optional.
 */
public class Base64
{
    public static String encodeStandard(byte[] bs)
    {
        return java.util.Base64.getEncoder().encodeToString(bs);
    }

    /** Throws IllegalArgumentException on a character outside the alphabet. */
    public static byte[] decode(String str)
    {
        String s = str.replace('.', '/');
        while (s.endsWith("="))
            s = s.substring(0, s.length() - 1);
        return java.util.Base64.getDecoder().decode(s);
    }
}
