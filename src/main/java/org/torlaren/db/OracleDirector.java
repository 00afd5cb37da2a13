/*
 * Counts the rows a prepared query would return, without fetching them. It takes the SQL and
 * parameters from the result set's current execute state. It wraps that SQL in a count subquery
 * and binds the same parameters again by position. It then reads the single count from the result.
 */
package org.torlaren.db;

import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Hashtable;

public class OracleDirector implements DBDirector
{
	public OracleDirector()
	{
		super();
	}
	/**
	 * Throws if the result set has no connection or no prepared execute state; returns -1 if the
	 * count query yields no row.
	 */
	public int getRowCount(SingleResultSet rs) throws SQLException
	{
		DBConnection conn = rs.getCurrentDBConnection();
		if (conn == null)
			throw new SQLException("no db connection");

		ExecuteState exestate = rs.getCurrentPreparedExecuteState();
		if (exestate == null)
			throw new SQLException("no available prepared statement");

		// For example, "SELECT id FROM t WHERE a=?" becomes "SELECT count(*) as num FROM (SELECT
		// id FROM t WHERE a=?)", so the original placeholders stay in the same order.
		String sql	= "SELECT count(*) as num FROM (" + exestate.getSQL() + ")";
		Hashtable typelist  = exestate.getTypeList();
		Hashtable paramlist = exestate.getParamList();
		// Both tables are keyed by 1-based position, so their sizes must match for every type code
		// to have a value; the check is skipped if either table is null.
		if (typelist != null && paramlist != null && (typelist.size() != paramlist.size()))
			throw new SQLException("bad parameter list");

		PreparedStatement pstmt	= null;
		ResultSet r				= null;
		try
		{
			pstmt	= conn.prepareStatement(sql);
			// Only the type table drives binding, and when it is null no parameters are bound.
			for (int i=0; typelist != null && i<typelist.size(); i++)
			{
				Integer	position	= new Integer(i+1);
				Integer te = (Integer)typelist.get(position);
				
				// parameter type codes: 1 bytes, 2 date, 3 double, 4 int, 5 long,
				// 6 null, 7 object, 8 character stream, 9 string, 10 timestamp
				switch (te.intValue())
				{
					case ExecuteState.SETTYPE_BYTES:
						pstmt.setBytes(i+1, (byte[])paramlist.get(position));
						break;
					case ExecuteState.SETTYPE_DATE:
						pstmt.setDate(i+1, (java.sql.Date)paramlist.get(position));
						break;
					case ExecuteState.SETTYPE_DOUBLE:
						pstmt.setDouble(i+1, ((Double)paramlist.get(position)).doubleValue());
						break;
					case ExecuteState.SETTYPE_INT:
						pstmt.setInt(i+1, ((Integer)paramlist.get(position)).intValue());
						break;
					case ExecuteState.SETTYPE_OBJECT:
						pstmt.setObject(i+1, paramlist.get(position));
						break;
					case ExecuteState.SETTYPE_STRING:
						pstmt.setString(i+1, (String)paramlist.get(position));
						break;
					// Binds the string as a character stream of its own length; a null string
					// binds a null reader with length 0.
					case ExecuteState.SETTYPE_ORALONG:
						String s = (String)paramlist.get(position);
						StringReader  sr = (s == null) ? null : new StringReader(s);
						pstmt.setCharacterStream(i+1, sr, (s == null) ? 0 : s.length());
						break;
					case ExecuteState.SETTYPE_LONG:
						pstmt.setLong(i+1, ((Long)paramlist.get(position)).longValue());
						break;
					case ExecuteState.SETTYPE_NULL:
						// For SETTYPE_NULL the stored value is the SQL type code to bind as null.
						pstmt.setNull(i+1, ((Integer)paramlist.get(position)).intValue());
						break;
					case ExecuteState.SETTYPE_TIMESTAMP:
						pstmt.setTimestamp(i+1, (Timestamp)paramlist.get(position));
						break;
					// An unrecognised type code leaves that placeholder unbound.
					default:
						break;
				}
			}
			
		    r = pstmt.executeQuery();
		    if (r.next() == false) return -1;
		    
		    return r.getInt("NUM");
		}
		catch (SQLException e)
		{throw e;}
		finally
		{
			// Runs on return and on exception, closing the result set before its statement.
			if (r != null) 		r.close();
			if (pstmt != null)	pstmt.close();
		}
	}

}
