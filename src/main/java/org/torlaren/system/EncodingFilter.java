/*
 * Servlet filter that sets the request character encoding before the rest of the chain reads
 * parameters, using the "encoding" init parameter or GBK when that parameter is absent.
 */
package org.torlaren.system;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class EncodingFilter implements Filter
{
	private String targetEncoding = "GBK";
	private String excludePath = null;

	public void init(FilterConfig config) throws ServletException
	{
		this.targetEncoding = config.getInitParameter("encoding");
		if (targetEncoding == null)
			this.targetEncoding = "GBK";
		// Null when not configured, which means no request is excluded.
		this.excludePath = config.getInitParameter("excludepath");
	}

	public void destroy()
	{
		this.targetEncoding = null;
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
		 throws IOException, ServletException
	{
		final String path = ((HttpServletRequest)request).getRequestURI();
		// Encoding is set unless the URI starts with the configured "excludepath"; those requests
		// pass unchanged.
		if (path != null)
			if ( (excludePath == null) || !(path.startsWith(excludePath)))
				((HttpServletRequest)request).setCharacterEncoding(this.targetEncoding);
		// Runs for every request, excluded or not; the encoding only takes effect because it is
		// set here before anything downstream reads the body or parameters.
		chain.doFilter(request,response);
	}
}
