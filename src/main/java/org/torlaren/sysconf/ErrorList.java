/*
 * Reads error texts from a table addressed by module, encoding and error number, using the
 * DBSource it extends. Each query method leaves its result on the object, and the row getters then
 * read the current row.
 */
package org.torlaren.sysconf;

import java.sql.SQLException;

import org.torlaren.db.DBSource;

public class ErrorList extends DBSource{
	public String tableName ="org_torlaren_errorlist";
	public ErrorList(){
		// The table name comes from the ErrorList.TableName configuration item, falling back to
		// the same default as the field.
		tableName = SysConfig.getSysconfString("ErrorList", "TableName", "org_torlaren_errorlist");
		setTableName(tableName);
	}
	
	public boolean getSection(){
		executeQuery("SELECT distinct module,encoding FROM "
				+tableName+" ORDER BY module,encoding");
		return this.isEmpty();
	}
	
	public boolean getErrorsofModule(String module,String encoding) throws SQLException{
		prepareStatement("SELECT errorid,information FROM "
				+tableName+" WHERE module=? AND encoding=? ORDER BY errorid");
		this.setString(1, module);
		this.setString(2, encoding);
		this.executeQuery();
		return this.isEmpty();
	}
	
	public String getError(String module,String encoding,int errorid){
		prepareStatement("SELECT errorid,information FROM "
				+tableName+" WHERE module=? AND encoding=? AND errorid=?");
		setString(1,module);
		setString(2,encoding);
		setInt(3,errorid);
		this.executeQuery();
		// Only the first matching row is read; null means no row matched.
		if(this.next())
			return this.getInformation();
		else
			return null;
	}
	
	public String getModuleName(){
		return this.getString("module");
	}
	
	public String getEncoding(){
		return this.getString("encoding").trim();
	}
	
	public int getErrorid(){
		return this.getInt("errorid");
	}
	
	public String getInformation(){
		return this.getString("Information");
	}
}
