/*
 * Checked exception ConfigItem throws when an access mismatches the type tag.
 */
package org.torlaren.sysconf;

public class ItemTypeExecption extends Exception {
	public ItemTypeExecption(){
		super();
	}
	
	public ItemTypeExecption(String str){
		super(str);
	}
}
