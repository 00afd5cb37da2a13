<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page errorPage="../error.jsp" import="calnono.Auth, org.torlaren.auth.UserInfo, org.torlaren.sysconf.SysConfig" %>
<%@ taglib uri="http://www.torlaren.org/taglib" prefix="t" %>
<t:auth/>
<%
UserInfo user = (UserInfo) request.getAttribute("userInfo");
java.util.Hashtable answer = Auth.calnonoNewTicket(SysConfig.getSysconfString("Auth", "AuthServer", "127.0.0.1"),
        SysConfig.getSysconfInt("Auth", "AuthPort", 3335), SysConfig.getSysconfString("Auth", "AppKey", "no"),
        user.getSessionKey(), "demo", user.getUserId(), request.getRemoteAddr());
String ticket = (answer == null) ? null : (String) answer.get("ticket");
%>
<html><head><title>Ticket</title></head><body>
<% if (ticket == null) { %><p>No ticket: the authentication server gave code <%= answer == null ? "none" : answer.get("code") %>.</p>
<% } else { %><p><a href="../roam.jsp?ticket=<%= ticket %>">Log in with ticket <%= ticket %></a></p><% } %>
</body></html>
