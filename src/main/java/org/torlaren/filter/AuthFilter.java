/*
 * Authenticates each request whose URI matches no exclude pattern and, if configured, also checks
 * its permissions. doFilter runs doAuthenticate, refreshes the permission cache for the userInfo
 * request attribute, then runs doAuthorize with the Authority loaded in init. Any exception from
 * these steps forwards to the error page instead of continuing the chain.
 */
package org.torlaren.filter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.torlaren.auth.AuthUser;
import org.torlaren.auth.UserInfo;
import org.torlaren.authority.Authority;
import org.torlaren.authority.AuthorityFuncs;
import org.torlaren.sysconf.SysConfig;
import org.torlaren.system.CICException;
import org.torlaren.system.Logger;

/**
 * 认证过滤器
 */
public class AuthFilter implements Filter {

	private FilterConfig fitlerConf;
	private ArrayList excludeList;
	private boolean willAuthorize = false;
	private String errorPage = null;
	private Authority authority = null;

	public void init(FilterConfig fitlerConf) throws ServletException {
		this.fitlerConf = fitlerConf;
		excludeList = new ArrayList();

		for (Enumeration en = this.fitlerConf.getInitParameterNames(); en.hasMoreElements(); ) {
			String key = (String)en.nextElement();
			String value = this.fitlerConf.getInitParameter(key);
			// The keys authorize and errorpage match ignoring case; the flag is true only for the
			// text "true" in any case, so "yes" or null leaves authorization off.
			if ("authorize".equalsIgnoreCase(key)) {
				willAuthorize = new Boolean(value);
			} else if ("errorpage".equalsIgnoreCase(key)) {
				errorPage = value;
			} else if (key.startsWith("exclude")) {
				excludeList.add(value);
			}
		}
		
		if (willAuthorize) {
			String defClass = SysConfig.getSysconfString("Auth", "DefaultAuthorityClassName",
				"org.torlaren.authority.AuthorityDB");
			try {
				// If the class cannot be loaded or is not an Authority, the error is only logged
				// and authority stays null.
				authority = (Authority)Class.forName(defClass).newInstance();
			} catch (Exception e) {
				Logger.LogError(e);
			}
		}
	}

	public void destroy() {
		excludeList.clear();
		excludeList = null;
		willAuthorize = false;
		
		fitlerConf = null;
	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest)request;
		HttpServletResponse res = (HttpServletResponse)response;
		boolean skipped = false;
		String reqUri = req.getRequestURI();
		
		for (int i = 0; i < excludeList.size(); i++) {
			// String.matches needs the whole URI to match, so "/login" does not exclude
			// "/login.jsp" but "/login.*" does.
			if (reqUri.matches((String)excludeList.get(i))) {
				skipped = true;
				break;
			}
		}
		try {
			if (!skipped) {
				doAuthenticate(req, res);
				UserInfo user = (UserInfo)req.getAttribute("userInfo");
				AuthorityFuncs.reloadUserPermCache(user, false);
				if (willAuthorize) {
					doAuthorize(req, res, user);
				}
			}
		} catch (Exception e) {
			// The exception is stored under the attribute name that JSP error pages read, and the
			// chain is not called.
			req.setAttribute("javax.servlet.jsp.jspException", e);
			req.getRequestDispatcher(errorPage).forward(req, res);
			return;
		}
		chain.doFilter(req, res);
	}

	public void doAuthenticate(HttpServletRequest req, HttpServletResponse res) throws CICException {
		String appName = SysConfig.getSysconfString("Auth", "AppName", "APPNAME");
		req.setAttribute("appName", appName);
		AuthUser.securityCheck(req, res, appName);
	}
	
	public void doAuthorize(HttpServletRequest req, HttpServletResponse res, UserInfo user) throws CICException {
		String appName = SysConfig.getSysconfString("Auth", "AppName", "APPNAME");
		int authStatus = authority.authorityCheck(user, req, res);
		// Only status 1 denies: a nonzero user status is first stored as authStatus along with the
		// user, then error 8200 is thrown; other statuses pass.
		switch (authStatus) {
			case 1:
				int userStatus = user.getObjStatus();
				if (userStatus != 0) {
					req.setAttribute("userInfo", user);
					req.setAttribute("authStatus", new Integer(userStatus));
				}
				throw new CICException(appName, 8200, req);
			default:
				break;
		}
	}

}
