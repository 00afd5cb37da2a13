/*
 * Adds a fixed set of response headers to every HTTP request. init turns each init parameter into
 * a NamedValue whose name is the header name. doFilter writes them all with setHeader before
 * passing the request down the chain. destroy empties the list, so doFilter relies on init having
 * run first.
 */
package org.torlaren.filter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.torlaren.util.NamedValue;

public class AddHeaderFilter implements Filter {

	/**
	 * Header pairs, kept in the order the init parameters were enumerated.
	 */
	protected List headers;
	
	public void init(FilterConfig filterConfig) throws ServletException {
		headers = new ArrayList();
		for (Enumeration names = filterConfig.getInitParameterNames(); names.hasMoreElements();) {
			String name = (String)names.nextElement();
			String value = filterConfig.getInitParameter(name);
			NamedValue nv = new NamedValue(name, value);
			headers.add(nv);
		}
	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws ServletException, IOException {
		if (request instanceof HttpServletRequest) {
			HttpServletResponse res = (HttpServletResponse)response;
			for (int i = 0; i < headers.size(); i++) {
				NamedValue nv = (NamedValue)headers.get(i);
				// setHeader replaces any value already set under the same name.
				res.setHeader(nv.getName(), nv.getValue());
			}
		}
		// Non-HTTP requests pass through without any headers added.
		chain.doFilter(request, response);
	}

	public void destroy() {
		headers.clear();
		headers = null;
	}

}
