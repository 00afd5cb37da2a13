package org.torlaren.test;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.servlet.http.Cookie;
import javax.naming.spi.InitialContextFactory;

import org.h2.jdbcx.JdbcDataSource;
import org.h2.tools.RunScript;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;
import org.torlaren.taglib.auth.LoginTag;

/**
 * One H2 database in Oracle mode for all tests, loaded with the shipped schema and example data,
 * and bound under every JNDI name (as the container binds java:comp/env/jdbc/OracleDB).
 */
public class TestDB implements InitialContextFactory
{
    public static final String URL = "jdbc:h2:mem:test;MODE=Oracle;DB_CLOSE_DELAY=-1";
    private static JdbcDataSource dataSource;

    public static synchronized JdbcDataSource start() throws SQLException
    {
        if (dataSource == null) {
            dataSource = new JdbcDataSource();
            dataSource.setURL(URL);
            dataSource.setUser("sa");
            RunScript.execute(URL, "sa", "", "classpath:/sql/torlaren-schema.sql", StandardCharsets.UTF_8, false);
            RunScript.execute(URL, "sa", "", "classpath:/sql/example-data.sql", StandardCharsets.UTF_8, false);
            System.setProperty(Context.INITIAL_CONTEXT_FACTORY, TestDB.class.getName());
        }
        return dataSource;
    }

    public static void execute(String sql) throws SQLException
    {
        try (Connection c = start().getConnection()) {
            c.createStatement().execute(sql);
        }
    }

    /** Logs in through LoginTag as the login page does; returns the session cookie. */
    public static Cookie login(String user, String pass) throws Exception
    {
        start();
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/login.jsp");
        request.setServletPath("/login.jsp");
        request.addParameter("user", user);
        request.addParameter("pass", pass);
        MockHttpServletResponse response = new MockHttpServletResponse();
        LoginTag tag = new LoginTag();
        tag.setPageContext(new MockPageContext(new MockServletContext(), request, response));
        tag.setUserFormName("user");
        tag.setPassFormName("pass");
        tag.doEndTag();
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
        return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Context.class },
                (proxy, method, args) -> "lookup".equals(method.getName()) ? dataSource : null);
    }
}
