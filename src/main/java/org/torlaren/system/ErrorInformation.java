/*
 * Resolves error message text for a module, encoding and error number, and caches the results in a
 * static table of per-"module-encoding" tables keyed by error number, shared by all instances. A
 * lookup checks the cache, then ErrorList for the module, then ErrorList for module DEFAULT, then
 * the caller's default value, and finally the TORLAREN unknown-error text. The result is cached
 * before it is returned. clear drops the cache so later lookups go back to ErrorList.
 */
package org.torlaren.system;

import java.util.Hashtable;

import org.torlaren.sysconf.ErrorList;
import org.torlaren.util.Functions;

public class ErrorInformation
{
	static Hashtable ApplicationTable;

	public ErrorInformation()
	{
		if (ApplicationTable == null)
			ApplicationTable = new Hashtable();
	}

	public String getInformation(String modulename,String encoding,int errorno,String defaultvalue)
	{
		String Information = null;
		if(Functions.isNull(encoding))
			encoding="gb";
		// For example, module "TORLAREN" with encoding "gb" uses the key "TORLAREN-gb".
		Hashtable EncodingTable = (Hashtable)(ApplicationTable.get(modulename+"-"+encoding));
		try
		{
			if (EncodingTable != null)
				Information = (String)(EncodingTable.get(new Integer(errorno)));		//是否在表中
			if (!Functions.isNull(Information))
				return(Information);
			//以下为在数据库表中查找并加入表中操作
			Information = getInformationfromDB(modulename,encoding,errorno);
			if (Information == null)
			{
				Information = getInformationfromDB("DEFAULT",encoding,errorno);
			}
		}
		catch(Exception e)
		{
		}
		if (Information==null)
		{
			if (defaultvalue==null)
			{
				// The recursion ends because getInformationfromDB returns "Unknown error" for
				// TORLAREN ERR_UNKNOWN when nothing is stored. errorno is then reset, so the text
				// is cached under ERR_UNKNOWN and not under the requested number.
				Information = getInformation("TORLAREN",encoding,ErrorNumber.ERR_UNKNOWN,"Unknown error");
				errorno=ErrorNumber.ERR_UNKNOWN;
			}
			else
				Information = defaultvalue;
		}
		//将此信息加入哈希表

		if (EncodingTable==null)
		{
			EncodingTable = new Hashtable();
			ApplicationTable.put(modulename+"-"+encoding,EncodingTable);
		}
		EncodingTable.put(new Integer(errorno),Information);

		return(Information);				//返回信息

	}

	/**
	 * Returns null when nothing is stored, and logs each lookup except the TORLAREN unknown-error
	 * fallback.
	 */
	public String getInformationfromDB(String modulename,String encoding,int errorno)
	{
		ErrorList el = new ErrorList();
		final String message = el.getError(modulename,encoding,errorno);
		el.close();
		if ((message == null)&&("TORLAREN".equals(modulename))&&(errorno==ErrorNumber.ERR_UNKNOWN))
			return("Unknown error");
		//记录这个出错信息
		StringBuffer sb = new StringBuffer();
		sb.append("Error Information: get ").append(modulename);
		sb.append(" information ").append(new Integer(errorno));
		sb.append(", encoding: ").append(encoding);
		Logger.LogError(sb.toString());
		return(message);
	}

	public static void clear()
	{
		// Nothing is cached before the first instance.
		if (ApplicationTable != null)
			ApplicationTable.clear();
	}
}
