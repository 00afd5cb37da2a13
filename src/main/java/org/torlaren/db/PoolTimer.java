package org.torlaren.db;

import org.torlaren.system.Logger;
import org.torlaren.system.NamedTimerTask;

/**
 * Pool timeout timer object
 *
 */
class PoolTimer extends NamedTimerTask
{
	/**
	 * Constructor
	 * @param conn  Database connection object
	 */
	public PoolTimer(DBConnection conn)
	{
		super();
		this.conn = conn;
	}
	
	/**
	 * Timeout triggered actions
	 */
	public void run() 
	{
		// Logs the last statement, last use and call stack before closing, so whoever held the
		// connection past the timeout can be traced.
		Logger.Log(1, "Pool timeout:stmt:" + conn.laststmt +"\n"
						+ "lastuse:" + conn.lastuse.toString() + "\n"
						+ "call stack:" + conn.callstack);
		conn.close();
	}

	/////////////////////////////////////////////
	//	member variables
	/////////////////////////////////////////////
	DBConnection conn;
}
