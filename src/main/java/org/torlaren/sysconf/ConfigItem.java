/*
 * Holds one configuration entry as text fields and converts its default and current values to and
 * from string, int, long and boolean, guarded by the type tag. Every typed getter and setter first
 * compares the tag with "string", "int", "long" or "boolean" and throws ItemTypeExecption on any
 * other tag, so setItemType must be called before them. The two String setters store text without
 * checking the tag.
 */
package org.torlaren.sysconf;

public class ConfigItem {
	private String itemName;
	private String sectionName;
	/*
	 * String Type: string
	 * Interger Type: int
	 * Long Type: long
	 * Boolean Type: boolean
	 * */
	private String itemType;
	private String defaultValue;
	/**
	 * Current value as text; SysConfig fills it from the stored override or, when that is null,
	 * from the default.
	 */
	private String itemValue;
	private String itemDesc;
	
	
	public String getItemName(){
		return this.itemName;
	}
	
	public String getSectionName(){
		return this.sectionName;
	}
	
	public String getItemType(){
		return this.itemType;
	}
	
	public String getItemDesc(){
		return this.itemDesc;
	}
	
	public String getDefaultValueString() throws ItemTypeExecption{
		if(this.itemType.equals("string")){
			return this.defaultValue;
		}else {
			throw new ItemTypeExecption("Not string item type");
		}
	}
	
	/**
	 * Parses with new Integer, so text such as "42" gives 42, while "4x" or an out-of-range number
	 * throws the unchecked NumberFormatException, not ItemTypeExecption.
	 */
	public int getDefaultValueInt() throws ItemTypeExecption{
		if(this.itemType.equals("int")){
			return new Integer(defaultValue).intValue();
		}else {
			throw new ItemTypeExecption("Not int item type");
		}
	}
	
	public long getDefaultValueLong() throws ItemTypeExecption{
		if(this.itemType.equals("long")){
			return new Long(defaultValue).longValue();
		}else {
			throw new ItemTypeExecption("Not long item type");
		}
	}
	
	/**
	 * Reads the text as a long first: "0" gives false and any other number, such as "-1", gives
	 * true. Text that is not a number falls back to a case-insensitive match on "true", so "TRUE"
	 * is true and "yes" is false.
	 */
	public boolean getDefaultValueBoolean() throws ItemTypeExecption{
		if(this.itemType.equals("boolean")){
			try{
				return ((new Long(defaultValue).longValue())!=0);
			}catch(java.lang.NumberFormatException e){
				if(defaultValue.equalsIgnoreCase("true"))
					return true;
				else
					return false;
			}
		}else {
			throw new ItemTypeExecption("Not boolean item type");
		}
	}
	
	public String getItemValue(){
		return this.itemValue;
	}

	public String getItemValueString()throws ItemTypeExecption{
		if(this.itemType.equals("string")){
			return this.itemValue;
		}else {
			throw new ItemTypeExecption("Not string item type");
		}
	}
	
	public int getItemValueInt() throws ItemTypeExecption{
		if(this.itemType.equals("int")){
			return new Integer(itemValue).intValue();
		}else {
			throw new ItemTypeExecption("Not int item type");
		}
	}
	
	public long getItemValueLong() throws ItemTypeExecption{
		if(this.itemType.equals("long")){
			return new Long(itemValue).longValue();
		}else {
			throw new ItemTypeExecption("Not long item type");
		}
	}
	
	/**
	 * Same number-then-"true" rule as the default getter: "1" and "TRUE" read as true, "0" and
	 * "no" as false.
	 */
	public boolean getItemValueBoolean() throws ItemTypeExecption{
		if(this.itemType.equals("boolean")){
			try{
				return ((new Long(itemValue).longValue())!=0);
			}catch(java.lang.NumberFormatException e){
				if(itemValue.equalsIgnoreCase("true"))
					return true;
				else
					return false;
			}
		}else {
			throw new ItemTypeExecption("Not boolean item type");
		}
	}
	
	
	public void setItemName(String itemName){
		this.itemName = itemName;
	}
	
	public void setSectionName(String sectionName){
		this.sectionName = sectionName;
	}
	
	
	public void setItemType(String itemType){
		this.itemType = itemType;
	}
	
	public void setItemDesc(String itemDesc){
		this.itemDesc = itemDesc;
	}
	
	/**
	 * Stores the text as given whatever the item type, so a malformed number only shows up later,
	 * when a typed getter parses it.
	 */
	public void setDefaultValue(String defaultValue)throws ItemTypeExecption{
		this.defaultValue = defaultValue;
	}
	
	public void setDefaultValue(int defaultValue)throws ItemTypeExecption{
		if(this.itemType.equals("int")){
			this.defaultValue = Integer.toString(defaultValue);
		}else {
			throw new ItemTypeExecption("Not int item type");
		}
	}
	
	public void setDefaultValue(long defaultValue)throws ItemTypeExecption{
		if(this.itemType.equals("long")){
			this.defaultValue = Long.toString(defaultValue);
		}else {
			throw new ItemTypeExecption("Not long item type");
		}
	}
	
	/**
	 * Stores "true" or "false", which the boolean getters read back through their non-numeric
	 * branch.
	 */
	public void setDefaultValue(boolean defaultValue)throws ItemTypeExecption{
		if(this.itemType.equals("boolean")){
			if(defaultValue){
				this.defaultValue ="true";
			}
			else{
				this.defaultValue = "false";
			}
		}else {
			throw new ItemTypeExecption("Not boolean item type");
		}
	}
	
	/**
	 * As with setDefaultValue(String), no type check is done here.
	 */
	public void setItemValue(String itemValue)throws ItemTypeExecption{
		this.itemValue = itemValue;
	}	

	public void setItemValue(int itemValue)throws ItemTypeExecption{
		if(this.itemType.equals("int")){
			this.itemValue = Integer.toString(itemValue);
		}else {
			throw new ItemTypeExecption("Not int item type");
		}
	}
	
	public void setItemValue(long itemValue)throws ItemTypeExecption{
		if(this.itemType.equals("long")){
			this.itemValue = Long.toString(itemValue);
		}else {
			throw new ItemTypeExecption("Not long item type");
		}
	}
	
	public void setItemValue(boolean itemValue)throws ItemTypeExecption{
		if(this.itemType.equals("boolean")){
			if(itemValue){
				this.itemValue ="true";
			}
			else{
				this.itemValue = "false";
			}
		}else {
			throw new ItemTypeExecption("Not boolean item type");
		}
	}	
}
