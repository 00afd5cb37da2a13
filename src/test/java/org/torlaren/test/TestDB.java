package org.torlaren.test;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.servlet.http.Cookie;
import javax.naming.spi.InitialContextFactory;

import org.h2.jdbcx.JdbcDataSource;
import org.h2.tools.RunScript;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;
import org.torlaren.taglib.auth.LoginTag;

import authserver.AuthServer;

/**
 * One H2 database in Oracle mode for all tests, loaded with the shipped schema and example data,
 * and bound as java:comp/env/jdbc/OracleDB as the container binds it; a second, empty one is
 * bound as jdbc/Other.
 */
public class TestDB implements InitialContextFactory
{
    /**
     * DB_CLOSE_DELAY=-1 keeps each in-memory database alive after its last connection closes.
     * Without it, the data loaded by RunScript would vanish as soon as that connection closed.
     */
    public static final String URL = "jdbc:h2:mem:test;MODE=Oracle;DB_CLOSE_DELAY=-1";
    public static final String OTHER_URL = "jdbc:h2:mem:other;MODE=Oracle;DB_CLOSE_DELAY=-1";
    private static JdbcDataSource dataSource;
    private static JdbcDataSource other;
    private static AuthServer authServer;

    public static synchronized JdbcDataSource start() throws SQLException
    {
        // The null check together with synchronized makes the scripts run once, even when test
        // threads call start at the same time.
        if (dataSource == null) {
            dataSource = new JdbcDataSource();
            dataSource.setURL(URL);
            dataSource.setUser("sa");
            // The example data is loaded last, after both table scripts. The other database gets
            // only the h2-tab script.
            RunScript.execute(URL, "sa", "", "classpath:/sql/torlaren-schema.sql", StandardCharsets.UTF_8, false);
            RunScript.execute(URL, "sa", "", "classpath:/sql/h2-tab.sql", StandardCharsets.UTF_8, false);
            RunScript.execute(URL, "sa", "", "classpath:/sql/example-data.sql", StandardCharsets.UTF_8, false);
            other = new JdbcDataSource();
            other.setURL(OTHER_URL);
            other.setUser("sa");
            RunScript.execute(OTHER_URL, "sa", "", "classpath:/sql/h2-tab.sql", StandardCharsets.UTF_8, false);
            // From here on, every new InitialContext in the JVM is created by getInitialContext
            // below.
            System.setProperty(Context.INITIAL_CONTEXT_FACTORY, TestDB.class.getName());
            try {
                authServer = authServer();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            execute("UPDATE org_torlaren_sysconf SET item_value='" + authServer.getPort()
                    + "' WHERE section_name='Auth' AND item_name='AuthPort'");
        }
        return dataSource;
    }

    public static void execute(String sql) throws SQLException
    {
        // Going through start means the first SQL run by any test also builds the fixtures.
        execute(start(), sql);
    }

    public static void execute(JdbcDataSource db, String sql) throws SQLException
    {
        try (Connection c = db.getConnection()) {
            c.createStatement().execute(sql);
        }
    }

    /** A new authentication stand-in on a free loopback port, with the shipped data file. */
    public static AuthServer authServer() throws java.io.IOException
    {
        // Port 0 lets the system pick a free loopback port. The data file path is resolved against
        // the working directory.
        AuthServer server = new AuthServer(0, "stubs/authserver/users.properties");
        // The constructor marks the thread as a daemon, so the JVM can exit without stopping it.
        server.start();
        return server;
    }

    public static JdbcDataSource other() throws SQLException
    {
        start();
        return other;
    }

    /** Logs in through LoginTag as the login page does; returns the session cookie. */
    public static Cookie login(String user, String pass) throws Exception
    {
        start();
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/login.jsp");
        // The mock request does not derive the servlet path from the URI, so it is set by hand, as
        // in request below.
        request.setServletPath("/login.jsp");
        request.addParameter("user", user);
        request.addParameter("pass", pass);
        MockHttpServletResponse response = new MockHttpServletResponse();
        LoginTag tag = new LoginTag();
        tag.setPageContext(new MockPageContext(new MockServletContext(), request, response));
        tag.setUserFormName("user");
        tag.setPassFormName("pass");
        tag.doEndTag();
        // This gives null if LoginTag set no cookie of that name.
        return response.getCookie("THCICSESSION");
    }

    /** A request to the given path that carries the session cookie. */
    public static MockHttpServletRequest request(String path, Cookie cookie)
    {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", path);
        request.setServletPath(path);
        if (cookie != null)
            request.setCookies(cookie);
        return request;
    }

    @Override
    public Context getInitialContext(Hashtable<?, ?> environment)
    {
        // The proxy answers only lookup; every other Context method returns null. The main source
        // is matched by its full java:comp/env name and the other by the bare "jdbc/Other". Any
        // other name, or a Name object instead of a String, fails the equals checks and throws
        // NameNotFoundException.
        return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Context.class },
                (proxy, method, args) -> {
                    if (!"lookup".equals(method.getName()))
                        return null;
                    if ("java:comp/env/jdbc/OracleDB".equals(args[0]))
                        return dataSource;
                    if ("jdbc/Other".equals(args[0]))
                        return other;
                    throw new NameNotFoundException(String.valueOf(args[0]));
                });
    }
}
