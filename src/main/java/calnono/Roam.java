package calnono;

import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import org.torlaren.crypt.Base64;
import org.torlaren.crypt.Digest;
import org.torlaren.net.Bytes2Types;
import org.torlaren.net.BytesBuf;
import org.torlaren.net.UDPClientSocket;
import org.torlaren.sysconf.SysConfig;
import org.torlaren.system.Logger;

/**
 * Multi-roam function for TH-Ticket
 */

public class Roam {
	// inited flag
	private static boolean inited = false;

	// seed generator
	private static Random rand = null;

	// initialize the random generator
	public static boolean calnonoInit() {
		try {
			if (inited)
				return true;

			// create seed generator
			if (rand == null)
				rand = new SecureRandom();

			inited = true;
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * get one random value
	 * 
	 * @return long int
	 */
	private static long getRandVal() {
		try {
			long ret = 0;
			if (inited) {
				ret = rand.nextLong() % 4294967296L; // 2^32 range: 0-2^32
				if (ret < 0)
					ret = -ret;
			}
			return ret;
		} catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * convert signed byte to unsigned byte
	 * 
	 * @param b
	 * @return int
	 */
	public static int getUnsignedByte(byte b) {
		if (b < 0)
			return b + 256;
		else
			return b;
	}

	/**
	 * convert a 4-byte ip address to string
	 * 
	 * @param ip
	 *            Ip Address
	 * @return String
	 */
	public static String getIpstrByAddress(byte[] ip) {
		try {
			return String.valueOf(Integer.toString(getUnsignedByte(ip[0])))
					+ "." + Integer.toString(getUnsignedByte(ip[1])) + "."
					+ Integer.toString(getUnsignedByte(ip[2])) + "."
					+ Integer.toString(getUnsignedByte(ip[3]));
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * get roam server ip and port from ticketid
	 * 
	 * @param ticketId
	 * @return vector A vector contains ip string and port format: (String ip,
	 *         Integer port, Integer serverId)
	 */
	public static Vector<?> getRoamServer(String ticketId) {
		try {
			// test ticketId len
			if (ticketId.length() < 14)
				return null;

			// decode serverStr
			String tmpstr = ticketId.substring(0, 12).replace('@','+');
			byte[] serverStr = Base64.decode(tmpstr);

			// generate a temporary array
			byte[] tmp = serverStr.clone();
			int j = 6;
			tmp[j++] = (byte) 'x';
			tmp[j++] = (byte) -23;
			tmp[j++] = (byte) 'l';

			// get md5 value for tmp array
			byte[] md5 = Digest.MD5(tmp, tmp.length);

			// verify the checksum bytes after the first 6 bytes
			for (j = 6; j < tmp.length; j++) {
				if (serverStr[j] != md5[j]) {
					// checksum mismatch
					return null;
				}
			}

			// get ipaddr
			byte[] serverIp = new byte[4];
			for (j = 0; j < 4; j++)
				serverIp[j] = serverStr[j];

			String ip = getIpstrByAddress(serverIp);

			int port = getUnsignedByte(serverStr[4]) * 256
					+ getUnsignedByte(serverStr[5]);

			byte[] ba = Digest.Hex2Byte(ticketId.substring(12, 14));
			int serverId;
			if (ba != null && ba.length > 0) {
				serverId = getUnsignedByte(ba[0]);
			} else
				serverId = 0;

			Vector<Object> ret = new Vector<Object>(4);
			ret.add(ip);
			ret.add(new Integer(port));
			ret.add(new Integer(serverId));
			return ret;
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Check a roam ticket id integraty
	 * 
	 * @param ticketId
	 *            Ticket id string returned by broswer initly
	 * @param appId
	 *            Application id string
	 * @param userIpaddr
	 *            User ip address string
	 * @return Hashtable return values
	 */
	public static Hashtable<String, ?> calnonoCheckTicket(String ticketId,
			String appId, String userIpaddr) {
		UDPClientSocket sock = null;
		try {
			// prepare MAC
			long identifier = 0;

			// init the library
			calnonoInit();

			// prepare return result structure
			Hashtable<String, Object> ret = new Hashtable<String, Object>();

			// get roam server from the ticket
			Vector<?> roamServer = getRoamServer(ticketId);
			if (roamServer == null) {
				Logger.LogDebug("roam: bad ticket id: " + ticketId);
				ret.put("code",
						new Integer(1026));
				return ret;
			}

			String serverIp = (String) roamServer.get(0);
			int serverPort = ((Integer) roamServer.get(1)).intValue();
			int serverId = ((Integer) roamServer.get(2)).intValue();

			// The ticket's checksum has no key, so only tickets naming the configured
			// authentication server are sent on.
			if (!serverIp.equals(InetAddress.getByName(SysConfig.getSysconfString("Auth",
					"AuthServer", "127.0.0.1")).getHostAddress())
					|| serverPort != SysConfig.getSysconfInt("Auth", "AuthPort", 3335)) {
				Logger.LogDebug("roam: ticket of another server: " + ticketId);
				ret.put("code", new Integer(1026));
				return ret;
			}

			// now create a new udp socket
			sock = new UDPClientSocket(serverIp, serverPort);

			// check app key format
			int pos;

			String hostAppId = null, hostAppMm = null, newAppKey = null;
			pos = appId.indexOf(':');
			// newAppKey format: appId:md5(ticketId+ipaddr+hostAppMm)
			if (pos > 0) {
				hostAppId = appId.substring(0, pos);
				hostAppMm = appId.substring(pos + 1);
				newAppKey = String.valueOf(hostAppId)
						+ ":"
						+ Digest.MD5(String.valueOf(ticketId) + userIpaddr
								+ hostAppMm);
			}
			identifier = getRandVal();

			// prepare request: send a ticket verify packet
			BytesBuf req = new BytesBuf(512);
			req.putShort(0); // tmp pkt len
			req.putByte(3); // pkt type
			req.putByte(serverId); // server id
			req.putLong(identifier); // MAC identifier

			if (newAppKey != null) {
				req.putByte(14); // host app key
				req.putByte(newAppKey.length() + 2);
				req.putString(newAppKey);
			}

			req.putByte(10); // ticketid
			req.putByte(ticketId.length() + 2);
			req.putString(ticketId);

			req.putByte(11); // appid
			req.putByte(appId.length() + 2);
			req.putString(appId);

			req.putByte(12); // ipaddr
			req.putByte(userIpaddr.length() + 2);
			req.putString(userIpaddr);

			req.setShort(0, req.getSize()); // set pkt len

			// send out the packet
			if (!sock.sendPacket(req.getData(), req.getSize())) {
				Logger.LogDebug("roam: socket send failed");
				ret.put("code", new Integer(1024));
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
					Logger.LogDebug("roam: receive timeout");
					ret.put("code", new Integer(1024));
					return ret;
				} else {
					// parse the packet, fetch common header fields
					dataBuf = new Bytes2Types(res, res.length);
					int pktlen = dataBuf.getShort();
					dataBuf.getByte(); // pkt type
					if (res.length != pktlen) {
						Logger.LogDebug("roam: packet length mismatch: "
								+ res.length + " <> " + pktlen);
						ret.put("code", new Integer(1024));
						return ret;
					}
					code = dataBuf.getByte();
					long retIdentifier = dataBuf.getLong();
					if (identifier == retIdentifier) {
						// got the ticket information
						break;
					} else {
						Logger.LogDebug("roam: packet identifier mismatch: "
								+ identifier + " <> " + retIdentifier);
					}
				}
			}

			if (code == 0) {
				ret.put("code", new Integer(0));

				StringBuffer roles = new StringBuffer(100);
				// parse the return packet
				while (true) {
					int valType = dataBuf.getByte();
					int valLen = dataBuf.getByte();
					if (valType < 0 || valLen < 0)
						break;

					switch (valType) {
					// TH-Ticket Info
					case 1: // zjh
						tmpstr = dataBuf.getString(valLen - 2);
						ret.put("zjh", tmpstr);
						break;
					case 2: // username
						tmpstr = dataBuf.getString(valLen - 2);
						ret.put("yhm", tmpstr);
						break;
					case 4: // name
						tmpstr = dataBuf.getString(valLen - 2);
						ret.put("xm", tmpstr);
						break;
					case 5: // type
						tmpstr = dataBuf.getString(valLen - 2);
						ret.put("yhlb", tmpstr);
						break;
					case 6: // unit
						tmpstr = dataBuf.getString(valLen - 2);
						ret.put("dw", tmpstr);
						break;
					case 7: // status
						int yhzt = dataBuf.getInt();
						ret.put("yhzt", new Integer(yhzt));
						break;
					case 13: // email
						tmpstr = dataBuf.getString(valLen - 2);
						ret.put("email", tmpstr);
						break;
					case 15: // skey
						tmpstr = dataBuf.getString(valLen - 2);
						ret.put("skey", tmpstr);
						break;
					case 19: // dwh
						tmpstr = dataBuf.getString(valLen - 2);
						ret.put("dwh", tmpstr);
						break;
					case 21: // md5mm
						tmpstr = dataBuf.getString(valLen - 2);
						ret.put("md5mm", tmpstr);
						break;
					case 23:
						tmpstr = dataBuf.getString(valLen - 2);
						roles.append(tmpstr);
						break;
					default:
						dataBuf.getBytes(valLen - 2);
					}
				} // end while

				if (roles.length() > 0) {
					ret.put("roles", roles.toString());
				}

				return ret;
			} // end code == 0
			else {
				Logger.LogDebug("roam: server return: " + code);
				code += 1023;
				ret.put("code", new Integer(code));
				return ret;
			}
		} catch (Exception ex) {
			Logger.LogError(ex);
		} finally {
			if (sock != null)
				sock.close();
		}
		// return null indicates the check failed with an exception
		return null;
	}

	/**
	 * Multi-roam check function returning the result as a string.
	 * 
	 * @param ticketId
	 * @param appId
	 * @param userIpaddr
	 * @return String
	 */
	public static String calnonoCheckTicketStr(String ticketId, String appId,
			String userIpaddr) {
		String returnStr = "";
		Hashtable<String, ?> resultHash = Roam.calnonoCheckTicket(ticketId,
				appId, userIpaddr);
		String code = (resultHash == null) ? null : ((Integer) resultHash.get("code")).toString();
		if (code == null)
			code = "";
		if ("0".equals(code)) {
			returnStr = "code=" + code + ":";

			if (resultHash.get("zjh") == null)
				returnStr += "zjh=:";
			else
				returnStr += "zjh=" + resultHash.get("zjh") + ":";

			if (resultHash.get("yhm") == null)
				returnStr += "yhm=:";
			else
				returnStr += "yhm=" + resultHash.get("yhm") + ":";

			if (resultHash.get("xm") == null)
				returnStr += "xm=:";
			else
				returnStr += "xm=" + resultHash.get("xm") + ":";

			if (resultHash.get("yhlb") == null)
				returnStr += "yhlb=:";
			else
				returnStr += "yhlb=" + resultHash.get("yhlb") + ":";

			if (resultHash.get("dw") == null)
				returnStr += "dw=:";
			else
				returnStr += "dw=" + resultHash.get("dw") + ":";

			if (resultHash.get("email") == null)
				returnStr += "email=:";
			else
				returnStr += "email=" + resultHash.get("email") + ":";

			// should remove the last ":"
			returnStr = returnStr.substring(0, returnStr.length() - 1);
		} else {
			returnStr = "code=" + code;
		}

		return returnStr;
	}
};
