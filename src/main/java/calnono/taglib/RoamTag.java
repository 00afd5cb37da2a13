/*
 * JSP tag that signs a user in from a single-use-style ticket when its end tag is reached.
 * doEndTag takes the ticket from the ticket attribute or from a request parameter named by
 * ticketName. It checks the ticket through Roam.calnonoCheckTicket against an app id and the
 * client IP. On success it builds a UserInfoDB from the returned fields, logs the user in through
 * AuthUser.doLogin and may reload the permission cache. Any failure surfaces as a JspException.
 */
package calnono.taglib;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.torlaren.auth.AuthUser;
import org.torlaren.auth.UserInfoDB;
import org.torlaren.authority.AuthorityFuncs;
import org.torlaren.sysconf.SysConfig;
import org.torlaren.system.CICException;
import org.torlaren.system.Logger;
import org.torlaren.util.Functions;

import calnono.Roam;

public class RoamTag extends TagSupport {

	private static final long serialVersionUID = 5249001766432362942L;
	private String appName;
	private String roamAppId;
	private String ticketName;
	private String ticket;
	private boolean proxy;

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getRoamAppId() {
		return roamAppId;
	}

	public void setRoamAppId(String roamAppId) {
		this.roamAppId = roamAppId;
	}

	public String getTicketName() {
		return ticketName;
	}

	public void setTicketName(String ticketName) {
		this.ticketName = ticketName;
	}

	public String getTicket() {
		return ticket;
	}

	public void setTicket(String ticket) {
		this.ticket = ticket;
	}

	public boolean isProxy() {
		return proxy;
	}

	public void setProxy(boolean proxy) {
		this.proxy = proxy;
	}

	/**
	 * An explicit ticket attribute wins over the request parameter. With neither, or with a
	 * parameter value that Functions.isNull rejects, the result is false, and so is any exception,
	 * which is logged.
	 */
	private boolean loadTicket(HttpServletRequest request) {
		try {
			if(!Functions.isNull(this.ticket)) {
				return true;
			}
			if(Functions.isNull(ticketName)) {
				return false;
			}
			String ticket = request.getParameter(ticketName);
			if(Functions.isNull(ticket)) {
				return false;
			}
			this.ticket = ticket;
			return true;
		} catch(Exception ex) {
			Logger.LogError(ex);
			return false;
		}
	}

	/**
	 * The forwarding header is read only when proxy is set; if it is absent, the socket's remote
	 * address is used instead.
	 */
	private String getUserIP(HttpServletRequest request, boolean isProxy) {
		String ipaddr = null;
		if(isProxy) {
			ipaddr = request.getHeader("TORLAREN-FORWARDED-FOR");
		}
		if(Functions.isNull(ipaddr)) {
			ipaddr = request.getRemoteAddr();
		}
		return ipaddr;
	}

	@SuppressWarnings("unchecked")
	@Override
	public int doEndTag() throws JspException {
		try {
			HttpServletRequest request = (HttpServletRequest) this.pageContext.getRequest();
			HttpServletResponse response = (HttpServletResponse) this.pageContext.getResponse();

			if(!this.loadTicket(request)) {
				throw new CICException(appName,8100,request);
			}

			String appId = null;
			// roamAppId, when given, replaces appName as the id sent for the ticket check; with it
			// unset, appName "x" sends "x".
			if(Functions.isNull(this.roamAppId)) {
				appId = this.appName;
			} else {
				appId = this.roamAppId;
			}

			String userIp = this.getUserIP(request, this.proxy);

			Hashtable<String, ?> ret = Roam.calnonoCheckTicket(this.ticket, appId, userIp);
			// A null result becomes -1, so it fails the same way as any non-zero code.
			int code = (ret == null) ? -1 : ((Integer)ret.get("code")).intValue();
			if(code != 0) {
				throw new CICException(appName,8100,request);
			}

			UserInfoDB userInfo = new UserInfoDB();
			userInfo.setUserId((String)ret.get("zjh"));
			userInfo.setUserName((String)ret.get("yhm"));
			userInfo.setUserType((String)ret.get("yhlb"));
			// setRealName is looked up reflectively; failures are ignored
			try {
				Class<?>[] paramType = new Class[1];
				paramType[0] = String.class;
				Object[] params = new Object[1];
				params[0] = (String)ret.get("xm");
				userInfo.getClass().getMethod("setRealName", paramType).invoke(userInfo, params);
			} catch(Exception ex) {
			}

			userInfo.setAppName(appName);
			// The stored login IP is always the socket address, even when proxy mode gave the
			// ticket check a header value.
			userInfo.setLoginIP(request.getRemoteAddr());

			if(!AuthUser.doLogin(userInfo, request, response)) {
				throw new CICException(appName,8100,request);
			}
			request.setAttribute("appName", appName);
			// The cache is reloaded only when EnableAuthority is on (off by default) and
			// EnableAuthorityCache is on (on by default).
			if(SysConfig.getSysconfBoolean("Auth", "EnableAuthority", false) 
				&& SysConfig.getSysconfBoolean("Auth", "EnableAuthorityCache", true)) {
				AuthorityFuncs.reloadUserPermCache(userInfo, true);
			}
			return super.doEndTag();
		} catch(Exception ex) {
			Logger.LogError(ex);
			// JspExceptions pass through unchanged; CICException keeps its message as the
			// JspException text, and anything else is wrapped.
			if(ex instanceof JspException) {
				throw (JspException) ex;
			} else if(ex instanceof CICException) {
				throw new JspException(((CICException)ex).getMessage(),ex);
			} else {
				throw new JspException(ex);
			}
		} finally {
			// A pooled tag is used again for later requests: a ticket read from this request is
			// not kept for them, and a ticket attribute is set again on each use.
			this.ticket = null;
		}
	}
}
