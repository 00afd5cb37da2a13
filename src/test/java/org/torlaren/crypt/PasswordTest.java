/*
 * Checks the MD5 and SHA password encodings in Password, the shape of keys from SessionKey, and
 * how Roam reads the issuing server from a ticket.
 */
package org.torlaren.crypt;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

import calnono.Roam;
import calnono.SessionKey;

public class PasswordTest
{
    @Test
    public void md5FormsConvertBothWays()
    {
        String hex = Password.encryptMD5Hex("secret");
        assertEquals("5ebe2294ecd0e0f08eab7690d2a6ee69", hex);
        String b64 = Password.encryptMD5("secret");
        assertEquals("{md5}Xr4ilOzQ4PCOq3aQ0qbuaQ==", b64);
        // The hex form and the {md5} Base64 form hold the same digest, and convertHexToMD5 accepts
        // upper-case hex.
        assertEquals(hex, Password.convertMD5ToHex(b64));
        assertEquals(b64, Password.convertHexToMD5(hex.toUpperCase()));
        assertEquals("{sha}5en6G6MezRroT3XKqkdPOmY/BfQ=", Password.encryptSHA("secret"));
    }

    @Test
    public void badHexGivesNull()
    {
        // Each gives null: odd length, a non-hex pair, and hex that is valid but only two bytes
        // long instead of a 16-byte digest.
        assertNull(Password.convertHexToMD5("abc"));
        assertNull(Password.convertHexToMD5("zz" + Password.encryptMD5Hex("x").substring(2)));
        assertNull(Password.convertHexToMD5("abcd"));
    }

    @Test
    public void sessionKeyIsTwentyHexChars()
    {
        String key = SessionKey.getNewSessionKey();
        assertTrue(key, key.matches("[0-9a-f]{20}"));
        assertNotEquals(key, SessionKey.getNewSessionKey());
    }

    /** A ticket built as the server builds it names the server's address, port and id. */
    @Test
    public void roamServerDecodedFromTicket()
    {
        byte[] b = { 127, 0, 0, 1, (byte) 0x9c, 0x41, 'x', (byte) 0xE9, 'l' };
        byte[] md5 = Digest.MD5(b, 9);
        System.arraycopy(md5, 6, b, 6, 3);
        String ticket = Base64.encodeStandard(b).replace('+', '@') + "0a" + "rest";
        Vector<?> server = Roam.getRoamServer(ticket);
        assertEquals("127.0.0.1", server.get(0));
        assertEquals(40001, server.get(1));
        assertEquals(10, server.get(2));

        // Changing one of the three digest bytes makes the ticket unreadable, so getRoamServer
        // returns null.
        b[8]++;
        assertNull(Roam.getRoamServer(Base64.encodeStandard(b).replace('+', '@') + "0a"));
    }
}
