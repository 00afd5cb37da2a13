/*
 * Opens a JDBC connection on demand by looking up a DataSource through JNDI. A table maps pool
 * aliases from the XML config to JNDI names and is loaded once for the class, on first
 * construction. getConnection caches the Connection until close, which clears it so the next call
 * fetches a new one. At debug levels from DEBUG_AUTOCLEAN up, each opened connection records its
 * call stack, joins a static list of active connections and gets a named PoolTimer, which close
 * cancels.
 */
package org.torlaren.db;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;
import javax.sql.DataSource;

import org.torlaren.system.Logger;
import org.torlaren.system.SystemTimer;
import org.torlaren.system.XMLConfig;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * JNDI JDBC connection的封装
 *
 */

public class DBConnection {

    protected Connection connection = null;
    protected String laststmt = new String();
    protected String poolName = null;
    protected String callstack = new String();
    /**
     * Set when a connection is opened under tracking and refreshed whenever a statement is
     * prepared at tracking levels.
     */
    protected java.sql.Time lastuse = null;
    /**
     * Class-wide counter, changed only under the DBConnection class lock; it gives each tracked
     * connection an id starting at 1, used in the timer name "DBPool<id>".
     */
    private static int dbcount = 0;
    private int id = 0;

    //超时强迫关闭
    private int timeout = 300000;
    public final static int DEBUG_ALL = 9;
    public final static int DEBUG_AUTOCLEAN = 2;
    public final static int DEBUG_ERROR = 1;
    public final static int DEBUG_NONE = 0;
    /**
     * Static, so setDebug on any instance changes the level for every instance.
     */
    private static int debug = DEBUG_ERROR;

    /**
     * Applied to each connection as it is fetched, so a value set before getConnection still takes
     * effect.
     */
    private boolean isautocommit = true;

    /**
     * volatile, so other threads see the table only after getPoolConfig has finished filling it
     * and assigned it.
     */
    private static volatile Hashtable poolList = null;
    private static Vector activePool = new Vector();
    /**
     * Delay handed to SystemTimer.schedule for a tracked connection's PoolTimer; both constructors
     * set timeout to it, and setTimeout must run before getConnection to change it.
     */
    private static final int DEFAULT_TIMEOUT = 300000;

    /**
     * 构造函数 数据源为默认值
     */
    public DBConnection() {
        if (poolList == null) //初始化
            getPoolConfig();

        this.poolName = (String)poolList.get("default");
        this.timeout = DEFAULT_TIMEOUT;
    }

    /**
     * 构造函数 数据源为指定pool
     * @param pool 池名称
     */
    public DBConnection(String pool) {
        if (poolList == null) //初始化
            getPoolConfig();
        // A name not found among the configured aliases is taken as a JNDI name itself; for
        // example, new DBConnection("java:comp/env/jdbc/Other") looks that name up directly.
        this.poolName = (String)poolList.get(pool);
        if (this.poolName == null)
            this.poolName = pool;
        this.timeout = DEFAULT_TIMEOUT;
    }

    /**
     * 设置调试级别
     * @param debug {DEBUG_NONE, DEBUG_ERROR, DEBUG_AUTOCLEAN, DEBUG_ALL}
     */
    public void setDebug(int debug) {
        this.debug = debug;
        // Raising the level to tracking empties the active list, so only connections opened
        // afterwards are listed.
        if (debug >= this.DEBUG_AUTOCLEAN) {
            if (this.activePool == null)
                this.activePool = new Vector();
            this.activePool.clear();
        }
    }

    /**
     * 获取调试级别
     * @return 调试级别
     */
    public int getDebug() {
        return this.debug;
    }

    /**
     * 设置自动提交，默认为true
     * @param autocommit
     */
     
    void setAutoCommit(boolean autocommit) throws SQLException {
        if (connection != null)
            connection.setAutoCommit(autocommit);
        // Kept for the next connection too.
        this.isautocommit = autocommit;
    }

    /**
     * 获取自动提交标志
     * @return true -自动提交 false -非自动提交
     */
    public boolean getAutoCommit() throws SQLException {
        if (connection != null)
            return connection.getAutoCommit();
        // Before a connection exists, this reports the stored flag that getConnection will apply.
        return this.isautocommit;
    }

    /**
     * 提交事务处理
     * @throws SQLException
     */
    public void commit() throws SQLException {
        // Does nothing if no connection has been opened; the same holds for rollback.
        if (connection != null)
            connection.commit();
    }

    /**
     * 回滚事务处理
     * @throws SQLException
     */
    public void rollback() throws SQLException {
        if (connection != null)
            connection.rollback();
    }

    /**
     * 获取JDBC连接
     * @return An SQL Connection to the DataStore
     */
    public Connection getConnection()
    {
        DataSource ds;
        InitialContext ctx;

        if (connection != null)
            return connection;

        // The system properties serve as the JNDI environment, so provider settings come from -D
        // options or System.setProperty.
        Properties env = System.getProperties();

        try
        {
            ctx = new InitialContext(env);
            ds = (DataSource) PortableRemoteObject.narrow
                    ( ctx.lookup(poolName), DataSource.class );
            connection = ds.getConnection();
            connection.setAutoCommit(this.isautocommit);
        }
        catch (NamingException ne)
        {
            // Lookup and connection failures are logged and turned into a null return; both
            // prepareStatement methods turn that null into an SQLException.
            Logger.Log(4,ne);
            return null;
        }
        catch (SQLException se)
        {
            Logger.Log(4,se);
            return null;
        }

        //调试阶段
        if (debug == DEBUG_ALL) {
            try {
                // Throwing and catching an exception here serves only to capture the current stack
                // trace for the log.
                throw new Exception();
            } catch(Exception e) {
                Logger.Log(1, "Get connection:" +
                           Logger.exceptionToString(e));
            }
        }
        if (debug >= DEBUG_AUTOCLEAN) {
            try {
                throw new Exception();
            } catch (Exception e) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                this.callstack = sw.getBuffer().toString();
                this.activePool.add(this);

                PoolTimer myTimer = new PoolTimer(this);
                SystemTimer sysTimer = new SystemTimer();
                lastuse = new java.sql.Time(System.currentTimeMillis());
                // The class lock stops two connections opened at the same time from getting the
                // same id.
                synchronized (DBConnection.class) {
                    dbcount ++;
                    this.id = dbcount;
                }
                myTimer.setID("DBPool" + new Integer(id).toString());
                // The timer name built here is the same one close passes to cancel.
                sysTimer.schedule(myTimer, this.timeout);
            }
        }

        return connection;
    }

    Statement createStatement(int resultSetType, int resultSetConcurrency)
            throws SQLException {
                // Needs getConnection to have run first: unlike prepareStatement, these helpers do
                // not open the connection.
                return connection.createStatement(resultSetType,resultSetConcurrency);
            }

    Statement createStatement()
            throws SQLException {
                return connection.createStatement();
            }

    /**
     * 根据sql创建一个PreparedStatement句柄
     * @param sql sql语句的字串
     * @param resultSetType The type of the resultset to return
     * @param resultSetConcurrency The concurrency mode
     */
    public PreparedStatement prepareStatement(String sql,int resultSetType,int resultSetConcurrency)
            throws SQLException {
                // Opens the connection on demand; a null from getConnection becomes an
                // SQLException naming the pool.
                if (getConnection() == null)
                    throw new SQLException("no connection from pool " + poolName);
                if (this.debug >= DEBUG_AUTOCLEAN) {
                    // The statement text and time of use are kept only at tracking levels.
                    this.laststmt = sql;
                    lastuse = new java.sql.Time(System.currentTimeMillis());
                }
                return connection.prepareStatement(sql,resultSetType,resultSetConcurrency);
            }

    /**
     * 根据sql创建一个PreparedStatement句柄
     * @param sql sql语句的字串
     */
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        if (getConnection() == null)
            throw new SQLException("no connection from pool " + poolName);
        if (this.debug >= DEBUG_AUTOCLEAN) {
            this.laststmt = sql;
            lastuse = new java.sql.Time(System.currentTimeMillis());
        }
        return connection.prepareStatement(sql);
    }

    /**
     * 关闭连接
     */
    public void close()
    {
        try {
            if (connection != null) {
                if (this.debug >= DEBUG_ALL) {
                    try {
                        throw new Exception();
                    } catch(Exception e) {
                        Logger.Log(1, "Close connection:" +
                                Logger.exceptionToString(e));
                    }
                }
                if (this.debug >= DEBUG_AUTOCLEAN)
                    this.activePool.remove(this);

                // A connection already closed elsewhere is not closed again; either way the field
                // is cleared so the next getConnection fetches a fresh one.
                if (connection.isClosed() != true)
                    connection.close();
                connection = null;
            }
        }catch (SQLException e) {
            // Errors while closing are logged, not thrown, so the timer is still cancelled below.
            Logger.Log(4,e);
        }
        if (this.debug >= DEBUG_AUTOCLEAN) {
            SystemTimer sysTimer = new SystemTimer();
            sysTimer.cancel("DBPool" + new Integer(id).toString());
        }
    }

    /**
     * 获取超时值
     */
    public int getTimeout() {
        return this.timeout;
    }

    /**
     * 设置超时值
     * @param timeout
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * 获取连接池配置信息
     */
    private static synchronized void getPoolConfig() {
        // The table is filled before it is shared, so other threads see it whole or not at all.
        if (poolList == null) {
            // The second null check inside the synchronized method stops a thread that waited on
            // the lock from loading the config again.
            Hashtable poolList = new Hashtable();
            Document doc = XMLConfig.getConfigDocument();

            if (doc != null) {
                NodeList nodes = doc.getElementsByTagName("database-pool");
                //对每一个Pool
                for (int i = 0;i < nodes.getLength(); i++) {
                    //pool设置
                    Element el = (Element)nodes.item(i);
                    // Each database-pool element must have name and jndi-name children holding
                    // text; a repeated name overwrites the earlier entry.
                    String myName = el.getElementsByTagName("name").
                        item(0).getFirstChild().getNodeValue();
                    String myJndi = el.getElementsByTagName("jndi-name").
                        item(0).getFirstChild().getNodeValue();
                    poolList.put(myName, myJndi);
                    Logger.LogNotice("Add Database Pool " + myName + ":" + myJndi);
                }
            }

            // When no pool is named default, "default" maps to a built-in JNDI name, so the
            // no-argument constructor always gets a name.
            if (poolList.get("default") == null) {
                poolList.put("default", "java:comp/env/jdbc/OracleDB");
            }
            DBConnection.poolList = poolList;
        }
    }

    /**
     * 获取调试控制用的数据池数据
     * 含义为当前建立的并未关闭的数据库连接
     * @return 活动连接列表
     */
    public Vector getActivePool(){
        // Shared by all instances; it gains entries only while debug is at DEBUG_AUTOCLEAN or
        // above.
        return this.activePool;
    }

    /**
     * 返回从配置文件里获取的连接池信息
     * @return 连接池名称与JNDI名称的对应表
     */
    public Hashtable getPoolList() {
        return this.poolList;
    }

    /**
     * 获取调试控制用的调用堆栈信息
     * @return 调用堆栈字串
     */
    public String getCallstack() {
        return this.callstack;
    }

}
