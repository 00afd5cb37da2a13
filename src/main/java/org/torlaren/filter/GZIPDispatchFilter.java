/*
 * Forwards requests whose Accept-Encoding mentions gzip to a fixed relative resource, and runs the
 * normal chain for all other requests. doFilter makes the decision and forwardToGZipRequest does
 * the forward. forwardToGZipRequest reports whether the forward happened, so that the chain is
 * skipped afterwards.
 */
package org.torlaren.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 根据请求头中是否包含"Accept-Encoding: gzip"
 * 来判断当前请求是否是否支持gzip压缩
 */
public class GZIPDispatchFilter implements Filter {

	public void init(FilterConfig filterConfig) throws ServletException {
		
	}
	
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws ServletException, IOException {
		// True while the request should still go down the chain.
		boolean path = true;
		if (request instanceof HttpServletRequest) {
			HttpServletRequest req = (HttpServletRequest)request;
			HttpServletResponse res = (HttpServletResponse)response;
			String header = req.getHeader("Accept-Encoding");
			// Case-insensitive substring test, so "deflate, GZIP" qualifies.
			if (header != null && header.toLowerCase().indexOf("gzip") != -1) {
				path = !forwardToGZipRequest(req, res);
			}
		}
		if (path) {
			chain.doFilter(request, response);
		}
	}
	
	protected boolean forwardToGZipRequest(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException {
		boolean ret = false;
		String path = req.getServletPath();
		System.out.println("path = " + path);
		// A relative path resolves against the current request's path.
		RequestDispatcher rd = req.getRequestDispatcher("a0.txt");
		// With no dispatcher the method returns false and doFilter continues the chain.
		if (rd != null) {
			rd.forward(req, res);
			ret = true;
		}
		return ret;
	}
	
	public void destroy() {
		
	}

}
