package calnono;

import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Random;

import org.torlaren.crypt.Digest;

/**
 * Session key class for generating simulated session-key as "PHP" does
 * 
 */
public class SessionKey {
	// inited flag
	private static boolean inited = false;

	// session key table
	private static Hashtable<String, String> skTbl = null;

	// random generator
	private static Random rand = null;

	private static void doInit() {
		try {
			if (inited)
				return;

			// create a new hashtable
			skTbl = new Hashtable<String, String>(500);
			skTbl.clear();

			rand = new SecureRandom();

			inited = true;
		} catch (Exception ex) {
		}
	}

	/**
	 * generate a new session key
	 * 
	 * @return String
	 */
	public static String getNewSessionKey() {
		try {
			doInit();
			String ret = Digest.MD5n(Long.toString(rand.nextLong()), 20);
			return ret;
		} catch (Exception ex) {
			return null;
		}
	}
}
