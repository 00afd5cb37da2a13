/*
 * Exercises the calnono client calls (Auth, Roam, LoginLog) against an AuthServer that TestDB
 * starts on its own port. It also runs the application's login and RoamTag against the server its
 * settings name at appPort. All tests share one running server and its accounts, and JUnit fixes
 * no test order, so a test that changes credentials puts them back. Tickets made on appPort are
 * the application's own; tickets made on port stand for a foreign server.
 */
package calnono;

import static org.junit.Assert.*;

import java.util.Hashtable;
import java.util.List;

import javax.servlet.jsp.JspException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;
import org.torlaren.auth.UserInfo;
import org.torlaren.net.Bytes2Types;
import org.torlaren.net.BytesBuf;
import org.torlaren.test.TestDB;

import authserver.AuthServer;
import calnono.taglib.RoamTag;

/** The calnono calls against their own authentication stand-in, and the server login in the application. */
public class CalnonoTest
{
    private static final String IP = "127.0.0.1", KEY = "demo:demosecret";
    private static int port, appPort;

    @BeforeClass
    public static void server() throws Exception
    {
        AuthServer server = TestDB.authServer();
        port = server.getPort();
        TestDB.start(); // the application's settings name its own stand-in, not this one
        appPort = org.torlaren.sysconf.SysConfig.getSysconfInt("Auth", "AuthPort", 0);
    }

    /**
     * Unboxes the reply's code, where 0 means success in these tests; a reply without a code fails
     * with a NullPointerException.
     */
    private static int code(Hashtable<String, ?> answer)
    {
        return (Integer) answer.get("code");
    }

    @Test
    public void packetValuesReadBackAsWritten()
    {
        // Writes an int and a string into a growable buffer and reads both back over the filled
        // size; -1 checks that the sign survives the round trip.
        BytesBuf buf = new BytesBuf(16);
        buf.putInt(-1);
        buf.putString("王");
        Bytes2Types in = new Bytes2Types(buf.getData(), buf.getSize());
        assertEquals(-1, in.getInt());
        assertEquals("王", in.getString(2));
    }

    @Test
    public void authenticateByPasswordAndPin()
    {
        // A password login returns the account's fields, including a skey whose server id reads as
        // 1.
        Hashtable<String, ?> answer = Auth.calnonoAuth(IP, port, KEY, "wang", "wang123");
        assertEquals(0, code(answer));
        assertEquals("u1001", answer.get("zjh"));
        assertEquals("王五", answer.get("xm"));
        assertEquals("student", answer.get("roles"));
        assertEquals(0, answer.get("yhzt"));
        assertEquals(1, Auth.getServerIdBySession((String) answer.get("skey")));
        // A PIN login goes by account id rather than by user name.
        assertEquals(0, code(Auth.calnonoAuthByPIN(IP, port, KEY, "u1001", "1234")));

        // A wrong password and an unknown name give the same 258, and a bad application secret
        // gives 256. The other account gets 261, the same code it gets when its info is loaded
        // below.
        assertEquals(258, code(Auth.calnonoAuth(IP, port, KEY, "wang", "wrong")));
        assertEquals(258, code(Auth.calnonoAuth(IP, port, KEY, "nobody", "x")));
        assertEquals(256, code(Auth.calnonoAuth(IP, port, "demo:badsecret", "wang", "wang123")));
        assertEquals(261, code(Auth.calnonoAuth(IP, port, KEY, "li", "li123")));
    }

    @Test
    public void sessionsRenewTicketsAndRoam()
    {
        // A session made from a name alone, with no password, can be renewed; an unknown key gets
        // 513.
        String skey = (String) Auth.calnonoCreateSession(IP, port, KEY, "wang").get("skey");
        assertEquals(0, Auth.calnonoRenewSessionKey(IP, port, KEY, skey, "u1001"));
        assertEquals(513, Auth.calnonoRenewSessionKey(IP, port, KEY, "01unknown", "u1001"));

        Hashtable<String, ?> answer = Auth.calnonoNewTicket(IP, port, KEY, skey, "demo", "u1001", IP);
        assertEquals(0, code(answer));
        String ticket = (String) answer.get("ticket");
        assertEquals(IP, Roam.getRoamServer(ticket).get(0));
        assertEquals("ticket of another server", 1026, code(Roam.calnonoCheckTicket(ticket, KEY, IP)));
        ticket = ticket(appPort);
        // A check with a null client address fails without spending the ticket, since the next
        // check with the address still succeeds; a third check then finds the ticket used.
        assertEquals("failed check", "code=", Roam.calnonoCheckTicketStr(ticket, KEY, null));
        assertEquals("code=0:zjh=u1001:yhm=wang:xm=王五:yhlb=S:dw=计算中心:email=wang@example.org",
                Roam.calnonoCheckTicketStr(ticket, KEY, IP));
        assertEquals("used ticket", 1027, code(Roam.calnonoCheckTicket(ticket, KEY, IP)));
        assertEquals(1026, code(Roam.calnonoCheckTicket("forged", KEY, IP)));
        assertEquals(772, code(Auth.calnonoNewTicket(IP, port, "demo:bad", skey, "demo", "u1001", IP)));

        // Loading info returns the account's fields but no session key.
        Hashtable<String, ?> info = Auth.calnonoLoadUserInfo(IP, port, KEY, "u1002");
        assertEquals(261, code(info));
        info = Auth.calnonoLoadUserInfo(IP, port, KEY, "u1001");
        assertEquals("计算中心", info.get("dw"));
        assertNull(info.get("skey"));
    }

    @Test
    public void passwordsAndPinsChangedAndReset()
    {
        // A wrong old password gives 1281, as does a reset for an unknown user; a bad secret on a
        // PIN change gives 1280. The two closing changes restore li123 and 5678 for the other
        // tests.
        assertEquals(1281, code(Auth.calnonoChangePassword(IP, port, KEY, "u1002", "wrong", "new")));
        assertEquals(0, code(Auth.calnonoChangePassword(IP, port, KEY, "u1002", "li123", "li456")));
        assertEquals(0, code(Auth.calnonoChangePIN(IP, port, KEY, "u1002", "5678", "8765")));
        assertEquals(1280, code(Auth.calnonoChangePIN(IP, port, "demo:bad", "u1002", "8765", "1111")));
        assertEquals(0, code(Auth.resetPassword(IP, port, KEY, "u1002", "reset1")));
        assertEquals(0, code(Auth.resetMD5Pin(IP, port, KEY, "u1002", "0000")));
        assertEquals(1281, code(Auth.resetPassword(IP, port, KEY, "nobody", "x")));
        assertEquals(0, code(Auth.calnonoChangePassword(IP, port, KEY, "u1002", "reset1", "li123")));
        assertEquals(0, code(Auth.calnonoChangePIN(IP, port, KEY, "u1002", "0000", "5678")));
    }

    @Test
    public void loginLogLoadedAndParsed()
    {
        Auth.calnonoAuth(IP, port, KEY, "wang", "bad");
        // One failed login and then one good login with a client address, so the last two log
        // records are this pair.
        String skey = (String) Auth.calnonoAuth(IP, port, KEY, "wang", "wang123", "10.1.2.3").get("skey");
        Hashtable<String, ?> answer = LoginLog.calnonoLoadLoginLog(IP, port, KEY, skey, 0);
        List<LoginRecord> records = LoginLog.parseLoginLog(answer);
        LoginRecord last = records.get(records.size() - 1);
        assertEquals("u1001", last.getZjh());
        assertEquals("10.1.2.3", last.getIpaddr());
        assertEquals("demo", last.getAppName());
        assertFalse(last.isFailed());
        assertTrue(records.get(records.size() - 2).isFailed());
        assertEquals(260, code(LoginLog.calnonoLoadLoginLog(IP, port, "demo:bad", skey, 0)));
    }

    @Test
    public void serverOnlyUserLogsInAndRoams() throws Exception
    {
        assertNotNull(TestDB.login("wang", "wang123"));
        assertNotNull("local fallback", TestDB.login("user1", "user123"));

        // Reused across requests the way a pooled tag is, so any state left by one doEndTag would
        // show in the next request.
        RoamTag tag = new RoamTag(); // used for every request, as a container pools it
        String ticket = ticket(appPort);
        assertEquals("u1001", ((UserInfo) roam(tag, ticket).getAttribute("userInfo")).getUserId());
        assertNotNull("next ticket", roam(tag, ticket(appPort)).getAttribute("userInfo"));
        for (String refused : new String[] { ticket, ticket(port) }) { // used, or of another server
            try {
                roam(tag, refused);
                fail("ticket accepted");
            } catch (JspException e) {
                assertEquals("用户名或密码错误", e.getMessage());
            }
        }
    }

    /**
     * Creates a session on the given server and asks that server for a ticket for app demo and
     * account u1001.
     */
    private static String ticket(int serverPort)
    {
        String skey = (String) Auth.calnonoCreateSession(IP, serverPort, KEY, "wang").get("skey");
        return (String) Auth.calnonoNewTicket(IP, serverPort, KEY, skey, "demo", "u1001", IP).get("ticket");
    }

    /**
     * Sets a fresh page context and the tag's properties each time, runs doEndTag and returns the
     * request; a successful roam leaves userInfo on it.
     */
    private static MockHttpServletRequest roam(RoamTag tag, String ticket) throws JspException
    {
        MockHttpServletRequest request = TestDB.request("/roam.jsp", null);
        request.addParameter("ticket", ticket);
        tag.setPageContext(new MockPageContext(new MockServletContext(), request, new MockHttpServletResponse()));
        tag.setAppName("DEMO");
        tag.setRoamAppId(KEY);
        tag.setTicketName("ticket");
        tag.doEndTag();
        return request;
    }
}
