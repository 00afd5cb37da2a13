/*
 * Hashes strings with MD5 or SHA and returns the bytes as Base64 behind a "{md5}" or "{sha}" tag.
 * It also converts MD5 values between that tagged form and hex.
 */
package org.torlaren.crypt;

public class Password
{
    public static String encryptMD5(String str)
    {
        // getBytes uses the platform default charset, so non-ASCII input can hash differently
        // across platforms.
        String encodedStr = Base64.encodeStandard(Digest.MD5(str.getBytes()));
        StringBuffer tempStrBuffer = new StringBuffer(32);
        tempStrBuffer.append("{md5}").append(encodedStr);
        return tempStrBuffer.toString();
    }

    public static String encryptSHA(String str)
    {
        String encodedStr = Base64.encodeStandard(Digest.SHA(str.getBytes()));
        StringBuffer tempStrBuffer = new StringBuffer(32);
        tempStrBuffer.append("{sha}").append(encodedStr);
        return tempStrBuffer.toString();
    }

    public static String encryptMD5Hex(String str)
    {
        return Digest.MD5(str);
    }
    
    public static String convertMD5ToHex(String str)
    {
        if (str == null)
            return null;
        
        // Strings with neither tag are returned unchanged; substring(5) skips the five-character
        // tag before decoding.
        if ((!str.startsWith("{md5}")) && (!str.startsWith("{MD5}")))
            return str;

        byte[] bs = Base64.decode(str.substring(5).replace('/', '.'));
        return (Digest.Byte2Hex(bs));
    }

    public static String convertHexToMD5(String str)
    {
        byte[] bs = Digest.Hex2Byte(str);
        // MD5 digests are 16 bytes, so input decoding to any other length, or failing to decode,
        // returns null.
        if ((bs == null) || (bs.length != 16))
            return null;
        
        String encodedStr = Base64.encodeStandard(bs);
        StringBuffer tempStrBuffer = new StringBuffer(32);
        tempStrBuffer.append("{md5}").append(encodedStr);
        return tempStrBuffer.toString();
    }
}
