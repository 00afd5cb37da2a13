/*
 * Holds a configuration section's name and description as plain properties with no checks; both
 * stay null until their setters are called.
 */
package org.torlaren.admin.sysconf;

public class SysConfSection
{
    private String sectionName;
    private String sectionDesc;

    public String getSectionName()
    {
        return sectionName;
    }

    public void setSectionName(String sectionName)
    {
        this.sectionName = sectionName;
    }

    public String getSectionDesc()
    {
        return sectionDesc;
    }

    public void setSectionDesc(String sectionDesc)
    {
        this.sectionDesc = sectionDesc;
    }
}
