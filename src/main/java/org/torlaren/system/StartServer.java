/*
 * Servlet whose only work is parsing the XML configuration in init, so the shared document is
 * loaded when the container initialises it; requests it receives produce no output.
 */
package org.torlaren.system;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class StartServer implements Servlet
{
	private ServletConfig servletconfig;

	public StartServer()
	{
	}

	public void init(ServletConfig config)
	{
		XMLConfig.getConfigDocument();
	}

	public void destroy()
	{
	}

	public void service(ServletRequest request, ServletResponse response)
	{
	}

	public String getServletInfo()
	{
		return("The startup servlet of TORLAREN base version 2.\nWang Hua\n2002.1.2");
	}

	public ServletConfig getServletConfig()
	{
		return(this.servletconfig);
	}
}
