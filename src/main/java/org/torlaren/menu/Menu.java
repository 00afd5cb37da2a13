/*
 * Builds a user's menu tree from two database tables and caches it as a user attribute.
 * reloadUserMenu makes a root group named after the user's application and asks loadMenuItem for
 * level 1 under parent 0. loadMenuItem reads group rows and recurses into each group's next level
 * until a level of 99 switches to module rows, which become leaves. Any failure is logged, and the
 * level where it happened comes back as null instead of a list.
 */
package org.torlaren.menu;

import java.util.Vector;

import org.torlaren.auth.AuthUser;
import org.torlaren.auth.UserInfo;
import org.torlaren.db.DBSource;
import org.torlaren.system.Logger;

public class Menu {
	public static final String MENUATTRNAME = "USERMENUS";
	private static boolean inited = false;

	/**
	 * 初始化库
	 */
	private static boolean doInit(){
		try{
			if(inited == true)
				return true;
			inited = true;
			return true;
		}
		catch(Exception e){
			Logger.LogError(e);
			return false;
		}
	}
	
	/**
	 * 装载用户菜单
	 */
	public static boolean reloadUserMenu(UserInfo u, boolean forceReload){
		try{
			// A stored tree is reused unless forceReload is true; otherwise a new tree is built
			// and put under the same attribute name.
			if(AuthUser.getAttribute(u, MENUATTRNAME) != null && forceReload == false)
				return true;
			
			String appName = u.getAppName();
			MenuItem item = new MenuItem();
			item.setMenuItemName(appName);
			item.setIsMenuGroup(true);
			item.setMenuItemLink(null);
			item.setMenuHeight(0);
			Vector<MenuItem> subMenus = null;
			subMenus = Menu.loadMenuItem(appName, 1, 0);
			item.setSubMenus(subMenus);
			AuthUser.putAttribute(u, MENUATTRNAME, item);
			return true;
			
		}
		catch(Exception e){
			Logger.LogError(e);
			return false;
		}
	}
	
	/**
	 * 递归加载菜单项目
	 * @param appName			应用名称
	 * @param level				层次
	 */
	private static Vector loadMenuItem(String appName, int level, int parentID){
		DBSource db = null;
		try{
			if(appName == null || level < 1)
				return null;
			Vector ret = null;
			db = new DBSource();
			Vector<int[]> vSubGroups = null;
			Vector<String[]> vSubNames = null;
			// Level 99 is the leaf case and lists the modules of group parentID. Any other level
			// of 1 or more lists the groups at that level under parentID, and each group's
			// nextlevel column picks what is loaded beneath it.
			switch (level) {
			case 99: //从列表中查询明细项目
				{
					int nIndex = 1;
					String strSql = "SELECT * FROM org_torlaren_modules WHERE modgrpid=? AND ismenuitem<>0 ORDER BY moduleid";
					db.prepareStatement(strSql);
					db.setInt(nIndex++, parentID);
					db.executeQuery();
					ret = new Vector();
					while(db.next()){
						String moduleID = db.getString("moduleid");
						if(moduleID != null) 
							moduleID = moduleID.substring(appName.length() + 1, moduleID.length());
						MenuItem item = new MenuItem();
						item.setMenuItemName(db.getString("modulename"));
						item.setIsMenuGroup(false);
						item.setMenuItemLink(moduleID);
						item.setMenuHeight(db.getInt("ismenuitem"));
						item.setSubMenus(null);
						ret.add(item);
					}
					return ret;
				}
					
			default:	//从分组中查找
				//下一层的子菜单
				{
					int nIndex = 1;
					String strSql = "SELECT * FROM org_torlaren_modulegroup WHERE appname=? AND grouplevel=? AND parentid=? ORDER BY modgrpid";
					db.prepareStatement(strSql);
					db.setString(nIndex++, appName);
					db.setInt(nIndex++, level);
					db.setInt(nIndex++, parentID);
					db.executeQuery();
					vSubGroups = new Vector<int[]>();
					vSubNames = new Vector<String[]>();
					while(db.next()){
						int[] grp = new int[3];
						String[] nm = new String[2];
						nm[0] = db.getString("modgrpname"); //子菜单自己的名字
						nm[1] = db.getString("menulink");	//子菜单的链接名字
						vSubNames.add(nm);
						
						grp[0] = db.getInt("modgrpid");
						grp[1] = db.getInt("nextlevel");
						grp[2] = db.getInt("menuheight");
						vSubGroups.add(grp);
					}
				}
				// Rows are copied out and the source closed before recursing, so this call does
				// not hold its source open during the nested loads. Setting db to null keeps
				// finally from closing it a second time.
				db.close();
				db = null;
				
				ret = new Vector();
				for(int j=0; j < vSubGroups.size(); j++){
					int subGrp[] = (int[]) vSubGroups.get(j);
					String subNm[] = (String[]) vSubNames.get(j);
					MenuItem item = new MenuItem();
					int subID = subGrp[0];
					int subLevel = subGrp[1];
					item.setMenuItemName(subNm[0]);
					item.setMenuItemLink(subNm[1]);
					item.setIsMenuGroup(true);
					item.setMenuHeight(subGrp[2]);
					Vector<MenuItem> subMenus = loadMenuItem(appName, subLevel, subID);
					item.setSubMenus(subMenus);
					ret.add(item);
				}
				return ret;
			}
		}	
		catch(Exception e){
			Logger.LogError(e);
			return null;
		}
		finally{
			if(db != null)
				db.close();
		}
	}
}
