/*
 * Plain holder for a module name and an encoding; the two-argument constructor sets both through
 * the setters, and the empty one leaves them null.
 */
package org.torlaren.sysconf;

public class ErrorKey {
	private String modulename;
	private String encoding;
	
	public ErrorKey(){
		
	}
	
	public ErrorKey(String moduleName,String encoding){
		setModuleName(moduleName);
		setEncoding(encoding);
	}
	
	public String getModuleName(){
		return this.modulename;
	}
	public String getEncoding(){
		return this.encoding;
	}
	
	public void setModuleName(String modulename){
		this.modulename = modulename;
	}
	public void setEncoding(String encoding){
		this.encoding = encoding;
	}
}
