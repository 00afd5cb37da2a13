package org.torlaren.admin.sysconf;

/**
 *
 * 系统配置项
 */
public class ConfigItem
{
    private String itemName;
    private String sectionName;
    private String itemType;
    private String defaultValue;
    private String itemValue;
    private String itemDesc;

    /**
     * @return the itemName
     */
    public String getItemName()
    {
        return itemName;
    }

    /**
     * @param itemName
     * the itemName to set
     */
    public void setItemName(String itemName)
    {
        this.itemName=itemName;
    }

    /**
     * @return the sectionName
     */
    public String getSectionName()
    {
        return sectionName;
    }

    /**
     * @param sectionName
     * the sectionName to set
     */
    public void setSectionName(String sectionName)
    {
        this.sectionName=sectionName;
    }

    /**
     * @return the itemType
     */
    public String getItemType()
    {
        return itemType;
    }

    /**
     * 获取项类型描述
     * @return 类型描述
     */
    public String getItemTypeDesc()
    {
        if(itemType==null)
            return "未定义";
        if(itemType.equals("string"))
            return "字符串";
        else if(itemType.equals("int"))
            return "整型";
        else if(itemType.equals("long"))
            return "长整型";
        else if(itemType.equals("boolean"))
            return "布尔型";
        else
            return "未知类型";
    }

    /**
     * @param itemType
     * the itemType to set
     */
    public void setItemType(String itemType)
    {
        this.itemType=itemType;
    }

    /**
     * @return the defaultValue
     */
    public String getDefaultValue()
    {
        return defaultValue;
    }

    /**
     * 获取默认值
     * @param maxLength 最大长度 
     * @return 默认值
     */
    public String getDefaultValue(int maxLength)
    {
        if(defaultValue!=null)
            if(defaultValue.length()<=maxLength)
                return defaultValue;
            else
                return defaultValue.substring(0,maxLength)+"...";
        else
            return defaultValue;
    }

    /**
     * @param defaultValue
     * the defaultValue to set
     */
    public void setDefaultValue(String defaultValue)
    {
        this.defaultValue=defaultValue;
    }

    /**
     * @return the itemValue
     */
    public String getItemValue()
    {
        return itemValue;
    }

    /**
     * 获取项值
     * @param maxLength 最大长度
     * @return 项值
     */
    public String getItemValue(int maxLength)
    {
        if(itemValue!=null)
            if(itemValue.length()<=maxLength)
                return itemValue;
            else
                return itemValue.substring(0,maxLength)+"...";
        else
            return itemValue;
    }

    /**
     * @param itemValue
     * the itemValue to set
     */
    public void setItemValue(String itemValue)
    {
        this.itemValue=itemValue;
    }

    /**
     * @return the itemDesc
     */
    public String getItemDesc()
    {
        return itemDesc;
    }

    /**
     * 获取项描述
     * @param maxLength 最大长度
     * @return 项描述
     */
    public String getItemDesc(int maxLength)
    {
        if(itemDesc!=null)
            if(itemDesc.length()<=maxLength)
                return itemDesc;
            else
                return itemDesc.substring(0,maxLength)+"...";
        else
            return itemDesc;
    }

    /**
     * @param itemDesc
     * the itemDesc to set
     */
    public void setItemDesc(String itemDesc)
    {
        this.itemDesc=itemDesc;
    }
}
