/*
 * Computes MD5 and SHA-1 digests through java.security.MessageDigest and converts between bytes
 * and lowercase hex. The string forms hash the text's bytes in the platform default charset, so
 * non-ASCII input hashes differently under other charsets. MD5n and SHAn keep only the first n hex
 * characters and throw when n exceeds 32 or 40.
 */
package org.torlaren.crypt;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 and SHA-1 digests, raw or as lowercase hex, and hex conversion.
 */
public class Digest
{
    /**
     * Hashes only the first len bytes of data. Every Java platform must provide MD5 and SHA-1, so
     * the wrapped exception means the runtime itself is broken.
     */
    private static byte[] digest(String algorithm, byte[] data, int len)
    {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            md.update(data, 0, len);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] MD5(byte[] data, int len)
    {
        return digest("MD5", data, len);
    }

    public static byte[] MD5(byte[] data)
    {
        return MD5(data, data.length);
    }

    public static String MD5(String str)
    {
        return Byte2Hex(MD5(str.getBytes()));
    }

    public static String MD5n(String str, int n)
    {
        return MD5(str).substring(0, n);
    }

    public static byte[] SHA(byte[] data)
    {
        return digest("SHA-1", data, data.length);
    }

    public static String SHAn(String str, int n)
    {
        return Byte2Hex(SHA(str.getBytes())).substring(0, n);
    }

    public static String Byte2Hex(byte[] bs)
    {
        StringBuffer sb = new StringBuffer(bs.length * 2);
        // Each byte gives its high nibble, then its low one. The & 0xf drops sign extension, so
        // byte 0xA5 (-91) shifts to -6, masks to 10 and yields "a5".
        for (int i = 0; i < bs.length; i++)
            sb.append(Character.forDigit((bs[i] >> 4) & 0xf, 16)).append(Character.forDigit(bs[i] & 0xf, 16));
        return sb.toString();
    }

    public static byte[] Hex2Byte(String str)
    {
        // Returns null instead of throwing on null, odd length or any non-hex character. Both
        // cases are accepted, so "A5" and "a5" both give 0xA5.
        if (str == null || str.length() % 2 != 0)
            return null;
        byte[] bs = new byte[str.length() / 2];
        for (int i = 0; i < bs.length; i++) {
            int hi = Character.digit(str.charAt(2 * i), 16);
            int lo = Character.digit(str.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0)
                return null;
            bs[i] = (byte) (hi * 16 + lo);
        }
        return bs;
    }
}
