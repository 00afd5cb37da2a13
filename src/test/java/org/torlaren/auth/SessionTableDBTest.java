/*
 * Logs in three sessions of one user, backdates two of them in the session table, and checks what
 * AuthUser.securityCheck reports for each. The cleanup task SessionTimer is then run at once on a
 * daemon Timer, against the SessionTableDB held in AuthUser's private static sessionTbl. That
 * field is reached by reflection.
 */
package org.torlaren.auth;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Date;

import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.torlaren.system.CICException;
import org.torlaren.test.TestDB;

public class SessionTableDBTest
{
    private static void idle(String sessionid, long seconds) throws Exception
    {
        // lastopertime holds seconds since the epoch, so subtracting 2000 makes the session look
        // idle for 2000 seconds.
        TestDB.execute("UPDATE org_torlaren_session SET lastopertime=" + (System.currentTimeMillis() / 1000 - seconds)
                + " WHERE sessionid='" + sessionid + "'");
    }

    private static int status(Cookie cookie)
    {
        // A check that passes counts as USERFLAG_NORMAL; otherwise the status is the
        // CICException's error number.
        try {
            AuthUser.securityCheck(TestDB.request("/page.jsp", cookie), new MockHttpServletResponse(), "DEMO");
            return UserInfo.USERFLAG_NORMAL;
        } catch (CICException e) {
            return e.getErrorno();
        }
    }

    @Test
    public void sessionsTimeOutAndAreCleaned() throws Exception
    {
        Cookie idleUser = TestDB.login("user1", "user123");
        Cookie oldUser = TestDB.login("user1", "user123");
        Cookie activeUser = TestDB.login("user1", "user123");
        idle(idleUser.getValue(), 2000);
        idle(oldUser.getValue(), 4000);
        assertEquals(UserInfo.USERFLAG_SESSION_TIMEOUT, status(idleUser));
        assertEquals(UserInfo.USERFLAG_NORMAL, status(activeUser));

        // The cleanup task as SessionTableDB schedules it, run now instead of after a minute.
        Field table = AuthUser.class.getDeclaredField("sessionTbl");
        table.setAccessible(true);
        new java.util.Timer(true).schedule(new SessionTimer((SessionTableDB) table.get(null)), new Date());
        // The timer runs on its own thread, so this polls up to 50 times at 100 ms, five seconds
        // in all, until the 4000-second session is gone.
        for (int i = 0; i < 50 && status(oldUser) != UserInfo.USERFLAG_NO_LOGIN; i++)
            Thread.sleep(100);
        assertEquals(UserInfo.USERFLAG_NO_LOGIN, status(oldUser));
        // The 2000-second session outlives cleanup yet still reports a timeout, so the cleanup
        // limit lies between the two idle times.
        assertEquals(UserInfo.USERFLAG_SESSION_TIMEOUT, status(idleUser));
    }
}
