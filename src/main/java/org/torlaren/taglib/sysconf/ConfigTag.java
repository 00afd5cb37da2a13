package org.torlaren.taglib.sysconf;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.torlaren.sysconf.ConfigItem;
import org.torlaren.sysconf.SysConfig;
import org.torlaren.system.CICException;
import org.torlaren.system.Logger;

/******************************************************************************
 *      用于从数据库中读入配置信息，或将配置信息保存到数据库 
 ******************************************************************************/
public class ConfigTag extends BodyTagSupport {
	private String action;
	private String sectionName;
	private String itemName;	
	private String value;

	/** 
	 * Returns the action.
	 * @return String
	 */
	public String getAction() {
		return action;
	}

	/** 
	 * Returns the itemName.
	 * @return String
	 */
	public String getItemName() {
		return itemName;
	}

	/** 
	 * Returns the sectionName.
	 * @return String
	 */
	public String getSectionName() {
		return sectionName;
	}

	/** 
	 * Returns the value.
	 * @return String
	 */
	public String getValue() {
		return value;
	}

	/** 
	 * Sets the action.
	 * @param action The action to set
	 */
	public void setAction(String action) {
		this.action = action;
	}

	/** 
	 * Sets the itemName.
	 * @param itemName The itemName to set
	 */
	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	/** 
	 * Sets the sectionName.
	 * @param sectionName The sectionName to set
	 */
	public void setSectionName(String sectionName) {
		this.sectionName = sectionName;
	}

	/** 
	 * Sets the value.
	 * @param value The value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}

	public ConfigTag() {
		super();
	}
	
    public int doStartTag() throws JspException {
		//设置本标记启用标记文本
    	return EVAL_BODY_BUFFERED;
	}
	/**
	 * 
	 * @return EVAL_PAGE if it has executed OK
	 * @throws JspException
	 */
    public int doEndTag() throws JspException {
        try {
            HttpServletRequest request = (HttpServletRequest) pageContext
            .getRequest();
            String appName = (String) request.getAttribute("appName");

            //如果使用body内容覆盖传入的参数
            if (getBodyContent() != null) {
                value = getBodyContent().getString();
            }	    

            // action is matched ignoring case. Other values do nothing, and a null action ends as
            // a logged JspException.
            if (action.equalsIgnoreCase("SAVE")) {
	            // Error 8400 means nothing to save and 8401 means the store reported failure. Both
	            // become JspExceptions carrying the CICException message.
	            if (value == null) {
	                throw new CICException(appName, 8400, request);
	            }
                if (!SysConfig.saveSysconfItem(sectionName,itemName,value)) {
                    throw new CICException(appName, 8401, request);
                }
            }
            else if (action.equalsIgnoreCase("LOAD")) {
                ConfigItem c = SysConfig.loadConfig(sectionName,itemName);
                // Escaped because the stored value is printed into HTML; a null value prints as
                // the text "null".
                pageContext.getOut().print(escapeHtml(c.getItemValue()));
            }
            return EVAL_PAGE;
        } catch (Exception e) {
            if (e instanceof JspException) {
                throw (JspException) e;
            } else if (e instanceof CICException) {
                throw new JspException(((CICException) e).getMessage(), e);
            }
            Logger.LogError(e);
            throw new JspException(e.getMessage(), e);
        }
    }

    /**
     * Replaces the five HTML-special characters one at a time, so existing entities are escaped
     * again: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;, and &lt; becomes &amp;lt;.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }
}
