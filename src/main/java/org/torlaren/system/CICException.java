/*
 * Checked exception identified by a module name and an error number, whose message text is
 * resolved through ErrorInformation rather than stored. The request-based constructors take the
 * encoding from the request's page language, and the others take it explicitly. An optional
 * default value is returned when no text is found for the code. Because getMessage rebuilds the
 * text on each call, changing the module, number, encoding or default through the setters after
 * construction changes what later callers see.
 */
package org.torlaren.system;

import javax.servlet.http.HttpServletRequest;

import org.torlaren.util.Functions;

//error exception
public class CICException extends Exception
{
	private String modulename;	//模块名称
	private int errorno;	//错误号
	private String encoding;	//encoding
	private String defaultvalue;

	/**
	 * Uses module TORLAREN with ERR_UNKNOWN and no encoding or default value, so the message
	 * resolves to the unknown-error text.
	 */
	public CICException()
	{
		this.modulename = "TORLAREN";
		this.errorno = ErrorNumber.ERR_UNKNOWN;
		fillInStackTrace();
	}

	public CICException(String modulename,int errorno,HttpServletRequest request)
	{
		this(modulename,errorno,request,null);
	}

	public CICException(String modulename,int errorno,HttpServletRequest request,String defaultvalue)
	{
		this.modulename = modulename;
		this.errorno = errorno;
		// Functions.getjspLang supplies the language code used as the lookup encoding, and "gb" is
		// the fallback.
		String lang = Functions.getjspLang(request);
		if (lang == "")
			lang = "gb";
		this.encoding = lang;
		fillInStackTrace();
		this.defaultvalue = defaultvalue;
	}

	public CICException(String modulename,String encoding,int errorno)
	{
		this(modulename,encoding,errorno,null);
	}

	public CICException(String modulename,String encoding,int errorno,String defaultvalue)
	{
		this.modulename = modulename;
		this.errorno = errorno;
		this.encoding = encoding;
		fillInStackTrace();
		this.defaultvalue = defaultvalue;
	}

	public void setErrorno(int errorno)
	{
		this.errorno = errorno;
	}

	public void setEncoding(String encoding)
	{		
		this.encoding = encoding;
	}

	public String getEncoding()
	{
		return(encoding);
	}

	public int getErrorno()
	{
		return( this.errorno );
	}

	public String getModulename()
	{
		return this.modulename;
	}

	public void setModulename(String modulename)
	{
		this.modulename = modulename;
	}

	public String getDefaultvalue()
	{
		return defaultvalue;
	}

	public void setDefaultvalue(String defaultvalue)
	{
		this.defaultvalue = defaultvalue;
	}

	/**
	 * Text is looked up on every call, so setters change later messages; a missing entry yields
	 * the default value or the TORLAREN unknown-error text.
	 */
	public String getMessage()
	{
		return(new ErrorInformation().getInformation(modulename,encoding,errorno,defaultvalue));
	}
}
