package calnono;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

import org.torlaren.crypt.Base64;
import org.torlaren.crypt.Digest;
import org.torlaren.net.Bytes2Types;
import org.torlaren.net.BytesBuf;
import org.torlaren.net.UDPClientSocket;
import org.torlaren.system.Logger;

/**
 * Load login log for specified user
 */
public class LoginLog {
	// random generator
	private static Random rand = new SecureRandom();
	/**
	 * get one random value
	 * 
	 * @return long int
	 */
	private static long getRandVal() {
		try {
			long ret = rand.nextLong() % 4294967296L; // 2^32 range: 0-2^32
			if (ret < 0)
				ret = -ret;
			return ret;
		} catch (Exception ex) {
			return 0;
		}
	}

	public static Hashtable<String, ?> calnonoLoadLoginLog(String serverIp,
			int serverPort, String appKey, String sessionKey, int sessionLevel) {
		if (sessionKey == null)
			return null;

		UDPClientSocket sock = new UDPClientSocket(serverIp, serverPort);
		try {
			Hashtable<String, Object> ret = new Hashtable<String, Object>();

			// check app key format
			int pos;

			String hostAppId = null, hostAppMm = null, newAppKey = null;
			pos = appKey.indexOf(':');
			// has NO ':', invalid appKey format
			if (pos < 0) {
				Logger.LogDebug("LoadLoginLog: bad app key: " + appKey);
				ret.put("code", new Integer(256));
				return ret;
			}
			pos++;
			hostAppId = appKey.substring(0, pos - 1);
			hostAppMm = appKey.substring(pos);

			// prepare MAC
			long identifier = getRandVal();

			String randStr = Digest.MD5(Long
					.toString(rand.nextLong()));

			// generate newAppKey
			newAppKey = String.valueOf(hostAppId)
					+ ":"
					+ Digest.MD5(String.valueOf(randStr) + sessionKey
							+ hostAppMm);

			// prepare request: send a login log request packet
			int serverId = Auth.getServerIdBySession(sessionKey);
			BytesBuf req = new BytesBuf(512);
			req.putShort(0); // tmp pkt len
			req.putByte(11); // pkt type
			req.putByte(serverId); // server id
			req.putLong(identifier); // MAC identifier

			req.putByte(14); // host app key
			req.putByte(newAppKey.length() + 2);
			req.putString(newAppKey);

			req.putByte(8); // rand
			req.putByte(randStr.length() + 2);
			req.putString(randStr);

			req.putByte(15); // session key
			req.putByte(sessionKey.length() + 2);
			req.putString(sessionKey);

			req.setShort(0, req.getSize()); // set pkt len

			// send out the packet
			if (!sock.sendPacket(req.getData(), req.getSize())) {
				Logger.LogDebug("LoadLoginLog: socket send failed");
				ret.put("code", new Integer(772));
				return ret;
			}

			// receive a packet;
			byte[] res = null;
			String tmpstr = null;

			Bytes2Types dataBuf;
			int code;
			while (true) {
				// set timeout
				sock.setTimeout(5000);

				res = sock.recvPacket();
				if (res == null) {
					Logger.LogDebug("LoadLoginLog: receive timeout");
					ret.put("code", new Integer(772));
					return ret;
				} else {
					// parse the packet, fetch common header fields
					dataBuf = new Bytes2Types(res, res.length);
					int pktlen = dataBuf.getShort();
					int pkttype = dataBuf.getByte();
					if (pkttype != 0xB || res.length != pktlen) {
						Logger.LogDebug("LoadLoginLog: packet length mismatch: "
								+ res.length + " <> " + pktlen);
						continue;
					}
					code = dataBuf.getByte();
					long retIdentifier = dataBuf.getLong();
					if (identifier == retIdentifier) {
						// got the login log reply
						break;
					} else {
						Logger.LogDebug("LoadLoginLog: packet identifier mismatch: "
								+ identifier + " <> " + retIdentifier);
					}
				}
			}

			if (code == 0) {
				ret.put("code", new Integer(0));

				StringBuffer loginLog = new StringBuffer(100);
				// parse the return packet
				while (true) {
					int valType = dataBuf.getByte();
					int valLen = dataBuf.getByte();
					if (valType < 0 || valLen < 0)
						break;

					switch (valType) {
					case 1: // zjh
						tmpstr = dataBuf.getString(valLen - 2);
						ret.put("zjh", tmpstr);
						break;
                    // login log
					case 24: // loginlog
						tmpstr = dataBuf.getString(valLen - 2);
						loginLog.append(tmpstr);
						break;
					default:
						dataBuf.getBytes(valLen - 2);
					}
				} // end while

				if (loginLog.length() > 0) {
					ret.put("loginlog", loginLog.toString());
				}
			} // end code == 0
			else {
				Logger.LogDebug("LoadLoginLog: server return: " + code);
				code += 255;
				ret.put("code", new Integer(code));
			}

			return ret;
		} catch (Exception ex) {
			Logger.LogError(ex);
		} finally {
			if (sock != null)
				sock.close();
		}
		// return null indicates the request failed with an exception
		return null;
	}

	/**
	 * Parse the LoginLog packet
	 * 
	 * @param result
	 * @return List of LoginRecord objects
	 */
	public static List<LoginRecord> parseLoginLog(Hashtable<String, ?> result) {
		if (result == null)
			return null;
		String zjh = (String) result.get("zjh");
		String logStr = (String) result.get("loginlog");
		if (zjh == null || logStr == null)
			return null;
		List<LoginRecord> logs = new ArrayList<LoginRecord>(10);
		String[] logStrList = logStr.split(";");
		for (int i = 0; i < logStrList.length; i++) {
			String[] logItems = logStrList[i].split(",");
			LoginRecord log = new LoginRecord();
			String name = logItems[2];
			try{
				name = new String(Base64.decode(name));
			}catch(Exception ex){
				// keep the raw name if it is not Base64
			}
			log.setZjh(zjh);
			log.setIpaddr(logItems[0]);
			log.setLoginTime(Long.parseLong(logItems[1]) * 1000);
			log.setAppName(name);
			log.setFailed(!"0".equals(logItems[3]));
			logs.add(log);
		}
		return logs;
	}
}
