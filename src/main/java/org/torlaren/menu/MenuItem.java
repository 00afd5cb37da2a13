/*
 * Holds one node of the menu tree that Menu builds: either a group with child items or a module
 * leaf with a link and a height.
 */
package org.torlaren.menu;

import java.util.Vector;

public class MenuItem {
	private String menuItemName;		//菜单名称
	private boolean isMenuGroup;		//是否子菜单
	private String menuItemLink;		//如果是模块分组而非模块，代表模块分组之链接
	/**
	 * MenuItem children in load order; null for module leaves and for groups whose next level is
	 * below 1 or failed to load.
	 */
	private Vector subMenus;			//子菜单
	private int menuHeight;				//菜单高度
	
	private String bank;

	public String getMenuItemName() {
		return menuItemName;
	}

	public void setMenuItemName(String menuItemName) {
		this.menuItemName = menuItemName;
	}

	public boolean isIsMenuGroup() {
		return isMenuGroup;
	}

	public void setIsMenuGroup(boolean isMenuGroup) {
		this.isMenuGroup = isMenuGroup;
	}

	public String getMenuItemLink() {
		return menuItemLink;
	}

	public void setMenuItemLink(String menuItemLink) {
		this.menuItemLink = menuItemLink;
	}

	public Vector getSubMenus() {
		return subMenus;
	}

	public void setSubMenus(Vector subMenus) {
		this.subMenus = subMenus;
	}

	public int getMenuHeight() {
		return menuHeight;
	}

	public void setMenuHeight(int menuHeight) {
		this.menuHeight = menuHeight;
	}

	public String getBank() {
		return bank;
	}

	public void setBank(String bank) {
		this.bank = bank;
	}
	
	
	
}
