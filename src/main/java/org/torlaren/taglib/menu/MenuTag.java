/*
 * Renders the signed-in user's menu as client-side script in one of two styles, picked by the type
 * attribute. doEndTag reads the menu tree and hands it to showTreeMenu or showQQMenu. Each writes
 * a script include built from jsPath, then the calls produced by its draw method, then the
 * script's startup calls. The tree drawer recurses through groups and stores each generated
 * variable name on the MenuItem itself, so that child items can refer to their parent.
 */
package org.torlaren.taglib.menu;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.torlaren.auth.AuthUser;
import org.torlaren.auth.UserInfo;
import org.torlaren.menu.MenuItem;
import org.torlaren.system.CICException;
import org.torlaren.system.Logger;

/******************************************************************************
 *    用于根据指定类型显示菜单
 ******************************************************************************/
public class MenuTag extends TagSupport {
	private String jsPath;
	private String type;
	public MenuTag() {
		super();
	}

	/**
	 * @return Returns the jsPath.
	 */
	public String getJsPath() {
		return jsPath;
	}

	/**
	 * @param jsPath The jsPath to set.
	 */
	public void setJsPath(String jsPath) {
		this.jsPath = jsPath;
	}
    /**
     * @return Returns the type.
     */
    public String getType() {
        return type;
    }
    /**
     * @param type The type to set.
     */
    public void setType(String type) {
        this.type = type;
    }
    /**
     * Any type other than tree or qq writes nothing. A null type raises a NullPointerException,
     * which lands in the generic branch below.
     */
    public int doEndTag() throws JspException {
        try {
            // The user comes from the request attribute userInfo, and the menu tree from that
            // user's USERMENUS entry.
            MenuItem menu = (MenuItem) AuthUser
                    .getAttribute((UserInfo) ((HttpServletRequest) pageContext
                            .getRequest()).getAttribute("userInfo"),
                            "USERMENUS");

            JspWriter out = pageContext.getOut();
            if (type.equals("tree")) {
                showTreeMenu(menu, out);
            } 
            else if(type.equals("qq")) {
            	showQQMenu(menu, out);
            }

            return super.doEndTag();
        } catch (Exception e) {
            if (e instanceof JspException) {
                throw ((JspException) e);
            } else if (e instanceof CICException) {
                throw new JspException(((CICException) e).getMessage(), e);
            }

            Logger.LogError(e);
            throw new JspException("未知错误，请与系统管理员联系", e);
        }
    }
    
    private void showTreeMenu(MenuItem menu, JspWriter out) {
        
        try {        	
        	// jsPath is joined directly to the script name, so it must end with a separator: /js/
        	// gives /js/menu.js.
        	out.println("<script language=\"JScript.Encode\" src=\"" + jsPath + "menu.js\"></script>");        
            out.println("<script language=\"JavaScript\">");
            drawTreeMenu(menu, out, true);
            // The generated unexpandNodes clicks the root node twice and is called only after
            // initializeDocument has built the tree.
            out.println("function unexpandNodes() {");
            out.println("  clickOnNode(0)");
            out.println("  clickOnNode(0)");
            out.println("}");
            out.println("initializeDocument();");
            out.println("unexpandNodes();");
            out.println("</script>");
        } catch (IOException e) {
            // Write failures are only logged, so the page can be left with a partial script block.
            Logger.LogError(e);
        }
    }
    /**
     * do the real menu print
     * @param cm
     * @param out
     */
    private void drawTreeMenu(MenuItem cm, JspWriter out, boolean isrecursion) {
        try {
	        Vector ms = cm.getSubMenus();
	            
	        String bankName = null;
	        int itemCount = ms.size()-1;	            
	        for (int i=0; i<=itemCount; i++) {
	        	MenuItem m = (MenuItem)ms.get(i);
	        	if (m.isIsMenuGroup()) {
	        		String parentName;
	        		// Top-level groups are named fT plus the index. Groups under a top-level group
	        		// take the prefix aux, and deeper groups extend their parent's name, so the
	        		// child at index 1 under aux0 becomes aux01.
	        		if (isrecursion) {
	        			parentName = "fT";
	        		} else {
	        			parentName = cm.getBank();
	        			if (parentName.substring(0,2).equals("fT")) {
	        				parentName = "aux";
	        			}	        			
	        		}
	        		
	        		// The last top-level group is named fT9, so three groups become fT0, fT1, fT9.
	        		// Only the name takes the 9; the loop index goes on.
	        		int n = i;
	        		if (isrecursion && i == itemCount) {
	        			n = 9;
	        		}
	        		bankName = parentName + n;
	
		            if (isrecursion) {
		            	out.println(bankName + "=gFld(\"<b>" + m.getMenuItemName() + "</b>\", \"\")");	            
		            } else {
		            	out.println(bankName + "=insFld(" + cm.getBank() + ", gFld(\"" + m.getMenuItemName() + "\", \"" + m.getMenuItemLink() + "\"))");
		            }
	            	// The name must be stored before recursing, because the nested call reads it
	            	// through cm.getBank() as the parent for insFld and insDoc.
	            	m.setBank(bankName);
	            	drawTreeMenu(m, out, false);
	        	}
	        	else {
	        		// Items taller than one row get their link inlined as an anchor that opens in
	        		// the top window. Other items pass name and link as separate gLnk arguments.
	        		if (m.getMenuHeight() > 1) {
	        			out.println("insDoc(" + cm.getBank() + ", gLnk(0, \"<a href=" + m.getMenuItemLink() + " target=_top>" + m.getMenuItemName() + "\"))");	        		
	        		} else {
	        			out.println("insDoc(" + cm.getBank() + ", gLnk(0, \"" + m.getMenuItemName() + "\", \"" + m.getMenuItemLink() + "\"))");
	        		}
	        	}	        	
	        }
	
	    } catch (Exception e) {
	        // An error stops the rest of this level and is only logged; lines already written stay
	        // in the script.
	        Logger.LogError(e);
	    }    
    }

    private void showQQMenu(MenuItem menu, JspWriter out) {
        //总负责条形风格菜单的显示
        try {
        	out.println("<script language=\"JScript.Encode\" src=\"" + jsPath + "qq.js\"></script>");        
            out.println("<script language=\"JavaScript\">");
            drawQQMenu(menu, out, true);            
            out.println("drawGroups();");
            out.println("QQChangeTo(0);");
            out.println("</script>");
        } catch (IOException e) {
            Logger.LogError(e);
        }
    }
    
    private void drawQQMenu(MenuItem menu, JspWriter out, boolean isrecursion) {

        try {
	        Vector ms = menu.getSubMenus();
	            
	        String bankName = null;
	        int itemCount = ms.size()-1;
	            
	        for (int i=0; i<=itemCount; i++) {
	        	MenuItem m = (MenuItem)ms.get(i);
	        	// Only top-level groups become insGrp calls. Plain items and nested levels are
	        	// skipped, and this method never recurses.
	        	if (m.isIsMenuGroup()&&isrecursion) {
		            out.println("insGrp(\"" + m.getMenuItemName() + "\",0,0,\"" + m.getMenuItemLink() + "\"," + m.getMenuHeight() + ")");	            
	        	}
	        }
	
	    } catch (Exception e) {
	        Logger.LogError(e);
	    }    
    }    
}
