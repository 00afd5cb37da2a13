/*
 * Builds fixed-layout UDP request packets for an authentication server and turns its replies into
 * result codes or string-keyed tables. Every network method follows the same path. It splits the
 * app key at its first colon and draws a random packet identifier. It digests the secret part
 * together with request-specific values into a per-request app key, then writes a header and
 * tag-length-value fields into a BytesBuf and back-fills the total length. It then sends the
 * packet and reads replies until one has the expected type, exact length and same identifier, or
 * until a receive returns null. The random generator, init flag and routing byte are shared static
 * state set by calnonoInit, which each request calls lazily. Sockets are opened per call and
 * closed in a finally block; an exception is logged and yields null, or 512 for the renew call.
 */
package calnono;

import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Random;

import org.torlaren.crypt.Digest;
import org.torlaren.net.Bytes2Types;
import org.torlaren.net.BytesBuf;
import org.torlaren.net.UDPClientSocket;
import org.torlaren.system.Logger;

/**
 * Holds only static members, so the generator, flag and routing byte are shared by all calls and
 * all threads using this class.
 */
public class Auth {

	/**
	 * Set only by a calnonoInit that completes; request methods test it to decide whether to
	 * initialise, and getRandVal returns 0 while it is false.
	 */
	private static boolean inited = false;
	/**
	 * Created once by calnonoInit and then reused; request methods also call nextLong on it
	 * directly to seed the challenge string, so it must be non-null before any digest step.
	 */
	private static Random rand = null;
	/**
	 * Routing byte written right after the type byte for authentication, session creation and
	 * user-info requests; it stays 0xff until calnonoInit replaces it with 0xff or 0 from the
	 * system property.
	 */
	private static int CODE_LOADBALANCE = 0xff;
	
	/**
	 * 初始化
	 */
	public static boolean calnonoInit()
	{
		// Repeated calls keep the existing generator but re-read the property each time, so
		// CODE_LOADBALANCE follows the property's current value. An exception leaves inited
		// unchanged and returns false.
		try {
			if ( rand == null )
		        rand = new SecureRandom();
			
			// Boolean.getBoolean is true only when the system property exists and equals "true"
			// ignoring case; an unset property or any other text gives false, hence routing byte
			// 0.
			boolean enableBalancer = Boolean.getBoolean("THAUS.EnableBalancer");
			CODE_LOADBALANCE = enableBalancer ? 0xff : 0;
	        
	        inited = true;
	        return true;
		}
		catch ( Exception ex) {
			return false;
		}
	}
	
	/**
	 * 生成随机数
	 */
	private static long getRandVal() 
	{
		// Produces the packet identifier that a reply must echo back before it is accepted.
		try {
			long ret=0;
		      
			if ( inited ) {
				// The modulus is 2^32, and Java's % keeps the sign of the dividend, so the value
				// lies between -(2^32-1) and 2^32-1 before the sign is fixed. Example: nextLong
				// -5000000000 gives -705032704, which is negated to 705032704, so the identifier
				// ends up in 0..4294967295.
				ret = rand.nextLong() % (((long)2) * ((long)Integer.MAX_VALUE + 1));
				if ( ret < 0 )
			        ret = -ret;
			}
	        return ret;
		}
		catch ( Exception ex) {
			return 0;			
		}
	}
	
	/**
	 * 通过SessionKey获得身份验证服务器ID
	 */
	public static int getServerIdBySession( String sessionKey ) {
		// Reads the first two characters of the session key as one hex byte and returns it
		// unsigned, so a key starting "a3" yields 163. A null key, a key shorter than two
		// characters, a null from Hex2Byte or any other exception gives 0.
		try {
			byte ba[];
			int id;
			ba=Digest.Hex2Byte(sessionKey.substring(0,2));
			if ( ba == null )
				return 0;
			id = BytesBuf.getUnsignedByte(ba[0]);
			return id; 
		}
		catch ( Exception ex) {
			return 0;			
		}
	}
	
	/**
	 * 用户身份验证
	 */
	static public Hashtable<String,?> calnonoAuth(int passType, String serverIp, int serverPort, String appKey, String user, String password, boolean isPasswordMd5, String userIp )
	{
		// Returns a table whose "code" entry is 0 plus user fields on success, or a mapped error
		// code; returns null when an exception escapes. passType 1 sends the password digest under
		// tag 0x03 and passType 2 under tag 0x11; any other value returns code 256 before the
		// network is used.
		Bytes2Types dataBuf;
		Hashtable<String,Object> ret;
		// The socket is created before the try block, so the finally clause closes it on every
		// exit, including the early validation returns.
		UDPClientSocket sock = new UDPClientSocket(serverIp,serverPort);

		try {
			int pos;
			long t,identifier=0;
			String hostAppId=null,newAppKey,randStr=null;
			String hostAppMm=null,md5mm=null;
			String s2,s3,tmpstr;
			byte[] res=null;
			BytesBuf req;
			int len,code;
			
			// The init result is not checked; if rand is still null afterwards, the later nextLong
			// call throws and the method returns null.
			if ( inited == false )
				calnonoInit();

			ret = new Hashtable<String,Object>();
			// Checked before the app key; a wrong password type and a malformed key both return
			// 256.
			if ( (passType != 1) && (passType != 2) ) {
				Logger.LogDebug("auth: bad password type");		
				ret.put("code", new Integer(256));	
				return ret;
			}
			
			// Only the first colon splits the key, so an app key "a:b:c" gives id "a" and secret
			// "b:c". A null appKey throws, is logged, and makes the method return null.
			pos = appKey.indexOf(':');
			if ( pos < 0 ) {
				Logger.LogDebug("auth: bad app key");
				ret.put("code", new Integer(256));	
				return ret;
			}
			
			hostAppId = appKey.substring(0,pos);
			hostAppMm = appKey.substring(pos+1);

			// 取随机
			identifier = getRandVal();

			// 生成请求包密码: the challenge comes from the random generator, not the clock
			randStr = Digest.MD5( Long.toString(rand.nextLong()) );
			
			// The password digest is salted with the fresh challenge randStr, so the same password
			// gives a different value in each request. With isPasswordMd5 true the given password
			// is used where MD5(password) would be, so both routes send MD5(randStr + digest of
			// password).
			if ( isPasswordMd5 )
				md5mm = Digest.MD5(randStr+password);
			else {
				s2 = Digest.MD5( password );
				md5mm = Digest.MD5(randStr+s2);
			}
			
			//newappKey
			s2 = hostAppId+":";
			// The secret never travels as is; it appears only inside MD5(user + randStr + secret),
			// placed after the clear id and the colon.
			s3 = Digest.MD5( user + randStr+hostAppMm );
			newAppKey=s2+s3;
			
			// Header: a length short written as 0 and back-filled later, type byte 2, the routing
			// byte, and the long identifier.
			req = new BytesBuf(512);
			req.putShort(0);
			req.putByte(2);		
			req.putByte(CODE_LOADBALANCE);
			req.putLong(identifier);
    		
			//应用密钥
   			req.putByte(14);  //应用密钥
    		// Each field is a tag byte, a length byte equal to the string length plus 2, then the
    		// string; reply parsing strips the same 2 with valLen-2. Example: a 9-character user
    		// writes length 11.
    		len = newAppKey.length();
    		req.putByte(len+2);
    		req.putString(newAppKey);

   			//用户
   			req.putByte(9);  
    		len = user.length();
    		req.putByte(len+2);
    		req.putString(user);
    		
    		// 密码
    		if ( passType == 1 )
    			req.putByte(0x03); //MD5MM
    		else
    			req.putByte(0x11); // PIN
    		// The digest is the same for both password types; only the tag written just before it
    		// differs.
    		len = md5mm.length();
    		req.putByte(len+2);
    		req.putString(md5mm);
    		
   			//验证串
   			req.putByte(8);  
    		// The same randStr that salted the password and app-key digests is sent under tag 8.
    		len = randStr.length();
    		req.putByte(len+2);
    		req.putString(randStr);
    		
    		// userip
    		if ( userIp != null ) {
    			// Tag 0x0c is written only when userIp is non-null, so the overloads that pass
    			// null omit the field entirely.
    			req.putByte(0x0c); //userIp
	    		len = userIp.length();
	    		req.putByte(len+2);
	    		req.putString(userIp);    			
    		}

    		// Back-fills offset 0 with the final size, which counts the header itself; replies are
    		// judged by the same rule, comparing their leading short with the received byte count.
    		req.setShort(0,req.getSize());
    		
	    	
	    	// A failed send returns code 258 without waiting for any reply.
	    	if ( sock.sendPacket(req.getData(),req.getSize()) == false ) {
				Logger.LogDebug("auth: socket send failed");		
				ret.put("code", new Integer(258));	
				return ret;
	    	}
   			    	
			res=null;
			tmpstr = null;
			
	    	// Loops until a reply passes every check, reading a new datagram after each failed
	    	// check and re-arming the 5000 timeout for each read. Only a null from recvPacket
	    	// leaves without a match, returning 258.
	    	do {	 		
	    		//wait
		    	sock.setTimeout(5000);
	    		if ( (res = sock.recvPacket()) == null ) {
		   			Logger.LogDebug("auth: receive timeout");	    			
		   			ret.put("code", new Integer(258));
    				return ret;
	    		}
	    		
	    		// Bytes2Types reads sequentially from the start of the datagram: length short,
	    		// type byte, then status byte and identifier.
	    		dataBuf = new Bytes2Types(res,res.length);
    			int pktlen = dataBuf.getShort();
    			int pkttype = dataBuf.getByte();
    			// A datagram of another type, or whose length short differs from its real size, is
    			// skipped rather than treated as an error.
    			if ( (pkttype != 2) 
    					|| ( res.length != pktlen ) ) {
    				Logger.LogDebug("auth: packet length mismatch: "+res.length+" <> "+pktlen);	    			
    				continue;
    			}
    			
    			// The status byte is read before the identifier check, so code holds the accepted
    			// reply's status when the loop breaks.
    			code = dataBuf.getByte();
    			long retIdentifier = dataBuf.getLong();   
    			// Replies carrying a different identifier are dropped, so datagrams answering
    			// other requests do not complete this one.
    			if ( identifier == retIdentifier )
    				break;
    			else {
    				Logger.LogDebug("auth: packet identifier mismatch: "+identifier+" <> "+retIdentifier);	    			
    				continue;
    			}
	    	} while (true);
	    	
    		// A nonzero status ends the call with a mapped code and no user fields.
    		if ( code != 0 ) {

    			Logger.LogDebug("auth: server return: "+code);
    			
	    		// Err occur
	    		switch (code) {
	    		case 0x1:
	    		case 0x2:
	    		case 0x3:
	    			code = 258;
	    			break;
	    		case 0x04:
	    			code = 258;
	    			break;
	    		case 0x05:
	    			code = 256;
	    			break;
	    		case 0x06:
	    			code = 261;
	    			break;
	    		case 12:
	    			code = 267;
	    			break;	    			
	    		default:
	    			code = 258;
	    			break;
	    		}
	    		ret.put("code", new Integer(code));
	    		return ret;
    		}

    		ret.put("code", new Integer(0));
    		// Role fields may repeat; each tag-23 value is appended in arrival order with no
    		// separator.
    		StringBuffer roles = new StringBuffer(100);

    		// Reads tag-length-value fields until getByte yields a negative tag or length. Every
    		// tag except 7 and 20 consumes valLen-2 bytes, which keeps the read position on the
    		// declared field boundaries.
    		do {
	    		int valType = dataBuf.getByte();
	    		int valLen = dataBuf.getByte();	    		
	    		if ( valType < 0 )
	    			break;
	    		if ( valLen < 0 )
	    			break;
	    		
	    		// Each known tag stores its value under a fixed key, so a repeated tag overwrites
	    		// the earlier entry; only tag 23 accumulates.
	    		switch (valType) {
	    		case 1:
	    			tmpstr = dataBuf.getString(valLen-2); 
		    		ret.put("zjh", tmpstr);
		    		break;
	    		case 2:
	    			tmpstr = dataBuf.getString(valLen-2); 
		    		ret.put("yhm", tmpstr);
		    		break;
		    	case 4:
    				tmpstr = dataBuf.getString(valLen-2);    			
		    		ret.put("xm", tmpstr);
		    		break;
		        case 5:
    				tmpstr = dataBuf.getString(valLen-2);    			
		    		ret.put("yhlb", tmpstr);
		    		break;
	    		case 6:
    				tmpstr = dataBuf.getString(valLen-2);    			
		    		ret.put("dw", tmpstr);	    			    					    					    					    		
		    		break;
	    		case 7:
	    			// Tags 7 and 20 are read as an int rather than as valLen-2 bytes, and stored
	    			// as Integer.
	    			t = dataBuf.getInt();
		    		ret.put("yhzt", new Integer((int)t));	    			    			
		    		break;
	    		case 13:
	    			tmpstr = dataBuf.getString(valLen-2);
		    		ret.put("email", tmpstr);	    			
		    		break;
	    		case 15:
	    			tmpstr = dataBuf.getString(valLen-2);
		    		ret.put("skey", tmpstr);	    			
		    		break;
	    		case 19:
	    			tmpstr = dataBuf.getString(valLen-2);
		    		ret.put("dwh", tmpstr);	    			
		    		break;	    			
	    		case 20:
	    			t = dataBuf.getInt();
		    		ret.put("serverid", new Integer((int)t));	    			
		    		break;	    	
	    		case 21:
	    			tmpstr = dataBuf.getString(valLen-2);
		    		ret.put("md5mm", tmpstr);	    			
		    		break;	    			
	    		case 23:
	    			// 角色信息
					tmpstr = dataBuf.getString(valLen-2);    			
					roles.append(tmpstr);
					break;

	    		// Unknown tags are logged and their valLen-2 bytes skipped, so the next tag is
	    		// read from the following offset.
	    		default:
	    			Logger.LogNotice( "Unknow data field: "+valType );
	    			dataBuf.getBytes(valLen-2);
	    			break;
	    		}
    		} while ( true );
    		
    		// The "roles" key is present only when the appended role text is non-empty.
    		if ( roles.length() > 0 ) {
    			ret.put("roles", roles.toString());
    		}
    		return ret;
		}	    		
		catch ( Exception ex) {
			// Any exception from hashing, I/O or parsing is logged and falls through to return
			// null after the socket is closed.
			Logger.LogError(ex);
		}
		finally {
			if ( sock != null )
				sock.close();
		}
		return null;
	}

	/**
	 * 用户身份验证
	 */
	static public Hashtable<String,?> calnonoAuth(int passType, String serverIp, int serverPort, String appKey, String user, String password, boolean isPasswordMd5 ) 
	{
		// Same request with no user-IP field.
		return calnonoAuth(passType,serverIp,serverPort,appKey,user,password,isPasswordMd5,null);
	}

	/**
	 * 用户身份验证（MD5密码）
	 */
	static public Hashtable<String,?> calnonoAuth(String serverIp, int serverPort, String appKey, String user, String password, boolean isPasswordMd5 ) 
	{
		// Password request (passType 1) without user IP.
		return calnonoAuth(1,serverIp,serverPort,appKey,user,password,isPasswordMd5);
	}

	/**
	 * 用户身份验证(MD5密码、密码未md5)
	 */
	static public Hashtable<String,?> calnonoAuth(String serverIp, int serverPort, String appKey, String user, String password ) 
	{
		// Treats password as plain text, so it is hashed here before being salted with the
		// challenge.
		return calnonoAuth(1,serverIp,serverPort,appKey,user,password,false);
	}

	/**
	 * 用户身份验证。
	 * 传入userIP参数
	 */
	static public Hashtable<String,?> calnonoAuth(String serverIp, int serverPort, String appKey, String user, String password, String userIp) 
	{
		// Plain-text password request that also sends the user IP under tag 0x0c.
		return calnonoAuth(1,serverIp,serverPort,appKey,user,password,false,userIp);
	}
	
	
	/**
	 * Sends the PIN under tag 0x11 (passType 2); it is hashed and then salted exactly like a plain
	 * password.
	 */
	static public Hashtable<String,?> calnonoAuthByPIN(String serverIp, int serverPort, String appKey, String user, String pin ) 
	{
		return calnonoAuth(2,serverIp,serverPort,appKey,user,pin,false);
	}

	/**
	 * Returns 0 on success and 513 for server statuses 4 or 5. Every other failure returns 512: a
	 * malformed app key, send failure, timeout, another server status or any exception. No
	 * challenge string is used; the app-key digest covers the session key, user id and secret.
	 */
	static public int calnonoRenewSessionKey(String serverIp, int serverPort, String appKey, String sessionKey, String userId ) 
	{
		Bytes2Types dataBuf;
		UDPClientSocket sock = new UDPClientSocket(serverIp,serverPort);
		
		try {
			int pos;
			long identifier=0;
			String hostAppId=null,newAppKey;
			String hostAppMm=null;
			String s2,s3;
			byte[] res=null;
			BytesBuf req;
			int len,code;

			if ( inited == false )
				calnonoInit();
		
			pos = appKey.indexOf(':');
			if ( pos < 0 ) {
				Logger.LogDebug("Renew: bad app key");
				return 512;
			}
			
			hostAppId = appKey.substring(0,pos);
			hostAppMm = appKey.substring(pos+1);
			
			// 取随机
			identifier = getRandVal();			
			
			//newappKey
			s2=hostAppId+":";
			// Digest input order is session key, user id, secret; with no random salt the same
			// inputs always give the same app key.
			s3=Digest.MD5( sessionKey+userId+hostAppMm );
			newAppKey=s2+s3;
			

			// The routing byte comes from the session key's first hex byte instead of
			// CODE_LOADBALANCE; a key beginning "0f" routes with 15, and an unparsable key routes
			// with 0.
			int serverId = getServerIdBySession(sessionKey);
			
			// Header: length placeholder, type byte 5, the session-derived routing byte, and the
			// identifier.
			req = new BytesBuf(512);
			req.putShort(0);
			req.putByte(5);
			req.putByte(serverId);
			req.putLong(identifier);

    		//应用密钥
   			req.putByte(14);  //应用密钥
    		len = newAppKey.length();
    		req.putByte(len+2);
    		req.putString(newAppKey);
    		
    		// session id
    		req.putByte(15);  //session id
    		len = sessionKey.length();
    		req.putByte(len+2);
    		req.putString(sessionKey);

    		// userid
    		req.putByte(1);  // user UUID
    		len = userId.length();
    		req.putByte(len+2);
    		req.putString(userId);
    		

    		req.setShort(0,req.getSize());

	    	if ( sock.sendPacket(req.getData(),req.getSize()) == false ) {
	    		Logger.LogDebug("Renew: socket send failed");	    			
    			return 512;
	    	}
   			    	
			res=null;
			
	    	// Same reply-matching loop as authentication, requiring type 5; a timeout returns 512.
	    	do {	 		
	    		//wait
		    	sock.setTimeout(5000);
	    		if ( (res = sock.recvPacket()) == null ) {
	    			Logger.LogDebug("Renew: receive timeout");	    			
    				return 512;
	    		}
	    		
	    		dataBuf = new Bytes2Types(res,res.length);
    			int pktlen = dataBuf.getShort();
    			int pkttype = dataBuf.getByte();
    			if ( (pkttype != 5) 
    					|| ( res.length != pktlen ) ) {
        			Logger.LogDebug("Renew: packet length mismatch: "+res.length+" <> "+pktlen);	    			
    				continue;
    			}
    			
    			code = dataBuf.getByte();
    			long retIdentifier = dataBuf.getLong();   
    			if ( identifier == retIdentifier )
    				break;
    			else {
    				Logger.LogDebug("Renew: packet identifier mismatch: "+identifier+" <> "+retIdentifier);	    			
    				continue;
    			}
	    	} while (true);
	    	
    		if ( code != 0 ) {
    			Logger.LogDebug( "Renew: server return: "+code );    			
	    		// Err occur
	    		switch (code) {
	    		case 0x1:
	    		case 0x2:
	    		case 0x3:
	    			code = 512;
	    			break;
	    		case 0x4:
	    		case 0x5:
	    			code = 513;
	    			break;
	    		default:
	    			code = 512;
	    			break;
	    		}	    		
	    		return code;
    		}

			return code;
		}	    		
		catch ( Exception ex) {
			Logger.LogError(ex);
		}
		finally {
			if ( sock != null )
				sock.close();
		}
		return 512;
	}

	/**
	 * Requests a ticket for appId on behalf of a session; the table holds "code" and, when tag 10
	 * arrives, "ticket". A malformed app key gives 768, a send failure or timeout gives 772, and
	 * exceptions return null.
	 */
	static public Hashtable<String,?> calnonoNewTicket(String serverIp, int serverPort, String appKey, String sessionKey, String appId, String userId, String userIp ) 
	{
		Bytes2Types dataBuf;
		Hashtable<String,Object> ret;
		UDPClientSocket sock = new UDPClientSocket(serverIp,serverPort);

		try {
			int pos;
			long identifier=0;
			String hostAppId=null,newAppKey;
			String hostAppMm=null;
			String s2,s3,tmpstr;
			byte[] res=null;
			BytesBuf req;
			int len,code;
	
			if ( inited == false )
				calnonoInit();
			ret = new Hashtable<String,Object>();
			pos = appKey.indexOf(':');
			if ( pos < 0 ) {
				Logger.LogDebug("ticket: bad app key");
				ret.put("code", new Integer(768));
				return ret;
			}
			
			hostAppId = appKey.substring(0,pos);
			hostAppMm = appKey.substring(pos+1);
			
			// 取随机
			identifier = getRandVal();			

			//newappKey			
			s2=hostAppId+":";
			// Binds session key, user id, app id, user IP and secret in that order. A null userIp
			// enters this digest as "null" by string concatenation, and userIp.length() below then
			// throws, so the method returns null.
			s3=Digest.MD5( sessionKey+userId+appId+userIp+hostAppMm );
			newAppKey=s2+s3;
			
			// Routes by the session key's first hex byte, as the renew request does.
			int serverId = getServerIdBySession(sessionKey);
			req = new BytesBuf(512);
			req.putShort(0);
			// Header: length placeholder, type byte 4, routing byte, identifier.
			req.putByte(4);
			req.putByte(serverId);
			req.putLong(identifier);

    		//应用密钥
   			req.putByte(14);  //应用密钥
    		len = newAppKey.length();
    		req.putByte(len+2);
    		req.putString(newAppKey);
    		
    		// session id
    		req.putByte(15);  //session id
    		len = sessionKey.length();
    		req.putByte(len+2);
    		req.putString(sessionKey);

    		// appid
    		req.putByte(11);
    		// appId goes under tag 11; userIp is always written here, under tag 12.
    		len = appId.length();
    		req.putByte(len+2);
    		req.putString(appId);
    		
    		// userid
    		req.putByte(1);  // user UUID
    		len = userId.length();
    		req.putByte(len+2);
    		req.putString(userId);

    		// user ip
    		req.putByte(12);
    		len = userIp.length();
    		req.putByte(len+2);
    		req.putString(userIp);
    		

    		req.setShort(0,req.getSize());

	    	if ( sock.sendPacket(req.getData(),req.getSize()) == false ) {
	    		Logger.LogDebug("ticket: socket send failed");
				ret.put("code", new Integer(772));
				return ret;
	    	}
   			    	
			res=null;
			tmpstr = null;
			
	    	do {	 		
	    		//wait
		    	sock.setTimeout(5000);
	    		if ( (res = sock.recvPacket()) == null ) {
	    			Logger.LogDebug("ticket: receive timeout");
					ret.put("code", new Integer(772));
					return ret;
	    		}
	    		
	    		dataBuf = new Bytes2Types(res,res.length);
    			int pktlen = dataBuf.getShort();
    			int pkttype = dataBuf.getByte();
    			// Replies must carry type 4 and an exact length to be considered.
    			if ( (pkttype != 4) 
    					|| ( res.length != pktlen ) ) {
    				Logger.LogDebug("ticket: packet length mismatch: "+res.length+" <> "+pktlen);	    			
    				continue;
    			}
    			
    			code = dataBuf.getByte();
    			long retIdentifier = dataBuf.getLong();   
    			if ( identifier == retIdentifier )
    				break;
    			else {
    				Logger.LogDebug("ticket: packet identifier mismatch: "+identifier+" <> "+retIdentifier);	    			
    				continue;
    			}
	    	} while (true);
	    	
    		if ( code != 0 ) {
    			Logger.LogDebug("ticket: server return: "+code);
	    		// Err occur
    			code += 767;
    			ret.put("code", new Integer(code));
				return ret;
    		}

			// Only tag 10 is kept; all other fields are skipped by their declared length, and code
			// 0 is written only after parsing finishes without an exception.
			do {
	    		int valType = dataBuf.getByte();
	    		int valLen = dataBuf.getByte();	    		
	    		if ( valType < 0 )
	    			break;
	    		if ( valLen < 0 )
	    			break;
	    		
	    		switch (valType) {
	    		case 10:
	    			tmpstr = dataBuf.getString(valLen-2); 
		    		ret.put("ticket", tmpstr);
		    		break;

	    		default:
	    			dataBuf.getBytes(valLen-2);
	    			break;
	    		}
			} while ( true );
    		ret.put("code", new Integer(0));
    		return ret;
		}	    		
		catch ( Exception ex) {
			Logger.LogError(ex);
		}
		finally {
			if ( sock != null )
				sock.close();
		}
		return null;
	}

	/**
	 * Changes a password (passType 1) or PIN (passType 2) for account zjh. The old secret is sent
	 * as MD5(randStr + MD5(oldpass)) and the new one as unsalted MD5(newpass), which is also bound
	 * into the app-key digest. Codes: 256 for a bad passType, 1280 for a bad app key, 1282 for
	 * send failure or timeout, 0 on success, and server statuses mapped below.
	 */
	static public Hashtable<String,?> calnonoChangePassword( int passType, String serverIp, int serverPort, String appKey, String zjh, String oldpass, String newpass ) 
	{
		Hashtable<String,Object> ret;
		Bytes2Types dataBuf;
		UDPClientSocket sock = new UDPClientSocket(serverIp,serverPort);

		try {
			int pos;
			long identifier=0;
			String hostAppId=null,newAppKey,randStr=null;
			String hostAppMm=null,md5mm=null,newmd5mm=null;
			String s2,s3;
			byte[] res=null;
			BytesBuf req;
			int len,code;
	
			if ( inited == false )
				calnonoInit();
	
			ret = new Hashtable<String,Object>();
			if ( (passType != 1) && (passType != 2) ) {
				Logger.LogDebug("auth: bad password type");		
				ret.put("code", new Integer(256));	
				return ret;
			}
	
			pos = appKey.indexOf(':');
			if ( pos < 0 ) {
				Logger.LogDebug("chgpwd: bad app key");
				ret.put("code", new Integer(1280));
				return ret;
			}
			
			hostAppId = appKey.substring(0,pos);
			hostAppMm = appKey.substring(pos+1);
			
			// 取随机
			identifier = getRandVal();			

			// 生成请求包密码

			randStr = Digest.MD5( Long.toString(rand.nextLong()) );
			md5mm = Digest.MD5(randStr+Digest.MD5(oldpass));
			newmd5mm = Digest.MD5(newpass);

			//newappKey			
			s2=hostAppId+":";
			// Order is account, challenge, secret, new digest; any other order yields a different
			// app key.
			s3=Digest.MD5( zjh+randStr+hostAppMm+newmd5mm );
			newAppKey=s2+s3;
			
			req = new BytesBuf(512);
			req.putShort(0);
			// Type byte 6 with the routing byte fixed at 0.
			req.putByte(6);
			req.putByte(0);
			req.putLong(identifier);

    		//应用密钥
   			req.putByte(14);  //应用密钥
    		len = newAppKey.length();
    		req.putByte(len+2);
    		req.putString(newAppKey);

   			//用户
   			req.putByte(1);  
    		len = zjh.length();
    		req.putByte(len+2);
    		req.putString(zjh);
    		
    		// 旧密码
    		if ( passType == 1 ) {
    			req.putByte(0x03); //MD5MM
	    		len = md5mm.length();
	    		req.putByte(len+2);
	    		req.putString(md5mm);
	    		
	    		// 新密码
    			req.putByte(16);
	    		len = newmd5mm.length();
	    		req.putByte(len+2);
	    		req.putString(newmd5mm);    			
    		}
    		else {
    			req.putByte(0x11); // PIN
	    		len = md5mm.length();
	    		req.putByte(len+2);
	    		req.putString(md5mm);
	    		
	    		// 新密码
    			req.putByte(18);
	    		len = newmd5mm.length();
	    		req.putByte(len+2);
	    		req.putString(newmd5mm);    			
    		}
    		
   			//验证串
   			req.putByte(8);  
    		len = randStr.length();
    		req.putByte(len+2);
    		req.putString(randStr);
    		
    		req.setShort(0,req.getSize());

	    	if ( sock.sendPacket(req.getData(),req.getSize()) == false ) {
	    		Logger.LogDebug("chgpwd: socket send failed");	    			
		   		ret.put("code", new Integer(1282));
				return ret;
	    	}
   			    	
			res=null;
			
	    	do {	 		
	    		//wait
		    	sock.setTimeout(5000);
	    		if ( (res = sock.recvPacket()) == null ) {
	    			Logger.LogDebug("chgpwd: receive timeout");	    			
			   		ret.put("code", new Integer(1282));
    				return ret;
	    		}
	    		
	    		dataBuf = new Bytes2Types(res,res.length);
    			int pktlen = dataBuf.getShort();
    			int pkttype = dataBuf.getByte();
    			// Replies must carry type 6.
    			if ( (pkttype != 6) 
    					|| ( res.length != pktlen ) ) {
    				Logger.LogDebug("chgpwd: packet length mismatch: "+res.length+" <> "+pktlen);	    			
    				continue;
    			}
    			
    			code = dataBuf.getByte();
    			long retIdentifier = dataBuf.getLong();   
    			if ( identifier == retIdentifier )
    				break;
    			else {
    				Logger.LogDebug("chgpwd: packet identifier mismatch: "+identifier+" <> "+retIdentifier);	    			
    				continue;
    			}
	    	} while (true);
	    	
    		if ( code != 0 ) {
    			Logger.LogDebug( "chgpwd: server return: "+code );    			
	    		// Err occur
	    		switch (code) {
	    		case 0x3:
			   		ret.put("code", new Integer(1282));
	    			break;
	    			
	    		case 0x4:
			   		ret.put("code", new Integer(1281));
	    			break;
	    			
	    		case 0x5:
			   		ret.put("code", new Integer(1280));
	    			break;

	    		default:
			   		ret.put("code", new Integer(1282));
	    			break;
	    		}	    		
	    		return ret;
    		}

    		
    		// update ok
    		ret.put("code", new Integer(code));
    		
	   		// code is 0 here, since every nonzero status returned above.
	   		return ret;
		}	    		
		catch ( Exception ex) {
			Logger.LogError(ex);
		}
		finally {
			if ( sock != null )
				sock.close();
		}
		return null;
	}

	/**
	 * Password variant, passType 1.
	 */
	static public Hashtable<String,?> calnonoChangePassword(String serverIp, int serverPort, String appKey, String zjh, String oldpass, String newpass ) 
	{
		return calnonoChangePassword(1,serverIp,serverPort,appKey,zjh,oldpass,newpass);
	}

	/**
	 * PIN variant, passType 2; oldpin and newpin are hashed exactly as passwords are.
	 */
	static public Hashtable<String,?> calnonoChangePIN(String serverIp, int serverPort, String appKey, String zjh, String oldpin, String newpin ) 
	{
		return calnonoChangePassword(2,serverIp,serverPort,appKey,zjh,oldpin,newpin);
	}

	/**
	 * Sends only the app key, user and challenge, with no password. The reply is handled like
	 * authentication: statuses 1 to 4 and unknown give 258, 5 gives 256, 6 gives 261. On success
	 * the same user fields are collected, except tag 20, which is skipped along with unknown tags.
	 */
	static public Hashtable<String,?> calnonoCreateSession( String serverIp, int serverPort, String appKey, String user ) 
	{
		Bytes2Types dataBuf;
		Hashtable<String,Object> ret;
		UDPClientSocket sock = new UDPClientSocket(serverIp,serverPort);

		try {
			int pos;
			long t,identifier=0;
			String hostAppId=null,newAppKey,randStr=null;
			String hostAppMm=null;
			String s2,s3,tmpstr;
			byte[] res=null;
			BytesBuf req;
			int len,code;

			if ( inited == false )
				calnonoInit();

			ret = new Hashtable<String,Object>();
		
			pos = appKey.indexOf(':');
			if ( pos < 0 ) {
				Logger.LogDebug("cresid: bad app key");
				ret.put("code", new Integer(256));	
				return ret;
			}
			
			hostAppId = appKey.substring(0,pos);
			hostAppMm = appKey.substring(pos+1);
			
			// 取随机
			identifier = getRandVal();

			// 生成请求包密码: the challenge comes from the random generator, not the clock
			randStr = Digest.MD5( Long.toString(rand.nextLong()) );
			
			//newappKey
			s2=hostAppId+":";
			s3=Digest.MD5( user + randStr+hostAppMm );
			newAppKey=s2+s3;
			
			req = new BytesBuf(512);
			req.putShort(0);
			// Type byte 7 with the shared routing byte.
			req.putByte(7);		
			req.putByte(CODE_LOADBALANCE);
			req.putLong(identifier);
    		
			//应用密钥
   			req.putByte(14);  //应用密钥
    		len = newAppKey.length();
    		req.putByte(len+2);
    		req.putString(newAppKey);

   			//用户
   			req.putByte(9);  
    		len = user.length();
    		req.putByte(len+2);
    		req.putString(user);
    		
   			//验证串
   			req.putByte(8);  
    		len = randStr.length();
    		req.putByte(len+2);
    		req.putString(randStr);
    		
    		
    		req.setShort(0,req.getSize());
    		
	    	
	    	if ( sock.sendPacket(req.getData(),req.getSize()) == false ) {
	    		Logger.LogDebug("cresid: socket send failed");		   			
	    		ret.put("code", new Integer(258));
				return ret;
	    	}
   			    	
			res=null;
			tmpstr = null;
			
	    	do {	 		
	    		//wait
		    	sock.setTimeout(5000);
	    		if ( (res = sock.recvPacket()) == null ) {
	    			Logger.LogDebug("cresid: receive timeout");	    			
		   			ret.put("code", new Integer(258));
    				return ret;
	    		}
	    		
	    		dataBuf = new Bytes2Types(res,res.length);
    			int pktlen = dataBuf.getShort();
    			int pkttype = dataBuf.getByte();
    			// Replies must carry type 7.
    			if ( (pkttype != 7) 
    					|| ( res.length != pktlen ) ) {
    				Logger.LogDebug("cresid: packet length mismatch: "+res.length+" <> "+pktlen);	    			
    				continue;
    			}
    			
    			code = dataBuf.getByte();
    			long retIdentifier = dataBuf.getLong();   
    			if ( identifier == retIdentifier )
    				break;
    			else {
    				Logger.LogDebug("cresid: packet identifier mismatch: "+identifier+" <> "+retIdentifier);	    			
    				continue;
    			}
	    	} while (true);
	    	
    		if ( code != 0 ) {
    			Logger.LogDebug( "cresid: server return: "+code );    			
	    		// Err occur
	    		switch (code) {
	    		case 0x1:
	    		case 0x2:
	    		case 0x3:
	    			code = 258;
	    			break;
	    		case 0x04:
	    			code = 258;
	    			break;
	    		case 0x05:
	    			code = 256;
	    			break;
	    		case 0x06:
	    			code = 261;
	    			break;
	    		default:
	    			code = 258;
	    			break;
	    		}
	    		ret.put("code", new Integer(code));
	    		return ret;
    		}

    		ret.put("code", new Integer(0));
    		StringBuffer roles = new StringBuffer(100);

    		do {
	    		int valType = dataBuf.getByte();
	    		int valLen = dataBuf.getByte();	    		
	    		if ( valType < 0 )
	    			break;
	    		if ( valLen < 0 )
	    			break;
	    		
	    		switch (valType) {
	    		case 1:
	    			tmpstr = dataBuf.getString(valLen-2); 
		    		ret.put("zjh", tmpstr);
		    		break;
	    		case 2:
	    			tmpstr = dataBuf.getString(valLen-2); 
		    		ret.put("yhm", tmpstr);
		    		break;
		    	case 4:
    				tmpstr = dataBuf.getString(valLen-2);    			
		    		ret.put("xm", tmpstr);
		    		break;
		        case 5:
    				tmpstr = dataBuf.getString(valLen-2);    			
		    		ret.put("yhlb", tmpstr);
		    		break;
	    		case 6:
    				tmpstr = dataBuf.getString(valLen-2);    			
		    		ret.put("dw", tmpstr);	    			    					    					    					    		
		    		break;
	    		case 7:
	    			t = dataBuf.getInt();
		    		ret.put("yhzt", new Integer((int)t));	    			    			
		    		break;
	    		case 13:
	    			tmpstr = dataBuf.getString(valLen-2);
		    		ret.put("email", tmpstr);	    			
		    		break;
	    		case 15:
	    			tmpstr = dataBuf.getString(valLen-2);
		    		ret.put("skey", tmpstr);	    			
		    		break;
	    		case 19:
	    			tmpstr = dataBuf.getString(valLen-2);
		    		ret.put("dwh", tmpstr);	    			
		    		break;	    			
	    		case 21:
	    			tmpstr = dataBuf.getString(valLen-2);
		    		ret.put("md5mm", tmpstr);	    			
		    		break;
	    		case 23:
	    			// 角色信息
					tmpstr = dataBuf.getString(valLen-2);    			
					roles.append(tmpstr);
					break;

	    		// Unknown tags, including 20, are skipped without logging here.
	    		default:
	    			dataBuf.getBytes(valLen-2);
	    			break;
	    		}
    		} while ( true );
    		
    		if ( roles.length() > 0 ) {
    			ret.put("roles", roles.toString());
    		}
    		return ret;
		}	    		
		catch ( Exception ex) {
			Logger.LogError(ex);
		}
		finally {
			if ( sock != null )
				sock.close();
		}
		return null;
	}

	/**
	 * Sends the same fields as calnonoCreateSession under type byte 8 and parses the reply into
	 * the same table shape, with identical error-code mapping.
	 */
	static public Hashtable<String,?> calnonoLoadUserInfo( String serverIp, int serverPort, String appKey, String user ) 
	{
		Bytes2Types dataBuf;
		Hashtable<String,Object> ret;
		UDPClientSocket sock = new UDPClientSocket(serverIp,serverPort);

		try {
			int pos;
			long t,identifier=0;
			String hostAppId=null,newAppKey,randStr=null;
			String hostAppMm=null;
			String s2,s3,tmpstr;
			byte[] res=null;
			BytesBuf req;
			int len,code;

			if ( inited == false )
				calnonoInit();

			ret = new Hashtable<String,Object>();
		
			pos = appKey.indexOf(':');
			if ( pos < 0 ) {
				Logger.LogDebug("loaduser: bad app key");
				ret.put("code", new Integer(256));	
				return ret;
			}
			
			hostAppId = appKey.substring(0,pos);
			hostAppMm = appKey.substring(pos+1);
			
			// 取随机
			identifier = getRandVal();

			// 生成请求包密码: the challenge comes from the random generator, not the clock
			randStr = Digest.MD5( Long.toString(rand.nextLong()) );
			
			//newappKey
			s2=hostAppId+":";
			s3=Digest.MD5( user + randStr+hostAppMm );
			newAppKey=s2+s3;
			
			req = new BytesBuf(512);
			req.putShort(0);
			req.putByte(8);		
			// Uses the shared routing byte, like authentication and session creation.
			req.putByte(CODE_LOADBALANCE);
			req.putLong(identifier);
    		
			//应用密钥
   			req.putByte(14);  //应用密钥
    		len = newAppKey.length();
    		req.putByte(len+2);
    		req.putString(newAppKey);

   			//用户
   			req.putByte(9);  
    		len = user.length();
    		req.putByte(len+2);
    		req.putString(user);
    		
   			//验证串
   			req.putByte(8);  
    		len = randStr.length();
    		req.putByte(len+2);
    		req.putString(randStr);
    		
    		
    		req.setShort(0,req.getSize());
    		
	    	
	    	if ( sock.sendPacket(req.getData(),req.getSize()) == false ) {
	    		Logger.LogDebug("loaduser: socket send failed");		   			
	    		ret.put("code", new Integer(258));
				return ret;
	    	}
   			    	
			res=null;
			tmpstr = null;
			
	    	do {	 		
	    		//wait
		    	sock.setTimeout(5000);
	    		if ( (res = sock.recvPacket()) == null ) {
	    			Logger.LogDebug("loaduser: receive timeout");	    			
		   			ret.put("code", new Integer(258));
    				return ret;
	    		}
	    		
	    		dataBuf = new Bytes2Types(res,res.length);
    			int pktlen = dataBuf.getShort();
    			int pkttype = dataBuf.getByte();
    			// Replies must carry type 8.
    			if ( (pkttype != 8) 
    					|| ( res.length != pktlen ) ) {
    				Logger.LogDebug("loaduser: packet length mismatch: "+res.length+" <> "+pktlen);	    			
    				continue;
    			}
    			
    			code = dataBuf.getByte();
    			long retIdentifier = dataBuf.getLong();   
    			if ( identifier == retIdentifier )
    				break;
    			else {
    				Logger.LogDebug("loaduser: packet identifier mismatch: "+identifier+" <> "+retIdentifier);	    			
    				continue;
    			}
	    	} while (true);
	    	
    		if ( code != 0 ) {
    			Logger.LogDebug( "loaduser: server return: "+code );    			
	    		// Err occur
	    		switch (code) {
	    		case 0x1:
	    		case 0x2:
	    		case 0x3:
	    			code = 258;
	    			break;
	    		case 0x04:
	    			code = 258;
	    			break;
	    		case 0x05:
	    			code = 256;
	    			break;
	    		case 0x06:
	    			code = 261;
	    			break;
	    		default:
	    			code = 258;
	    			break;
	    		}
	    		ret.put("code", new Integer(code));
	    		return ret;
    		}

    		ret.put("code", new Integer(0));
    		StringBuffer roles = new StringBuffer(100);

    		do {
	    		int valType = dataBuf.getByte();
	    		int valLen = dataBuf.getByte();	    		
	    		if ( valType < 0 )
	    			break;
	    		if ( valLen < 0 )
	    			break;
	    		
	    		switch (valType) {
	    		case 1:
	    			tmpstr = dataBuf.getString(valLen-2); 
		    		ret.put("zjh", tmpstr);
		    		break;
	    		case 2:
	    			tmpstr = dataBuf.getString(valLen-2); 
		    		ret.put("yhm", tmpstr);
		    		break;
		    	case 4:
    				tmpstr = dataBuf.getString(valLen-2);    			
		    		ret.put("xm", tmpstr);
		    		break;
		        case 5:
    				tmpstr = dataBuf.getString(valLen-2);    			
		    		ret.put("yhlb", tmpstr);
		    		break;
	    		case 6:
    				tmpstr = dataBuf.getString(valLen-2);    			
		    		ret.put("dw", tmpstr);	    			    					    					    					    		
		    		break;
	    		case 7:
	    			t = dataBuf.getInt();
		    		ret.put("yhzt", new Integer((int)t));	    			    			
		    		break;
	    		case 13:
	    			tmpstr = dataBuf.getString(valLen-2);
		    		ret.put("email", tmpstr);	    			
		    		break;
	    		case 15:
	    			tmpstr = dataBuf.getString(valLen-2);
		    		ret.put("skey", tmpstr);	    			
		    		break;
	    		case 19:
	    			tmpstr = dataBuf.getString(valLen-2);
		    		ret.put("dwh", tmpstr);	    			
		    		break;	    			
	    		case 21:
	    			tmpstr = dataBuf.getString(valLen-2);
		    		ret.put("md5mm", tmpstr);	    			
		    		break;
	    		case 23:
	    			// 角色信息
					tmpstr = dataBuf.getString(valLen-2);    			
					roles.append(tmpstr);
					break;

	    		default:
	    			dataBuf.getBytes(valLen-2);
	    			break;
	    		}
    		} while ( true );
    		
    		if ( roles.length() > 0 ) {
    			ret.put("roles", roles.toString());
    		}
    		return ret;
		}	    		
		catch ( Exception ex) {
			Logger.LogError(ex);
		}
		finally {
			if ( sock != null )
				sock.close();
		}
		return null;
	}

	/**
	 * Sets a new PIN for account zjh without the old one. The request carries MD5(newpin) under
	 * tag 18 and binds it into the app-key digest with the challenge and secret. Codes: 1280 for a
	 * bad app key, 1282 for send failure or timeout, server status 3 or unknown 1282, 4 gives
	 * 1281, 5 gives 1280, 0 on success; exceptions return null.
	 */
	static public Hashtable<String, ?> resetMD5Pin(String serverIp, int serverPort, String appKey, String zjh, String newpin) {
        Bytes2Types dataBuf;
        Hashtable<String,Object> ret;
        UDPClientSocket sock = new UDPClientSocket(serverIp,serverPort);

        try {
            int pos;
            long identifier=0;
            String hostAppId=null,newAppKey,randStr=null;
            String hostAppMm=null,newmd5mm=null;
            String s2,s3;
            byte[] res=null;
            BytesBuf req;
            int len,code;

            if ( inited == false )
                calnonoInit();

            ret = new Hashtable<String,Object>();

            pos = appKey.indexOf(':');
            if ( pos < 0 ) {
                Logger.LogDebug("resetmd5pin: bad app key");
                ret.put("code", new Integer(1280));
                return ret;
            }

            hostAppId = appKey.substring(0,pos);
            hostAppMm = appKey.substring(pos+1);

            // 取随机
            identifier = getRandVal();

            // 生成请求包密码

            randStr = Digest.MD5( Long.toString(rand.nextLong()) );
            // The new PIN is hashed once and sent unsalted; the challenge salts only the app-key
            // digest.
            newmd5mm = Digest.MD5(newpin);

            //newappKey
            s2=hostAppId+":";
            s3=Digest.MD5( zjh+randStr+hostAppMm+newmd5mm );
            newAppKey=s2+s3;

            req = new BytesBuf(512);
            req.putShort(0);
            // Type byte 9 with the routing byte fixed at 0.
            req.putByte(9);
            req.putByte(0);
            req.putLong(identifier);

            //应用密钥
            req.putByte(14);  //应用密钥
            len = newAppKey.length();
            req.putByte(len+2);
            req.putString(newAppKey);

            //用户
            req.putByte(1);
            len = zjh.length();
            req.putByte(len+2);
            req.putString(zjh);

            // 新密码
            req.putByte(18);
            len = newmd5mm.length();
            req.putByte(len+2);
            req.putString(newmd5mm);

            //验证串
            req.putByte(8);
            len = randStr.length();
            req.putByte(len+2);
            req.putString(randStr);

            req.setShort(0,req.getSize());

            if ( sock.sendPacket(req.getData(),req.getSize()) == false ) {
                Logger.LogDebug("resetmd5pin: socket send failed");
                ret.put("code", new Integer(1282));
                return ret;
            }

            res=null;

            do {
                //wait
                sock.setTimeout(5000);
                if ( (res = sock.recvPacket()) == null ) {
                    Logger.LogDebug("resetmd5pin: receive timeout");
                    ret.put("code", new Integer(1282));
                    return ret;
                }

                dataBuf = new Bytes2Types(res,res.length);
                int pktlen = dataBuf.getShort();
                int pkttype = dataBuf.getByte();
                if ( (pkttype != 9)
                        || ( res.length != pktlen ) ) {
                    Logger.LogDebug("resetmd5pin: packet length mismatch: "+res.length+" <> "+pktlen);
                    continue;
                }

                code = dataBuf.getByte();
                long retIdentifier = dataBuf.getLong();
                if ( identifier == retIdentifier )
                    break;
                else {
                    Logger.LogDebug("resetmd5pin: packet identifier mismatch: "+identifier+" <> "+retIdentifier);
                    continue;
                }
            } while (true);

            // Unlike calnonoChangePassword, both outcomes fall through to the single return below.
            if ( code != 0 ) {
                Logger.LogDebug( "resetmd5pin: server return: "+code );
                switch (code) {
                    case 3:
                        ret.put("code", new Integer(1282));
                        break;
                    case 4:
                        ret.put("code", new Integer(1281));
                        break;
                    case 5:
                        ret.put("code", new Integer(1280));
                        break;
                    default:
                        ret.put("code", new Integer(1282));
                        break;
                }
            }
            else {
                ret.put("code", new Integer(code));
            }

            return ret;
        }
        catch ( Exception ex) {
            Logger.LogError(ex);
        }
        finally {
            if ( sock != null )
                sock.close();
        }
        return null;
    }

    /**
     * Same flow as resetMD5Pin but for a password: type byte 10, with the new digest under tag 16
     * instead of 18, and the same code mapping.
     */
    static public Hashtable<String, ?> resetPassword(String serverIp, int serverPort, String appKey, String zjh, String newmm) {
        Bytes2Types dataBuf;
        Hashtable<String,Object> ret;
        UDPClientSocket sock = new UDPClientSocket(serverIp,serverPort);

        try {
            int pos;
            long identifier=0;
            String hostAppId=null,newAppKey,randStr=null;
            String hostAppMm=null,newmd5mm=null;
            String s2,s3;
            byte[] res=null;
            BytesBuf req;
            int len,code;

            if ( inited == false )
                calnonoInit();

            ret = new Hashtable<String,Object>();

            pos = appKey.indexOf(':');
            if ( pos < 0 ) {
                Logger.LogDebug("resetpassword: bad app key");
                ret.put("code", new Integer(1280));
                return ret;
            }

            hostAppId = appKey.substring(0,pos);
            hostAppMm = appKey.substring(pos+1);

            // 取随机
            identifier = getRandVal();

            // 生成请求包密码

            randStr = Digest.MD5( Long.toString(rand.nextLong()) );
            newmd5mm = Digest.MD5(newmm);

            //newappKey
            s2=hostAppId+":";
            // Same digest order as the PIN reset: account, challenge, secret, new digest.
            s3=Digest.MD5( zjh+randStr+hostAppMm+newmd5mm );
            newAppKey=s2+s3;

            req = new BytesBuf(512);
            req.putShort(0);
            req.putByte(10);
            req.putByte(0);
            req.putLong(identifier);

            //应用密钥
            req.putByte(14);  //应用密钥
            len = newAppKey.length();
            req.putByte(len+2);
            req.putString(newAppKey);

            //用户
            req.putByte(1);
            len = zjh.length();
            req.putByte(len+2);
            req.putString(zjh);

            // 新密码
            req.putByte(16);
            len = newmd5mm.length();
            req.putByte(len+2);
            req.putString(newmd5mm);

            //验证串
            req.putByte(8);
            len = randStr.length();
            req.putByte(len+2);
            req.putString(randStr);

            req.setShort(0,req.getSize());

            if ( sock.sendPacket(req.getData(),req.getSize()) == false ) {
                Logger.LogDebug("resetpassword: socket send failed");
                ret.put("code", new Integer(1282));
                return ret;
            }

            res=null;

            do {
                //wait
                sock.setTimeout(5000);
                if ( (res = sock.recvPacket()) == null ) {
                    Logger.LogDebug("resetpassword: receive timeout");
                    ret.put("code", new Integer(1282));
                    return ret;
                }

                dataBuf = new Bytes2Types(res,res.length);
                int pktlen = dataBuf.getShort();
                int pkttype = dataBuf.getByte();
                // Replies must carry type 10.
                if ( (pkttype != 10)
                        || ( res.length != pktlen ) ) {
                    Logger.LogDebug("resetpassword: packet length mismatch: "+res.length+" <> "+pktlen);
                    continue;
                }

                code = dataBuf.getByte();
                long retIdentifier = dataBuf.getLong();
                if ( identifier == retIdentifier )
                    break;
                else {
                    Logger.LogDebug("resetpassword: packet identifier mismatch: "+identifier+" <> "+retIdentifier);
                    continue;
                }
            } while (true);

            if ( code != 0 ) {
                Logger.LogDebug( "resetpassword: server return: "+code );
                switch (code) {
                    case 3:
                        ret.put("code", new Integer(1282));
                        break;
                    case 4:
                        ret.put("code", new Integer(1281));
                        break;
                    case 5:
                        ret.put("code", new Integer(1280));
                        break;
                    default:
                        ret.put("code", new Integer(1282));
                        break;
                }
            }
            else {
                ret.put("code", new Integer(code));
            }

            return ret;
        }
        catch ( Exception ex) {
            Logger.LogError(ex);
        }
        finally {
            if ( sock != null )
                sock.close();
        }
        return null;
    }
}
