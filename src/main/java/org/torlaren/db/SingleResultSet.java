/*
 * Wraps JDBC statements and result sets behind one object whose methods log SQLExceptions and
 * report failure as null, false, 0 or -1, except the ThrowExp variants, which pass exceptions on.
 * A statement is created or prepared into the current execute state, and parameters are bound
 * through the set methods. An execute call then runs it and pushes that state onto a stack, so
 * cursor moves and field reads act on the result set of the latest saved state. With a positive
 * page size, queries are wrapped in a rownum subquery that fetches one page from the database,
 * while setPageNo and pageNext step through pages of a result set already fetched. The connection
 * is opened lazily, and close() closes every saved state before releasing it.
 */
package org.torlaren.db;

import java.io.StringReader;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Stack;

import org.torlaren.sysconf.SysConfig;
import org.torlaren.system.Logger;

/**
 * 封装底层s_ResultSet不想要表现的方法，隐藏了底层异常，失败与成功以布尔值进行判别。
 * 相对每个s_DBResultSet来说，本类是一个中间层。
 * 
 */
public class SingleResultSet implements DataSet {
	/**
	 * Stays null until a constructor sets it or getConnection() creates one with the no-argument
	 * DBConnection constructor.
	 */
	protected DBConnection conn = null;
	
	/**
	 * Each successful execute pushes the state it ran in here. Reads fall back to the top entry,
	 * and closeResultSet() pops and closes every entry.
	 */
	private Stack<ExecuteState> stateStack = new Stack<>();
	/**
	 * State being built for the next execution: statement, SQL and recorded bind values.
	 * saveState() replaces it with a fresh one.
	 */
	private ExecuteState currState = new ExecuteState();
	
	private boolean isautocommit=true;

	/**
	 * Cached row count, where -1 means unknown. Every execute resets it, and only
	 * getRowNumWithLastMethod() stores into it.
	 */
	private int rownum=-1;
	
	/**
	 * Rows already returned by pageNext() on the current page. executeQuery and setPageNo reset
	 * it.
	 */
	private int page_num=0;
	private int pagesize=0;
	/**
	 * Page count cached by getPageCount(), where -1 means not yet computed.
	 */
	private int pagecount=0;
	private boolean afterPageLast=false;
	//是否使用了分页，true=使用了
	private boolean pageing=false;
	//当前页号
	private int cachePageNo=0;
	
	/**
	 * Defaults for the no-argument createStatement() and prepareStatement(String). moveto, first,
	 * last and getRowNumWithLastMethod need a scrollable type here.
	 */
	private int rsType = ResultSet.TYPE_FORWARD_ONLY;
	private int rsConcurrency = ResultSet.CONCUR_READ_ONLY;

	
	public SingleResultSet(){}
	public SingleResultSet(String connStr){
		conn=new DBConnection(connStr);
	}
	public SingleResultSet(DBConnection conn){
		this.conn=conn;
	}

	/**
	 * Before a connection exists the value is only stored, and getConnection() applies it when it
	 * creates the DBConnection.
	 */
	public void setAutoCommit(boolean autoCommit) throws SQLException{
		if(conn==null){
			isautocommit=autoCommit;
			return;
		}
		conn.setAutoCommit(autoCommit);
	}
	
	/**
	 * Moves the executed state onto the stack, so the next statement starts from an empty state
	 * while the last result set stays readable.
	 */
	private void saveState(){
		stateStack.push(currState);
		currState = new ExecuteState();
	}
	
	public DBConnection getCurrentDBConnection(){
		return conn;
	}
	public ResultSet getCurrentResultSet(){
		// The current state only holds a result set between an execute and its saveState().
		// Otherwise the latest saved state's result set is returned, or null before any execution.
		if(currState.resultSet!=null)return currState.resultSet;
		if(stateStack.size()>0){
			ExecuteState state = stateStack.peek();
			return state.resultSet;
		}else{
			return null;
		}
	}
	// 当前状态没有语句时，从最近保存的状态向下查找
	public Statement getCurrentStatement(){
		// The search goes down the stack only when the current state has no statement and status
		// STATE_INIT. It stops at the first saved state whose isNormal() is false.
		if(currState.stmt!=null)return currState.stmt;
		if(currState.status!=currState.STATE_INIT)return null;
		for(int i=stateStack.size()-1;i>=0;i--){
			ExecuteState state = stateStack.get(i);
			if(state.stmt!=null)return state.stmt;
			if(!state.isNormal())return null;
		}
		return null;
	}
	/**
	 * Same search as getCurrentStatement(), but it stops at the first saved state whose
	 * isPrepared() is false.
	 */
	public PreparedStatement getCurrentPreparedStatement(){
		if(currState.prestmt!=null)return currState.prestmt;
		if(currState.status!=currState.STATE_INIT)return null;
		for(int i=stateStack.size()-1;i>=0;i--){
			ExecuteState state = stateStack.get(i);
			if(state.prestmt!=null)return state.prestmt;
			if(!state.isPrepared())return null;
		}
		return null;
	}
	/**
	 * Same search again, stopping at the first saved state whose isCallable() is false.
	 */
	public CallableStatement getCurrentCallableStatement(){
		if(currState.callstmt!=null)return currState.callstmt;
		if(currState.status!=currState.STATE_INIT)return null;
		for(int i=stateStack.size()-1;i>=0;i--){
			ExecuteState state = stateStack.get(i);
			if(state.callstmt!=null)return state.callstmt;
			if(!state.isCallable())return null;
		}
		return null;
	}
	/**
	 * Returns the state that owns the prepared statement, so the set methods and executeQuery()
	 * record and count binds on that same state.
	 */
	public ExecuteState getCurrentPreparedExecuteState(){
		if(currState.prestmt!=null)return currState;
		if(currState.status!=currState.STATE_INIT)return null;
		for(int i=stateStack.size()-1;i>=0;i--){
			ExecuteState state = stateStack.get(i);
			if(state.prestmt!=null)return state;
			if(!state.isPrepared())return null;
		}
		return null;
	}
	public boolean getAutoCommit() throws SQLException {
		if(conn==null) return isautocommit;
		// Refreshes the cached flag from the live connection.
		isautocommit=conn.getAutoCommit();
		return isautocommit;
	}
	/**
	 * Both commit and rollback do nothing before a connection exists.
	 */
	public void commit() throws SQLException {
		if(conn!=null)conn.commit();
	}
	public void rollback() throws SQLException {
		if(conn!=null)conn.rollback();
	}

	/**
	 * <br>执行</s_code>,返回boolean型.
	 * <br>允许execute为一句非法SQL语句，目前只是打出错误Log
	 * @return boolean型，按jdbc的execute的返回定义
	 */
	public boolean execute(){
		boolean rs=false;
		try{
			pagecount=-1;
			rownum=-1;
			// Without a connection nothing runs and false is returned. Unlike
			// executeQuery(String), no connection is opened here.
			if(conn==null)return rs;
			// A prepared statement takes precedence over a callable one. When neither is found
			// nothing runs, but the state is still saved and false is returned.
			if(getCurrentPreparedStatement()!=null){
				rs=getCurrentPreparedStatement().execute();
			}else if(getCurrentCallableStatement()!=null){
				rs=getCurrentCallableStatement().execute();
			}
			saveState();
			return rs;
		}catch(SQLException se){
			Logger.Log(4, se);
			return false;
		}
	}
	/**
	 * Same steps as execute(), but a SQLException reaches the caller instead of being logged.
	 */
	public boolean executeThrowExp() throws SQLException{
		boolean rs=false;
		pagecount=-1;
		rownum=-1;
		if(conn==null)return rs;
		if(getCurrentPreparedStatement()!=null){
			rs=getCurrentPreparedStatement().execute();
		}else if(getCurrentCallableStatement()!=null){
			rs=getCurrentCallableStatement().execute();
		}
		saveState();
		return rs;
	}
	/**
	 * <br>准备执行</s_code>Query,返回ResultSet类型
	 * @return ResultSet类型，按jdbc的executeQuery的返回定义，空时，返回null
	 */
	public ResultSet executeQuery(){
		try{
			pagecount=-1;
			rownum=-1;
			page_num=0;
			afterPageLast=false;
			if(conn==null) return null;
			if(getCurrentPreparedStatement()!=null){
				// The prepared SQL ends with two placeholders, the upper and then the lower rownum
				// bound, right after the caller's parameters. With two bound parameters, page size
				// 20 and page 3, index 3 gets 60 and index 4 gets 40, so rows 41 to 60 come back.
				if(pageing){
					if(cachePageNo<=0)cachePageNo=1;
					int inum;
					try {
						// The size of the recorded type list gives the caller's bind count. If no
						// prepared state is found, the paging values go to indexes 1 and 2.
						inum = getCurrentPreparedExecuteState().getTypeList().size();
					} catch (Exception e) {
						inum=0;
					}
					getCurrentPreparedStatement().setInt(++inum, pagesize*cachePageNo);
					getCurrentPreparedStatement().setInt(++inum, pagesize*(cachePageNo-1));
				}
				currState.resultSet=getCurrentPreparedStatement().executeQuery();
			}else if(getCurrentCallableStatement()!=null){
				currState.resultSet=getCurrentCallableStatement().executeQuery();
			}
			// After saving, the result set sits in the saved state, where getCurrentResultSet()
			// finds it.
			saveState();
			return getCurrentResultSet();
		}catch(SQLException se){
			Logger.Log(4, se);
			return null;
	 	}
	
	}
	/**
	 * Same as executeQuery() but exceptions pass to the caller; page_num and afterPageLast are not
	 * reset here.
	 */
	public ResultSet executeQueryThrowExp() throws SQLException{
		pagecount=-1;
		rownum=-1;
		if(conn==null) return null;
		if(getCurrentPreparedStatement()!=null){
			if(pageing){
				if(cachePageNo<=0)cachePageNo=1;
				int inum;
				try {
					inum = getCurrentPreparedExecuteState().getTypeList().size();
				} catch (Exception e) {
					inum=0;
				}
				getCurrentPreparedStatement().setInt(++inum, pagesize*cachePageNo);
				getCurrentPreparedStatement().setInt(++inum, pagesize*(cachePageNo-1));
			}
			currState.resultSet=getCurrentPreparedStatement().executeQuery();
		}else if(getCurrentCallableStatement()!=null){
			currState.resultSet=getCurrentCallableStatement().executeQuery();
		}
		saveState();
		return getCurrentResultSet();
	
	}
	/**
	* 建立Statement,执行</s_code>query,返回ResultSet类型.
	* <br>允许executeQuery为一句非法SQL语句，目前只是打出错误Log
	* @return ResultSet类型，按jdbc的executeQuery的返回定义，空时，返回null
	*/
	public ResultSet executeQuery(String sql){
		pagecount=-1;
		rownum=-1;
		page_num=0;
		afterPageLast=false;
		// Unlike the prepared execute methods, this opens a connection when none exists yet.
		if(conn==null){
			if(getConnection()==null){
				return null;
			}
		}
		// Paged only while a page size is set.
		pageing=pagesize>0;
		try{
			// A Statement found in the current state or on the stack is reused; otherwise one is
			// created with the default type and concurrency.
			if(getCurrentStatement()==null)createStatement();
			currState.setSQL(sql);
			String sql_page=sql;
			// With page size 10 and page 2, the query keeps rows whose r is over 10 and up to 20.
			// Any exception, including a failed create that leaves no Statement, is logged and
			// gives null.
			if(pageing){
				// Page numbers below 1 are treated as page 1, as in the prepared path.
				if(cachePageNo<=0)cachePageNo=1;
				 // 切割sql
		        sql_page="select * from "
				+"(select rownum r,v.* from ("+sql+") v "
				+") where r > "+pagesize*(cachePageNo-1)+" and r <="+pagesize*cachePageNo;
			}
			currState.resultSet=getCurrentStatement().executeQuery(sql_page);
			saveState();
		}catch(Exception e){
			Logger.Log(4, e);
			return null;
	 	}
		return getCurrentResultSet();
	}
	
	
	/**
	* <br>准备执行</s_code>Update/alter
	* @return int型，按jdbc的executeUpdate的返回定义。
	*/
	public int executeUpdate(){
		try{
			int ires=-1;
			pagecount=-1;
			rownum=-1;
			// Each failure path here, including a missing connection or statement and an update
			// count of -1, ends as a logged SQLException and a return of -1. The state is saved
			// only on success.
			if(conn==null) throw new SQLException("connection is null");
			if(getCurrentPreparedStatement()!=null){
				ires=getCurrentPreparedStatement().executeUpdate();
			}else if(getCurrentCallableStatement()!=null){
				ires=getCurrentCallableStatement().executeUpdate();
			}else{
				throw new SQLException("stmt is null");
			}
			if (ires==-1) throw new SQLException("return -1");
			saveState();
			return ires;
		}catch(SQLException se){
			Logger.Log(4, se);
			return -1;
		}
	}

	/**
	 * Same checks as executeUpdate(), but the SQLException is thrown to the caller.
	 */
	public int executeUpdateThrowExp() throws SQLException{
		int ires=-1;
		pagecount=-1;
		rownum=-1;
		if(conn==null) throw new SQLException("connection is null");
		if(getCurrentPreparedStatement()!=null){
			ires=getCurrentPreparedStatement().executeUpdate();
		}else if(getCurrentCallableStatement()!=null){
			ires=getCurrentCallableStatement().executeUpdate();
		}else{
			throw new SQLException("stmt is null");
		}
		if (ires==-1) throw new SQLException("return -1");
		saveState();
		return ires;
	}
	/**
	* 建立Statement,执行</s_code>Update/alter.返回int型.
	* <br>允许executeUpdate为一句非法SQL语句，目前只是打出错误Log
	* @return int型，按jdbc的executeUpdate的返回定义，为一句非法SQL语句时，返回-1
	*/
	public int executeUpdate(String sql){
		pagecount=-1;
		rownum=-1;
		if(conn==null){
			if(getConnection()==null){
				return -1;
			}
		}
		try{
			// No saveState() follows, so the Statement stays in the current state and a later
			// executeUpdate(String) or executeQuery(String) reuses it.
			if(getCurrentStatement()==null)createStatement();
			return getCurrentStatement().executeUpdate(sql);
		}catch(Exception e){
			Logger.Log(4, e);
			return -1;
	 	}
	}
	
	
	/**
	 * <br>取得当前的ResultSet是否为空
	 * @return true=空,false=不空
	 */
	public boolean isNullResult(){
		// Checks only that some result set is reachable, current or saved; isEmpty() checks for
		// rows.
		return getCurrentResultSet()==null;
	}
	/**
	 * <br>判断ResultSet是否为空
	 * @return =true ,表示对象为空
	 */
	public boolean isEmpty(){
		try{
			// A missing result set throws here and is reported as empty. A result with rows is
			// before the first row, on a row or after the last one.
			ResultSet rs = getCurrentResultSet();
			return !rs.isBeforeFirst() && rs.getRow() == 0 && !rs.isAfterLast();
		}catch(Exception e){
			return true;
		}
	}
	public boolean isAfterPageLast(){
		return afterPageLast;
	}
	/**
	 * Row 0 means before the first row, so the following next() reads row 1. Other values go to
	 * ResultSet.absolute, where negatives count from the end. A forward-only result set makes that
	 * throw, which gives false.
	 */
	public boolean moveto(int row){
		try{
			if(getCurrentResultSet()==null)return false;
			if(row==0){ 
				getCurrentResultSet().beforeFirst();
				return true;
			}
			return getCurrentResultSet().absolute(row);
		}catch(SQLException se){
			Logger.Log(4, se);
			return false;
		}
	}
	/**
	 * <br>
	 * 把当前游标滚动到第一条记录
	 * @return boolean:=true表示游标成功滚动到最第一条记录，否则为false
	 */
	public boolean first(){
		try{
			if(getCurrentResultSet()==null)return false;
			return getCurrentResultSet().first();
		}catch(SQLException se){
			Logger.Log(4, se);
			return false;
		}
	}
	/**
	 * <br>
	 * 把当前游标滚动到最后一条记录
	 * @return boolean:=true表示游标成功滚动到最后一条记录，否则为false
	 */
	public boolean last(){
		try{
			if(getCurrentResultSet()==null)return false;
			return getCurrentResultSet().last();
		}catch(SQLException se){
			Logger.Log(4, se);
			return false;
		}
	}
	/**
	 * <br>
	 * 得到ResultSet总行数
	 * @return int
	 */
	public int getRowNumWithLastMethod(){
		// Counts by jumping to the last row and reading its number, then rewinds to before the
		// first row, so the caller's cursor position is lost. On a forward-only result set last()
		// throws and -1 is returned.
		try{
			getCurrentResultSet().last();
			rownum=getCurrentResultSet().getRow();
			getCurrentResultSet().beforeFirst();
			return rownum;
		}catch(SQLException se){
			Logger.Log(4, se);
			return -1;
		}
	}
	/**
	 * <br>
	 * 得到ResultSet总行数
	 * 先尝试使用DBDirector的getRowCount方法，当执行错误时再利用传统方法转到结果集最后一行，读取
	 * 当前行号的方法
	 * @return int
	 */
	public int getRowNum(){
		// The class named by SYSTEM/DBDirectorClassName, OracleDirector by default, is
		// instantiated on each uncached call and asked for the count. Any failure, including a
		// class that cannot be loaded, falls back to getRowNumWithLastMethod().
		if(rownum!=-1)return rownum;
				
		try{
			DBDirector ds= (DBDirector)Class.forName(SysConfig.getSysconfString("SYSTEM", 
					"DBDirectorClassName", 
					"org.torlaren.db.OracleDirector")
					).newInstance();
			return ds.getRowCount(this);
		}catch(Exception e){
			Logger.Log(4, e);
			return getRowNumWithLastMethod();
		}
	}
	public boolean getPreparedPageing(){
		return pageing;
	}
	public boolean next() {
		try{
			if(getCurrentResultSet()==null)
				return false;
			return  getCurrentResultSet().next();
		}catch(SQLException se){
			Logger.Log(4, se);
			return false;
		}
	}
	/**
	 * Swaps the result set of the latest saved state, where executes leave it, and returns the one
	 * it replaced. With nothing saved it sets the current state's result set and returns null.
	 */
	protected ResultSet setResultSet(ResultSet resultSet){
		if(stateStack.size()>0){
			ExecuteState state = stateStack.peek();
			ResultSet rs=state.resultSet;
			state.resultSet=resultSet;
			return rs;
		}else{
			currState.resultSet=resultSet;
			return null;
		}
	}
	
	public ResultSet getResultSet(){
		return getCurrentResultSet();
	}
	public String getString(String fieldname) {
		// The field getters return null, 0 or false both when no result set exists and when the
		// read fails. wasNull() tells a SQL NULL apart from a real zero or false after a read.
		try{
			if(getCurrentResultSet()==null)return null;
			return getCurrentResultSet().getString(fieldname);
		}catch(SQLException se){
			Logger.Log(4, se);
			return null;
		}
	}
	public int getInt(String fieldname){
		try{
			if(getCurrentResultSet()==null)return 0;
			return getCurrentResultSet().getInt(fieldname);
		}catch(SQLException se){
			Logger.Log(4, se);
			return 0;
		}
	}
	public long  getLong(String fieldname) {
		try{
			if(getCurrentResultSet()==null)return 0;
			return getCurrentResultSet().getLong(fieldname);
		}catch(SQLException se){
			Logger.Log(4, se);
			return 0;
		}
	}
	public double  getDouble(String fieldname) {
		try{
			if(getCurrentResultSet()==null)return 0d;
			return getCurrentResultSet().getDouble(fieldname);
		}catch(SQLException se){
			Logger.Log(4, se);
			return 0d;
		}
	}  
	public float  getFloat(String fieldname) {
		try{
			if(getCurrentResultSet()==null)return 0f;
			return getCurrentResultSet().getFloat(fieldname);
		}catch(SQLException se){
			Logger.Log(4, se);
			return 0f;
		}
	} 
	public Date	getDate(String fieldname) {
		try{
			if(getCurrentResultSet()==null)return null;
			return getCurrentResultSet().getDate(fieldname);
		}catch(SQLException se){
			Logger.Log(4, se);
			return null;
		}
	}
	public Time 	getTime(String fieldname){
		try{
			if(getCurrentResultSet()==null)return null;
			return getCurrentResultSet().getTime(fieldname);
		}catch(SQLException se){
			Logger.Log(4, se);
			return null;
		}
	}
	public Timestamp 	getTimestamp(String fieldname) {
		try{
			if(getCurrentResultSet()==null)return null;
			return getCurrentResultSet().getTimestamp(fieldname);
		}catch(SQLException se){
			Logger.Log(4, se);
			return null;
		}
	}
	public byte[] 	getBytes(String fieldname){
		try{
			if(getCurrentResultSet()==null)return null;
			return getCurrentResultSet().getBytes(fieldname);
		}catch(SQLException se){
			Logger.Log(4, se);
			return null;
		}
	}  
	public byte 	getByte(String fieldname) {
		try{
			if(getCurrentResultSet()==null)return 0;
			return getCurrentResultSet().getByte(fieldname);
		}catch(SQLException se){
			Logger.Log(4, se);
			return 0;
		}
	}
	public Blob	getBlob(String fieldname) {
		try{
			if(getCurrentResultSet()==null)return null;
			return getCurrentResultSet().getBlob(fieldname);
		}catch(SQLException se){
			Logger.Log(4, se);
			return null;
		}
	}  
	public boolean getBoolean(String fieldname) {
		try{
			if(getCurrentResultSet()==null)return false;
			return getCurrentResultSet().getBoolean(fieldname);
		}catch(SQLException se){
			Logger.Log(4, se);
			return false;
		}
	}
	public Object getObject(String fieldname) {
		try{
			if(getCurrentResultSet()==null)return null;
			return getCurrentResultSet().getObject(fieldname);
		}catch(SQLException se){
			Logger.Log(4, se);
			return null;
		}
	}
	
	public void setString(int parameterIndex, String x){
		try{
			// Without a prepared statement this call meets a null, and the exception is only
			// logged, so nothing is bound or recorded.
			getCurrentPreparedStatement().setString(parameterIndex,x);
			// The value is recorded next to the bind, and executeQuery() counts these records to
			// place the paging parameters. The type code tags the setter, and each setter here
			// uses a different one.
			getCurrentPreparedExecuteState().appendSetObject(parameterIndex,ExecuteState.SETTYPE_STRING,x);
		}catch(Exception e){
			Logger.Log(4, e);
		}
	}
	public void setLong(int parameterIndex, long x){
		try{
			getCurrentPreparedStatement().setLong(parameterIndex,x);
			getCurrentPreparedExecuteState().appendSetObject(parameterIndex,ExecuteState.SETTYPE_LONG,new Long(x));
		}catch(Exception e){
			Logger.Log(4, e);
		}
	}
	public void setDate(int parameterIndex, Date x){
		try{
			getCurrentPreparedStatement().setDate(parameterIndex,x);
			getCurrentPreparedExecuteState().appendSetObject(parameterIndex,ExecuteState.SETTYPE_DATE,x);
		}catch(Exception e){
			Logger.Log(4, e);
		}	
	}
	public void setTimestamp(int parameterIndex, Timestamp x){
		try{
			getCurrentPreparedStatement().setTimestamp(parameterIndex,x);
			getCurrentPreparedExecuteState().appendSetObject(parameterIndex,ExecuteState.SETTYPE_TIMESTAMP,x);
		}catch(Exception e){
			Logger.Log(4, e);
		}
	}
	
	public void setOraLong(int parameterIndex, String x){
		try{
			// Binds the text as a character stream of its own length rather than through
			// setString. A null string throws before anything is bound, and the exception is only
			// logged.
			StringReader rd=new StringReader(x);
			getCurrentPreparedStatement().setCharacterStream(parameterIndex,rd, x.length());
			getCurrentPreparedExecuteState().appendSetObject(parameterIndex,ExecuteState.SETTYPE_ORALONG,x);
		}catch(Exception e){
			Logger.Log(4, e);
		}
	}
	public void setNull(int parameterIndex,int sqlType){
		try{
			getCurrentPreparedStatement().setNull(parameterIndex,sqlType);
			// The java.sql.Types code is recorded in place of a value.
			getCurrentPreparedExecuteState().appendSetObject(parameterIndex,ExecuteState.SETTYPE_NULL,new Integer(sqlType));
		}catch(Exception e){
			Logger.Log(4, e);
		}
	}
	public void setInt(int parameterIndex,int x){
		try{
			getCurrentPreparedStatement().setInt(parameterIndex,x);
			getCurrentPreparedExecuteState().appendSetObject(parameterIndex,ExecuteState.SETTYPE_INT,new Integer(x));
		}catch(Exception e){
			Logger.Log(4, e);
		}
	}
	public void setDouble(int parameterIndex,double x){
		try{
			getCurrentPreparedStatement().setDouble(parameterIndex,x);
			getCurrentPreparedExecuteState().appendSetObject(parameterIndex,ExecuteState.SETTYPE_DOUBLE,new Double(x));
		}catch(Exception e){
			Logger.Log(4, e);
		}
	}
	public void setBytes(int parameterIndex,byte[] x){
		try{
			getCurrentPreparedStatement().setBytes(parameterIndex,x);
			getCurrentPreparedExecuteState().appendSetObject(parameterIndex,ExecuteState.SETTYPE_BYTES,x);
		}catch(Exception e){
			Logger.Log(4, e);
		}
	}
	public void setObject(int parameterIndex,Object x){
		try{
			getCurrentPreparedStatement().setObject(parameterIndex,x);
			getCurrentPreparedExecuteState().appendSetObject(parameterIndex,ExecuteState.SETTYPE_OBJECT,x);
		}catch(Exception e){
			Logger.Log(4, e);
		}
	}
	
	/**
	 * <br>
	 * 为{@link #createStatement(int, int)},{@link #prepareStatement(String, int, int)}
	 * 设置默认的结果集类型和结果集只读/可写属性,默认值为:<br>
	 * resultSetType=ResultSet.TYPE_FORWARD_ONLY<br>
	 * resultSetConcurrency=ResultSet.CONCUR_READ_ONLY
	 * @param resultSetType    一个结果集类型; 一ResultSet.TYPE_XXX
	 * @param resultSetConcurrency   一个并发类型; 以下之一ResultSet.CONCUR_的
	 */
	public void setDefaultResultType(int resultSetType, int resultSetConcurrency){
		// Only statements created after this call use the new values.
		this.rsType=resultSetType;
		this.rsConcurrency=resultSetConcurrency;
	}
	/**
	 * <br>
	 * 使用此的默认类型和并发性级别进行Statement创建SQL语句时
	 * @return  Statement - 新的默认的Statement类型ResultSet.
	 */
	public Statement createStatement(){
		return createStatement(rsType, rsConcurrency);
	}
	
	/**
	 * <br>
	 * 使用指定的结果集类型和并发类型创建Statement
	 *
	 * @param resultSetType     一个结果集类型:一ResultSet.TYPE_XXX
	 * @param resultSetConcurrency    并发是一个并发类型:一ResultSet.CONCUR_XXX
	 * @return  Statement - 一个新的Statement对象，出错时为null
	 */
	public Statement createStatement(int resultSetType, int resultSetConcurrency){
		try{
			// Ensures conn is set before use. The new Statement replaces any in the current state,
			// and null comes back on failure.
			getConnection();
			currState.stmt = conn.createStatement(resultSetType, resultSetConcurrency);
			return currState.stmt;
		}catch(SQLException e){
			Logger.Log(4, e);
			return null;
		}
	}
	
	/**
	 * <br>
	 * SQLStatement, 使用此的默认类型和并发创建PreparedStatement<br> 
	 * <br>允许为一句非法SQL语句，目前只是打出错误Log<br>
	 * <br>此方法将自动用此连接的游标的允许的每页行数对{@code sql}进行分页，此想关参数由{@link #setPageSize(int)}设定<br>
	 * <br>分页的标准语法格式如下：<br>
	 * <br>SELECT * FROM (select rownum r,v.* from ( <br>
	 *XXXX<br>
	 * ) v where rownum&lt;=?<br>
	 * ) WHERE r&gt;?<br>
	 * <br>其中XXXX就是原sql的内容<br>
	 * @param sql - 一个SQL语句
	 * @return PreparedStatement - 一个新的默认的PreparedStatement
	 */
	public PreparedStatement prepareStatement(String sql){
		return prepareStatement(sql,rsType, rsConcurrency);
	}
	/**
	 * <br>
	 * 使用指定类型和并发性级别创建一个PreparedStatement对象。
	 * <br>其适用范围最广
	 * <br>允许为一句非法SQL语句，目前只是打出错误Log<br>
	 * @param sql  原始SQL形式的一种查询语句
	 * @param resultSetType - ，之一ResultSet.TYPE_XXX
	 * @param resultSetConcurrency  并发类型，以下之一ResultSet.CONCUR_XXX
	 * @return  PreparedStatement - 一个新的PreparedStatement对象
	 */
	public PreparedStatement prepareStatement(String sql,int resultSetType, int resultSetConcurrency){
		try{
			getConnection();
			currState.setSQL(sql);
			String sql_page=sql;
			// The page size at prepare time decides the wrapping, and pageing carries that choice
			// to executeQuery(). A later setPageSize does not rewrap a statement already prepared.
			pageing=false;
			if(pagesize>0){
				pageing=true;
				 // 切割sql
				sql_page="SELECT * FROM (select rownum r,v.* from ("+sql+") v where rownum<=?) WHERE r>?";
			}
			// The wrapped SQL has two more placeholders than the caller's, and executeQuery()
			// fills them.
			currState.prestmt = conn.prepareStatement(sql_page, resultSetType, resultSetConcurrency);
			return currState.prestmt;
		}catch(SQLException e){
			Logger.Log(4, e);
			return null;
		}
	}
	public void addBatch(){
		try{
			// Adds the values bound so far as one entry in the prepared statement's batch.
			getCurrentPreparedStatement().addBatch();
		}catch(SQLException e){
			Logger.Log(4, e);
		}
	}
	public void addBatch(String sql){
		try{
			// Creates a Statement on first use. SQL strings are batched on a plain Statement,
			// apart from prepared batches.
			if(getCurrentStatement()==null){
				currState.stmt = createStatement();
			}
			getCurrentStatement().addBatch(sql);
		}catch(SQLException e){
			Logger.Log(4, e);
		}
	}
	
	public int [] executeBatch(){
		try{
			// A plain Statement is run first when both kinds are reachable. A failure, or no
			// statement at all, gives a one-element array holding -1.
			if(getCurrentStatement()!=null){
				return  getCurrentStatement().executeBatch();
			}else if(getCurrentPreparedStatement()!=null){
				return  getCurrentPreparedStatement().executeBatch();
			}
		}catch(Exception e){
			Logger.Log(4, e);
		}
		int [] result = new int[1];
		result[0]=-1;
		return result;
	}  
	/**
	 * <br><br>
	 * 释放数据库连接<br>
	 * The DBConnection is kept, so a later statement reopens the same pool.
	 */
	public void closeConnection() {
		if(conn!=null){
			conn.close();
		}
	}

	/**
	 * 关闭所有结果集并释放数据库连接
	 */
	public void close() {
		// Statements and result sets are closed before the connection is released.
		closeResultSet();
		closeConnection();
	}  
	
	// for getxxx method
	public boolean wasNull(){
		// Refers to the last getter call. Returns false when there is no result set or the check
		// fails.
		try{
			if(getCurrentResultSet()==null)return false;
			return getCurrentResultSet().wasNull();
		}catch(SQLException se){
			Logger.Log(4, se);
			return false;
		}
	}
	
	
	// for Pageing
	public void setCachePageNo(int pageNo){
		// Chooses which page the database-side paging fetches at the next executeQuery. It is
		// ignored while no page size is set, and values below 1 become 1.
		if(getPageSize()<=0)return ;
		if(pageNo<=0)pageNo=1;
		cachePageNo=pageNo;
	}
	public void setPageNo(int pageNo){
		if(getPageSize()<=0)return ;
		// Page numbers past the end, and -1, go to the last page.
		if(pageNo>=getPageCount()||pageNo==-1)pageNo=pagecount;
		// Restarts the row count so pageNext() can return a full page again.
		page_num=0;
		afterPageLast=false;
		// Puts the cursor on the last row of the previous page so pageNext() starts at this page's
		// first row. With page size 10, page 3 moves to row 20, and page 1 moves to before the
		// first row.
		moveto((pageNo-1)*getPageSize());
	}
	
	public void setPageSize(int pageSize){
		this.pagesize=pageSize;
	}
	public boolean pageNext() {
		try{
			// Returns false once pagesize rows have been read on this page or the cursor is past
			// the last row, and sets afterPageLast either way. A read error also ends the page.
			if(getCurrentResultSet().isAfterLast()){
				afterPageLast=true;
				return false;
			}
			if(page_num<pagesize){
				page_num++;
				return getCurrentResultSet().next();
			}
		}catch(SQLException se){
			Logger.Log(4, se);
		}
		afterPageLast=true;
		return false;
	}
	public int getPageCount(){
		if(pagecount==-1){
			// With 25 rows and page size 10 this gives 24/10+1 = 3. With 0 rows, integer division
			// still yields 1, so the empty case is reset to 0.
			pagecount=(getRowNum()-1)/pagesize +1;
			if(getRowNum()==0){
				pagecount=0;
			}
		}
		return pagecount;
	}
	public int getPageSize(){
		return pagesize;
	}
	
	protected void finalize() throws Throwable {
		// Releases statements and the connection when the object is garbage-collected without an
		// explicit close().
		close();
	}


	public void closeResultSet() {
		// Saved states are popped as they close, so later reads find no result set until the next
		// execute.
		while(!stateStack.isEmpty()){
			ExecuteState state = stateStack.pop();
			state.close();
		}
		currState.close();		
	}
	protected java.sql.Connection getConnection(){
		if(conn==null) {
			// The DBConnection is created on first need and given the autocommit value stored by
			// setAutoCommit() before then.
			conn=new DBConnection();
			try {
				conn.setAutoCommit(isautocommit);
			} catch (SQLException e) {
				Logger.Log(4, e);
			}
		}
		return conn.getConnection();
	}
	
	public void setTimeout(int seconds){
		// Opens the connection first so the timeout applies to it.
		getConnection();
		if(conn!=null)conn.setTimeout(seconds);
	}
	
	public int getTimeout(){
		getConnection();
		if(conn!=null) return conn.getTimeout();
		return 0;
	}
}
