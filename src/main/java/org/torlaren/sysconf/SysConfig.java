/*
 * Reads configuration items from a database table and keeps them in a static cache keyed
 * "section.item". The typed getters call loadConfig, which returns a cached item or, on a miss or
 * forced load, queries the table, builds a ConfigItem and caches it. When no row exists, the
 * getter caches a synthetic item holding the caller's default, so later calls skip the query.
 * saveSysconfItem updates a row and then force-reloads it, and refreshAll empties the cache.
 */
package org.torlaren.sysconf;

import java.sql.PreparedStatement;
import java.util.Hashtable;

import org.torlaren.db.DBSource;
import org.torlaren.system.Logger;

/*
 * 获取系统配置
 * */
public class SysConfig {
	private static boolean inited = false;
	/**
	 * Cache shared by all methods and created lazily by initialize; keys are
	 * sectionName+"."+itemName and values are ConfigItem objects.
	 */
	private static Hashtable confItems= null;
	public static final int LOAD_NORMAL = 0;
	public static final int LOAD_FORCE = 1;
	private static String tableName = "org_torlaren_sysconf";
	private static String tableNameSection = "org_torlaren_sysconf_section";

	// some inited
	private static void initialize(){
		if(!inited){
			confItems = new Hashtable(100);
			confItems.clear();
			// change the flag
			inited = true;
		}
	}
	
	// refresh all the info
	public static void refreshAll(){
		try{
			// clear all items 
			if(confItems != null) confItems.clear();
			// reset the cache
			inited = false;
			// Replacing the table with a fresh one drops every cached item, including synthetic
			// defaults, so the next reads go back to the database.
			initialize();			
		}catch(Exception ex){
			Logger.LogError(ex);
		}
	}
	
	// set the tableNames
	public static void setConfigItemTableName(String tName){
		// Only later queries use the new name; items already cached from the previous table stay
		// until refreshAll.
		tableName = tName;
	}
	public static void setSectionTableName(String tName){
		tableNameSection = tName;
	}
	
	// load the config
	public static ConfigItem loadConfig(String sectionName, String itemName, int loadMode){
		// make sure of the inited
		try{
			initialize();
			
			// check cached values
			String itemKeyName = sectionName+"."+itemName;
			ConfigItem ci = null; 
			if(loadMode == LOAD_NORMAL){
				ci = (ConfigItem)confItems.get(itemKeyName);
				// find the item ?
				if(ci != null) return ci;
			}
			
			// find no item or loadmode is LOAD_FORCE, load anyway
			DBSource db = new DBSource();
			try{
				// prepare to load config
				PreparedStatement ps = db.prepareStatement(
						"SELECT * FROM "+tableName+" WHERE section_name=? and item_name=?");
				ps.setString(1, sectionName);
				ps.setString(2, itemName);
				
				if(db.executeQuery() == null)
					throw new Exception("config query failed");
				// With no matching row nothing is cached here, and the method falls through to
				// return null, which the typed getters treat as a missing item.
				if(db.next()){
					// read the config from database
					String pType = db.getString("item_type");
					String pDefaultValue = db.getString("default_value");
					String pValue = db.getString("item_value");
					
					// set the config item
					ci = new ConfigItem();
					ci.setItemName(itemName);
					ci.setSectionName(sectionName);
					ci.setItemType(pType);
					ci.setDefaultValue(pDefaultValue);
					// if no override value, use the default value
					if(pValue == null) pValue = pDefaultValue;
					ci.setItemValue(pValue);
					String pDesc = db.getString("item_desc");
					if(pDesc == null) pDesc = "";
					ci.setItemDesc(pDesc);					
					// save the config
					confItems.put(itemKeyName, ci);
					
					Logger.LogNotice("Load db config item: "+sectionName+"."+itemName
							+"("+pType+","+pDefaultValue+","+pValue+")");
					return ci;
				}
			}catch(Exception exx){
				Logger.LogError(exx);
				// A failed load is no missing item: it is thrown, so the getters keep no default.
				throw new IllegalStateException(exx);
			}finally{
				if(db != null) db.close();
			}
		}catch(IllegalStateException ex){
			throw ex;
		}catch(Exception ex){
			Logger.LogError(ex);
		}
		return null;
	}
	
	public static ConfigItem loadConfig(String sectionName, String itemName){
		return loadConfig(sectionName, itemName, LOAD_NORMAL);
	}
		
	/**
	 * On a miss the default is cached as a string item. If the row has another type,
	 * getItemValueString throws and the default is returned without caching. A load failure also
	 * lands in the catch, so it too returns the default.
	 */
	public static String getSysconfString(String sectionName, String itemName, String defaultValue){
		try{
			ConfigItem citem = loadConfig(sectionName, itemName, LOAD_NORMAL);
			if(citem == null){
				cacheSysconfValue(sectionName,itemName,defaultValue);
				return defaultValue;
			}
			return citem.getItemValueString();
		}catch(Exception ex){
			Logger.LogDebug(ex);			
			return defaultValue;
		}
	}
	
	/**
	 * Example: with no row for the key, getSysconfInt(s, i, 5) caches an int item with value "5"
	 * and returns 5. A later call with default 7 still returns 5 from the cache, and a row added
	 * to the table afterwards is not seen until refreshAll or a forced load.
	 */
	public static int getSysconfInt(String sectionName, String itemName, int defaultValue){
		try{
			ConfigItem citem = loadConfig(sectionName, itemName, LOAD_NORMAL);
			if(citem == null){
				cacheSysconfValue(sectionName,itemName,defaultValue);				
				return defaultValue;
			}
			return citem.getItemValueInt();
		}catch(Exception ex){
			Logger.LogDebug(ex);			
			return defaultValue;
		}
	}

	public static long getSysconfLong(String sectionName, String itemName, long defaultValue){
		try{
			ConfigItem citem = loadConfig(sectionName, itemName, LOAD_NORMAL);
			if(citem == null){
				cacheSysconfValue(sectionName,itemName,defaultValue);				
				return defaultValue;
			}
			return citem.getItemValueLong();
		}catch(Exception ex){
			Logger.LogDebug(ex);			
			return defaultValue;
		}
	}
	
	public static boolean getSysconfBoolean(String sectionName, String itemName, boolean defaultValue){
		try{
			ConfigItem citem = loadConfig(sectionName, itemName, LOAD_NORMAL);
			if(citem == null){
				cacheSysconfValue(sectionName,itemName,defaultValue);				
				return defaultValue;
			}
			return citem.getItemValueBoolean();
		}catch(Exception ex){
			Logger.LogDebug(ex);			
			return defaultValue;
		}
	}


	// cache the default values of items missing from the database
	private static void cacheSysconfValue(String sectionName,String itemName, ConfigItem item){
		String itemKeyName = sectionName+"."+itemName;
		confItems.put(itemKeyName, item);
	}
	
	/**
	 * The type tag is set before the typed setters so their checks pass; the catch only satisfies
	 * the declared checked exception.
	 */
	private static void cacheSysconfValue(String sectionName,String itemName, boolean defaultValue){
		try{
			ConfigItem ci = new ConfigItem();
			ci.setSectionName(sectionName);
			ci.setItemName(itemName);
			ci.setItemType("boolean");
			ci.setDefaultValue(defaultValue);
			ci.setItemValue(defaultValue);
			cacheSysconfValue(sectionName,itemName, ci);
		}catch(ItemTypeExecption ite){
			// ignore
		}
	}
	
	private static void cacheSysconfValue(String sectionName,String itemName, int defaultValue){
		try{
			ConfigItem ci = new ConfigItem();
			ci.setSectionName(sectionName);
			ci.setItemName(itemName);
			ci.setItemType("int");
			ci.setDefaultValue(defaultValue);
			ci.setItemValue(defaultValue);
			cacheSysconfValue(sectionName,itemName, ci);
		}catch(ItemTypeExecption ite){
			// ignore
		}
	}
	
	private static void cacheSysconfValue(String sectionName,String itemName, long defaultValue){
		try{
			ConfigItem ci = new ConfigItem();
			ci.setSectionName(sectionName);
			ci.setItemName(itemName);
			ci.setItemType("long");
			ci.setDefaultValue(defaultValue);
			ci.setItemValue(defaultValue);
			cacheSysconfValue(sectionName,itemName, ci);
		}catch(ItemTypeExecption ite){
			// ignore
		}
	}	
	
	private static void cacheSysconfValue(String sectionName,String itemName, String defaultValue){
		try{
			ConfigItem ci = new ConfigItem();
			ci.setSectionName(sectionName);
			ci.setItemName(itemName);
			ci.setItemType("string");
			ci.setDefaultValue(defaultValue);
			ci.setItemValue(defaultValue);
			cacheSysconfValue(sectionName,itemName, ci);
		}catch(ItemTypeExecption ite){
			// ignore
		}
	}	
	

	/**
	 * Only updates an existing row: zero matched rows returns false and inserts nothing, and the
	 * value is stored as text without checking the item type.
	 */
	public static boolean saveSysconfItem(String sectionName, String itemName,String itemValue) {
		// open the db connection
		DBSource db = new DBSource();
		try{
			db.prepareStatement(
					"UPDATE "+tableName+" SET item_value=?"
					+" WHERE section_name=? AND item_name=?" );
			db.setString(1, itemValue);
			db.setString(2, sectionName);
			db.setString(3, itemName);
			
			// The connection is closed and nulled before the reload, which opens its own DBSource,
			// so the finally block does not close it a second time.
			if(db.executeUpdate() == 1){
				// release the db connection
				db.close();
				db = null;
				// reload the item 
				loadConfig(sectionName, itemName, LOAD_FORCE);
				return true;
			}
			return false;
		}catch(Exception ex){
			Logger.LogError(ex);
			return false;
		}finally{
			if(db != null) db.close();
		}
	}
}
