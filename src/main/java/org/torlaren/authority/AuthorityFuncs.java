/*
 * Answers permission questions from two caches. A process-wide table, filled from the
 * module-permission table, maps each module id ("app:module:submodule") to a list of {permission
 * id, level} pairs. A per-user table, built from the user's roles and stored on the user under
 * USERPERMS, holds the permission ids the user has. The check methods walk a module's pairs and
 * look each id up in the user's table. ifUserHasPerm reads USERPERMS directly, so
 * reloadUserPermCache needs to have run for the user first.
 */
package org.torlaren.authority;

import java.util.Hashtable;
import java.util.Vector;

import org.torlaren.auth.AuthUser;
import org.torlaren.auth.UserInfo;
import org.torlaren.db.DBSource;
import org.torlaren.system.Logger;

public class AuthorityFuncs
{
    public static final String ATTRNAME = "USERPERMS";
    public static final String SUBPERMNAME = "SUBPERM";

    /**
     * Set only after a successful module load; while it is false, every doInit call rebuilds the
     * table.
     */
    private static boolean inited = false;

    /**
     * Shared by all callers: module id to a Vector of int[2] {permission id, level}, kept in query
     * row order.
     */
    private static Hashtable modulePermTbl = null;

    private static boolean doInit()
    {
        if (inited)
            return true;

        try
        {
            // Drops any earlier table, for example after reset(), so the load starts from an empty
            // one.
            if (modulePermTbl != null)
            {
                modulePermTbl.clear();
                modulePermTbl = null;
            }

            // 35531 is only the initial capacity; the Hashtable grows past it if needed.
            modulePermTbl = new Hashtable(35531);
            // A failed load is tried again on the next call.
            if (!reloadModulePermCache(true))
                return false;

            inited = true;
            return true;
        }
        catch (Exception e)
        {
            Logger.LogError(e);
            return false;
        }
    }

    public static void reset()
    {
        // Leaves the current table in place; it is rebuilt lazily by the next call that runs
        // doInit.
        inited = false;
    }

    public static boolean reloadUserPermCache(UserInfo userinfo, boolean reloadAll)
    {
        try
        {
            doInit();
            // An existing user table is kept unless reloadAll is set, in which case it is rebuilt
            // from the roles.
            if (AuthUser.getAttribute(userinfo, ATTRNAME) == null || reloadAll)
                return setUserPermsCache(userinfo);
            else
                return true;
        }
        catch (Exception e)
        {
            Logger.LogError(e);
            return false;
        }
    }

    public static boolean reloadModulePermCache(boolean reloadAll)
    {
        DBSource rsMod = new DBSource();
        String modID = null;
        int permID = 0;
        int permLevel = 0;

        try
        {
            // Rows are appended to any lists already present, which is why doInit always loads
            // into a fresh table.
            if (reloadAll || modulePermTbl.size() == 0)
            {
                // A failed query gives null, and the load fails with it.
                if (rsMod.executeQuery("SELECT * FROM org_torlaren_module_perm ORDER BY moduleid") == null)
                    return false;
                while (rsMod.next())
                {
                    modID = rsMod.getString("moduleid");
                    permID = rsMod.getInt("permid");
                    // The "primary" column supplies the level stored in slot 1 of each pair.
                    permLevel = rsMod.getInt("primary");

                    // each entry holds { permission id, permission level }
                    int[] p = new int[2];
                    p[0] = permID;
                    p[1] = permLevel;

                    Vector pVect = null;
                    Object key = null;

                    key = modID;
                    // The first row for a module starts its list, and later rows extend it in
                    // query order.
                    pVect = (Vector) modulePermTbl.get(key);
                    if (pVect == null)
                    {
                        Vector nvct = new Vector();
                        nvct.add(p);

                        modulePermTbl.put(key, nvct);
                    }

                    else
                        pVect.add(p);
                }

                return true;
            }

            else
                return true;
        }
        catch (Exception e)
        {
            Logger.LogError(e);
            return false;
        }
        finally
        {
            // Runs on every path, including the early return when the query fails.
            if (rsMod != null)
            {
                rsMod.close();
            }
        }
    }

    public static boolean ifUserHasPerm(UserInfo userinfo, int permID)
    {
        try
        {
            doInit();
            // Only the key's presence counts; the stored value is never read here. Any exception
            // is logged and read as no permission.
            return ((Hashtable) AuthUser.getAttribute(userinfo, ATTRNAME)).get(new Integer(permID)) != null;
        }
        catch (Exception e)
        {
            Logger.LogError(e);
            return false;
        }
    }

    public static void clearModulePermCache()
    {
        try
        {
            // Leaves inited set, so doInit will not refill the table; a later
            // reloadModulePermCache(false) sees size 0 and reloads it.
            modulePermTbl.clear();
        }
        catch (Exception e)
        {
            Logger.LogError(e);
        }
    }

    public static Vector getPermsByModuleId(String moduleID)
    {
        try
        {
            // Does not run doInit; before the first load the table is null, the get throws, and
            // null is returned after logging.
            Vector vct = (Vector) modulePermTbl.get(moduleID);

            return vct;
        }
        catch (Exception e)
        {
            Logger.LogError(e);
            return null;
        }
    }

    public static boolean ifUserHasPermForModule(UserInfo userinfo, String moduleID, boolean levelMerge)
    {
        try
        {
            doInit();

            Vector permsGrp = getPermsByModuleId(moduleID);
            // A module with no rows in the table is denied.
            if (permsGrp == null)
                return false;

            Hashtable subPerms = null;
	        for (int i = 0; i < permsGrp.size(); i++)
            {
		        int[] permSet = (int[]) permsGrp.get(i);
                int permID = permSet[0];

                if (ifUserHasPerm(userinfo, permID))
                {
                    if (subPerms == null)
                        subPerms = new Hashtable();

                    Integer permIDObj = new Integer(permID);
                    // Keyed by level, so if two held ids share a level, the later one in the list
                    // wins. For example, pairs {10,1},{11,2} with both ids held give {1→10, 2→11}.
                    subPerms.put(new Integer(permSet[1]), permIDObj);
                }
            }

            if (subPerms == null)
                return false;

            // On success the level map replaces the user's SUBPERM attribute; a denial returns
            // earlier and leaves any old map untouched.
            if (levelMerge)
                AuthUser.putAttribute(userinfo, SUBPERMNAME, subPerms);

            return true;
        }
        catch (Exception e)
        {
            Logger.LogError(e);
            return false;
        }
    }

    public static int[] getUserPermByModuleId(UserInfo userinfo, String moduleID)
    {
        try
        {
            doInit();

            Vector permsGrp = getPermsByModuleId(moduleID);
            if (permsGrp == null)
                return null;

	        int[] userPerm = null;

	        for (int i = 0; i < permsGrp.size(); i++)
            {
		        int[] tmpPerm = (int[]) permsGrp.get(i);
                int permID = tmpPerm[0];

                // There is no break, so the last held pair in list order is returned. Held ids 10
                // then 11 give 11's pair.
                if (ifUserHasPerm(userinfo, permID))
                    userPerm = tmpPerm;
            }

            return userPerm;
        }
        catch (Exception e)
        {
            Logger.LogError(e);
            return null;
        }
    }

    public static String getModuleId(UserInfo userinfo, String module, String subModule)
    {
	    try
        {
            String appName = userinfo.getAppName();
            if (appName == null)
                appName = "";
            if (module == null)
                module = "";
            if (subModule == null)
                subModule = "";
            // Nulls become empty segments, so app "hr", module "pay" and no sub-module give
            // "hr:pay:". Any exception returns null without logging.
            return (appName + ":" + module + ":" + subModule);
        }
        catch (Exception e) 
        {
            return null;
        }
    }

    private static boolean setUserPermsCache(UserInfo userinfo)
    {
        String userID = null;
        int[] roles;
        int[] perms;
        Hashtable hashUserPerms = null;

        try
        {
            userID = userinfo.getUserId();

            // If the role lookup fails it returns null, .length throws, and the catch returns
            // false without storing any table.
            roles = getUserRoles(userinfo);
            hashUserPerms = new Hashtable();
            for (int i = 0; i < roles.length; i++)
            {
                perms = getRolePerms(roles[i]);

                setPermsHashtable(hashUserPerms, perms, userID);
            }
            
            // The table is stored only after every role has been merged into it.
            AuthUser.putAttribute(userinfo, ATTRNAME, hashUserPerms);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    private static int[] getUserRoles(UserInfo userinfo)
    {
        if (userinfo == null)
            return null;

        DBSource rsUserRole = new DBSource();
        int roleCount = 0;

        try
        {
            // Counts the rows first to size the array, then reruns the query to read them. Two
            // rows give [-1, r1, r2].
            rsUserRole.prepareStatement("SELECT count(*) as count FROM org_torlaren_user_role WHERE userid=?");
            rsUserRole.setString(1, userinfo.getUserId());
            rsUserRole.executeQuery();

            if (!rsUserRole.next())
                return null;
            roleCount = rsUserRole.getInt("count");
            // Closes the count result before the same DBSource prepares the second query.
            rsUserRole.closeResultSet();

            rsUserRole.prepareStatement("SELECT * FROM org_torlaren_user_role WHERE userid=?");
            rsUserRole.setString(1, userinfo.getUserId());
            rsUserRole.executeQuery();
            // first slot always holds role -1, followed by the user's own roles
            int[] roleIds = new int[roleCount + 1];

            int pos = 0;
            roleIds[pos ++] = -1;
            while (rsUserRole.next())
            {
                int j = rsUserRole.getInt("roleid");                
                roleIds[pos ++] = j;
            }

            return roleIds;
        }
        catch (Exception e)
        {
            Logger.LogError(e);
            return null;
        }
        finally
        {
            if (rsUserRole != null)
            {
                rsUserRole.close();
            }
        }
    }

    private static int[] getRolePerms(int roleID)
    {
        DBSource rsRolePerm = new DBSource();
        int permCount = 0;

        try
        {
            rsRolePerm.prepareStatement("SELECT count(*) as count FROM org_torlaren_role_perm WHERE roleid=?");
            rsRolePerm.setInt(1, roleID);
            rsRolePerm.executeQuery();

            if (!rsRolePerm.next())
                return null;
            permCount = rsRolePerm.getInt("count");

            rsRolePerm.prepareStatement("SELECT * FROM org_torlaren_role_perm WHERE roleid=?");
            rsRolePerm.setInt(1, roleID);
            rsRolePerm.executeQuery();

            // Sized from the count with no extra slot, so two rows give a two-element array.
            int[] permIds = new int[permCount];
            int pos = 0;
            while (rsRolePerm.next())
                permIds[pos ++] = rsRolePerm.getInt("permid");

            return permIds;
         }
         catch (Exception e)
         {
            Logger.LogError(e);
            return null;
         }
         finally
         {
             if (rsRolePerm != null)
             {
                 rsRolePerm.close();
             }
         }
    }

    private static void setPermsHashtable(Hashtable hashUserPerms, int[] curPerms, String userID)
    {
        // A role whose lookup failed arrives as null and is skipped, so the other roles still
        // contribute.
        if ((hashUserPerms == null) || (curPerms == null))
            return;

        try
        {
            int i;
            int permId;

            for (i = 0; i < curPerms.length; i ++)
            {
                permId = curPerms[i];
                // Keyed by permission id, so an id granted by several roles collapses into one
                // entry holding the user id.
                hashUserPerms.put(new Integer(permId), userID);
            }
        }
        catch (Exception e)
        {
            Logger.LogError(e);
        }
    }
}
