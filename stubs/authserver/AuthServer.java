/*
 * Stand-in for the calnono authentication server, a sign-in service that cannot be had here.
 * It answers the UDP requests that calnono.Auth, calnono.Roam and calnono.LoginLog send, on the
 * loopback address, with users, PINs and application keys read from a data file (see
 * users.properties beside it). It keeps sessions, one-time roam tickets, password and PIN changes
 * and each user's login log in memory. Every answer is worked out from the request and that state.
 *
 * Start: java -cp target/classes authserver.AuthServer <port> <data file>
 */
package authserver;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

import org.torlaren.crypt.Base64;
import org.torlaren.crypt.Digest;
import org.torlaren.net.Bytes2Types;
import org.torlaren.net.BytesBuf;

public class AuthServer extends Thread
{
    /** Answer codes: done, bad request, failure, unknown user or wrong secret, bad app key, disabled. */
    static final int OK = 0, BAD_REQUEST = 1, FAILED = 3, WRONG = 4, BAD_APP_KEY = 5, DISABLED = 6;

    private static final Charset GBK = Charset.forName("GBK");
    private final DatagramSocket socket;
    private final int serverId;
    private final Properties apps = new Properties();
    /** zjh -> yhm, xm, yhlb, dw, status, email, MD5 password, MD5 PIN, roles. */
    private final Map<String, String[]> users = new HashMap<String, String[]>();
    private final Map<String, String> sessions = new HashMap<String, String>();
    /** ticket -> zjh, application id, user address. */
    private final Map<String, String[]> tickets = new HashMap<String, String[]>();
    private final Map<String, StringBuilder> logs = new HashMap<String, StringBuilder>();
    private final SecureRandom random = new SecureRandom();

    /** Listens on 127.0.0.1 at the port (0: any free one). */
    public AuthServer(int port, String dataFile) throws IOException
    {
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        Properties data = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
            data.load(in);
        }
        serverId = Integer.parseInt(data.getProperty("server.id", "1"));
        for (String name : data.stringPropertyNames()) {
            if (name.startsWith("app."))
                apps.setProperty(name.substring(4), data.getProperty(name));
            else if (name.startsWith("user."))
                users.put(name.substring(5), data.getProperty(name).split("\\|", -1));
        }
        setDaemon(true);
    }

    public int getPort()
    {
        return socket.getLocalPort();
    }

    public static void main(String[] args) throws IOException
    {
        AuthServer server = new AuthServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("Authentication stand-in listening on 127.0.0.1:" + server.getPort());
        server.run();
    }

    public void run()
    {
        byte[] buffer = new byte[65536];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] answer = answer(packet.getData(), packet.getLength(), packet.getAddress());
                if (answer != null)
                    socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (IOException e) {
                if (!socket.isClosed())
                    e.printStackTrace();
            }
        }
    }

    private synchronized byte[] answer(byte[] data, int length, InetAddress from)
    {
        Bytes2Types in = new Bytes2Types(data, length);
        if (in.getShort() != length)
            return null;
        int type = in.getByte();
        in.getByte();
        long identifier = in.getLong();
        Map<Integer, String> fields = new HashMap<Integer, String>();
        int fieldType;
        while ((fieldType = in.getByte()) >= 0) {
            int fieldLength = in.getByte();
            if (fieldLength < 2)
                break;
            fields.put(fieldType, in.getString(fieldLength - 2));
        }
        BytesBuf out = header(type, OK, identifier);
        int code;
        try {
            code = handle(type, fields, from, out);
        } catch (RuntimeException e) {
            code = BAD_REQUEST;
        }
        if (code != OK)
            out = header(type, code, identifier);
        out.setShort(0, out.getSize());
        return out.getData();
    }

    private static BytesBuf header(int type, int code, long identifier)
    {
        BytesBuf out = new BytesBuf(4096);
        out.putShort(0);
        out.putByte(type);
        out.putByte(code);
        out.putLong(identifier);
        return out;
    }

    private int handle(int type, Map<Integer, String> f, InetAddress from, BytesBuf out)
    {
        String user = f.get(1), rand = f.get(8), skey = f.get(15);
        switch (type) {
        case 2: // login by password (field 3) or PIN (field 17)
        case 7: // create a session
        case 8: // load user info
            String zjh = find(f.get(9));
            if (!keyOk(f, secret -> f.get(9) + rand + secret))
                return BAD_APP_KEY;
            if (zjh == null)
                return WRONG;
            String[] u = users.get(zjh);
            if (type == 2) {
                boolean pin = f.containsKey(17);
                String proof = pin ? f.get(17) : f.get(3);
                boolean ok = proof != null && proof.equals(Digest.MD5(rand + u[pin ? 7 : 6]));
                log(zjh, f.containsKey(12) ? f.get(12) : from.getHostAddress(), appId(f), ok);
                if (!ok)
                    return WRONG;
            }
            if (!"0".equals(u[4]))
                return DISABLED;
            putUser(out, zjh);
            if (type != 8) {
                String key = String.format("%02x", serverId) + Digest.MD5(Long.toString(random.nextLong())).substring(2, 20);
                sessions.put(key, zjh);
                putString(out, 15, key);
                putInt(out, 20, serverId);
            }
            return OK;
        case 5: // renew a session key
            if (!keyOk(f, secret -> skey + user + secret))
                return BAD_APP_KEY;
            return (user != null && user.equals(sessions.get(skey))) ? OK : WRONG;
        case 4: // new roam ticket
            if (!keyOk(f, secret -> skey + user + f.get(11) + f.get(12) + secret))
                return BAD_APP_KEY;
            if (user == null || !user.equals(sessions.get(skey)))
                return WRONG;
            String ticket = ticket();
            tickets.put(ticket, new String[] { user, f.get(11), f.get(12) });
            putString(out, 10, ticket);
            return OK;
        case 3: // roam ticket check, once per ticket
            if (!keyOk(f, secret -> f.get(10) + f.get(12) + secret))
                return BAD_APP_KEY;
            String[] t = tickets.remove(f.get(10));
            String target = f.get(11).split(":")[0];
            if (t == null || !t[1].equals(target) || !t[2].equals(f.get(12)))
                return WRONG;
            putUser(out, t[0]);
            return OK;
        case 6: // change password (3 -> 16) or PIN (17 -> 18)
        case 9: // reset PIN
        case 10: // reset password
            boolean pin = f.containsKey(18);
            String newMd5 = f.get(pin ? 18 : 16);
            if (!keyOk(f, secret -> user + rand + secret + newMd5))
                return BAD_APP_KEY;
            String[] v = users.get(user);
            if (v == null || newMd5 == null)
                return WRONG;
            if (type == 6 && !Digest.MD5(rand + v[pin ? 7 : 6]).equals(f.get(pin ? 17 : 3)))
                return WRONG;
            v[pin ? 7 : 6] = newMd5;
            return OK;
        case 11: // login log of the session's user
            if (!keyOk(f, secret -> rand + skey + secret))
                return BAD_APP_KEY;
            String owner = sessions.get(skey);
            if (owner == null)
                return WRONG;
            putString(out, 1, owner);
            String text = logs.containsKey(owner) ? logs.get(owner).toString() : "";
            for (int i = 0; i < text.length(); i += 200)
                putString(out, 24, text.substring(i, Math.min(text.length(), i + 200)));
            return OK;
        default:
            return BAD_REQUEST;
        }
    }

    /** Field 14 is "id:" + MD5 of the call's values with the application's secret among them. */
    private boolean keyOk(Map<Integer, String> f, Function<String, String> signed)
    {
        String key = f.get(14);
        int pos = (key == null) ? -1 : key.indexOf(':');
        String secret = (pos < 0) ? null : apps.getProperty(key.substring(0, pos));
        return secret != null && key.substring(pos + 1).equals(Digest.MD5(signed.apply(secret)));
    }

    private static String appId(Map<Integer, String> f)
    {
        return f.get(14).split(":")[0];
    }

    /** A user by id (zjh) or user name (yhm). */
    private String find(String name)
    {
        if (users.containsKey(name))
            return name;
        for (Map.Entry<String, String[]> e : users.entrySet())
            if (e.getValue()[0].equals(name))
                return e.getKey();
        return null;
    }

    private void log(String zjh, String ip, String app, boolean ok)
    {
        StringBuilder log = logs.computeIfAbsent(zjh, k -> new StringBuilder());
        if (log.length() > 0)
            log.append(';');
        log.append(ip).append(',').append(System.currentTimeMillis() / 1000).append(',')
                .append(Base64.encodeStandard(app.getBytes(GBK))).append(',').append(ok ? 0 : 1);
    }

    /** Address, port and a check of both in 12 Base64 characters, the server id in hex, a random part. */
    private String ticket()
    {
        byte[] b = new byte[9];
        System.arraycopy(socket.getLocalAddress().getAddress(), 0, b, 0, 4);
        b[4] = (byte) (getPort() >> 8);
        b[5] = (byte) getPort();
        b[6] = 'x';
        b[7] = (byte) 0xE9;
        b[8] = 'l';
        System.arraycopy(Digest.MD5(b, 9), 6, b, 6, 3);
        return Base64.encodeStandard(b).replace('+', '@') + String.format("%02x", serverId)
                + Digest.MD5(Long.toString(random.nextLong())).substring(0, 16);
    }

    private void putUser(BytesBuf out, String zjh)
    {
        String[] u = users.get(zjh);
        putString(out, 1, zjh);
        putString(out, 2, u[0]);
        putString(out, 4, u[1]);
        putString(out, 5, u[2]);
        putString(out, 6, u[3]);
        putInt(out, 7, Integer.parseInt(u[4]));
        putString(out, 13, u[5]);
        if (u[8].length() > 0)
            putString(out, 23, u[8]);
    }

    private static void putString(BytesBuf out, int type, String value)
    {
        byte[] b = value.getBytes(GBK);
        out.putByte(type);
        out.putByte(b.length + 2);
        out.putBytes(b, b.length);
    }

    private static void putInt(BytesBuf out, int type, int value)
    {
        out.putByte(type);
        out.putByte(6);
        out.putInt(value);
    }
}
