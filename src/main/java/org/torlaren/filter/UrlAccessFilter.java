/*
 * Allows or redirects HTTP requests by matching the URI plus query string against an ordered list
 * of regex rules read from the ACL init parameter. init parses the rules and the Debug and
 * DenyPage settings. doFilter applies the first rule whose pattern matches, redirecting on deny
 * and passing on when allowed or when no rule matches.
 */
package org.torlaren.filter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.torlaren.system.Logger;

/**
 * URL访问过滤器：
 * ACL参数为以空白分隔的"Allow=正则"或"Deny=正则"规则，按顺序匹配
 */
public class UrlAccessFilter implements Filter {

	
	public static final String PARAM_ACL      = "ACL";
	public static final String PARAM_DEBUG    = "Debug";
	public static final String PARAM_DENYPAGE = "DenyPage";
	
	private boolean debug     = false;
	/**
	 * Redirect target used when DenyPage is not configured.
	 */
	private String  denyPage  = "/";
	
	private List ruleList     = null;
	
	public class UrlACLRule {
		public static final int ACTION_DENY  = 0;
		public static final int ACTION_ALLOW = 1;
		private int action   = ACTION_DENY;
		private Pattern pattern = null;
		
		
		public int getAction() {
			return action;
		}
		public void setAction(int act) {
			this.action = act;
		}
		public Pattern getPattern() {
			return pattern;
		}
		public void setPattern(Pattern pattern) {
			this.pattern = pattern;
		}
		
	}

	public void init(FilterConfig filterConfig) throws ServletException {
		ruleList = new ArrayList();
		for (Enumeration en = filterConfig.getInitParameterNames(); en.hasMoreElements(); ) {
			String key = (String)en.nextElement();
			String value = filterConfig.getInitParameter(key);
			if (PARAM_DEBUG.equalsIgnoreCase(key)) {
				debug = new Boolean(value).booleanValue();
			} else if (PARAM_DENYPAGE.equalsIgnoreCase(key)) {
				denyPage = value;
			} else if (PARAM_ACL.equalsIgnoreCase(key)) {
				if (value != null) {
					// Entries are separated by runs of spaces, tabs or line breaks, so a pattern
					// cannot contain whitespace.
					String[] aclPattern = value.split("[ \t\r\n]+");
					for (int i = 0; i < aclPattern.length; i++) {
						// Splits only at the first '=', so "Allow=^/a\?x=1" gives action Allow and
						// pattern "^/a\?x=1"; entries without '=' are skipped.
						String[] acl = aclPattern[i].split("=", 2);
						if (acl != null && acl.length == 2) {
							try {
								Pattern pattern = Pattern.compile(acl[1]);
								UrlACLRule rule = new UrlACLRule();
								rule.setPattern(pattern);
								// The action word ignores case, and any word other than Allow,
								// such as Block, makes a deny rule.
								if ("Allow".equalsIgnoreCase(acl[0])) {
									rule.setAction(UrlACLRule.ACTION_ALLOW);
								} else {
									rule.setAction(UrlACLRule.ACTION_DENY);
								}
								ruleList.add(rule);
								Logger.LogNotice("URLFilter: " + acl[0] + " => " + acl[1]);
							} catch (Exception e) {
								Logger.LogError(e);
							}
						}
					}
				}
			}
		}
	}

	public void destroy() {
		ruleList.clear();
		ruleList = null;
	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws ServletException, IOException {
		if (!(request instanceof HttpServletRequest)) {
			chain.doFilter(request, response);
			return;
		}
		HttpServletRequest hRequest = (HttpServletRequest)request;
		HttpServletResponse hResponse = (HttpServletResponse)response;
		String uri = hRequest.getRequestURI();
		String query = hRequest.getQueryString();
		// A missing query string is joined as the text "null", so "/home" is tested as
		// "/home?null".
		String access = uri + "?" + query;
		
		for (int i = 0; i < ruleList.size(); i++) {
			UrlACLRule rule = (UrlACLRule)ruleList.get(i);
			Matcher mat = rule.getPattern().matcher(access);
			// find matches anywhere in the string; anchor the pattern with ^ or $ for a full
			// match.
			if (mat.find()) {
				if (debug) {
					Logger.LogNotice("URLFilter: Match: " + rule.getPattern().pattern() + 
						" => " + (rule.getAction() == UrlACLRule.ACTION_ALLOW ? "Allow" : "Deny"));
				}
				// The first matching rule decides; later rules are not examined.
				if (rule.getAction() != UrlACLRule.ACTION_ALLOW) {
					hResponse.sendRedirect(denyPage);
					return;
				}
				break;
			}
		}
		chain.doFilter(request, response);
	}

}
