<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page errorPage="../error.jsp" %>
<%@ taglib uri="http://www.torlaren.org/taglib" prefix="t" %>
<t:auth/>
<html><head><title>Settings</title></head><body>
<% if (request.getParameter("value") != null) { %>
<t:config action="SAVE"><t:param name="SectionName" value="Session"/><t:param name="ItemName" value="Timeout"/><%= request.getParameter("value") %></t:config>
<p>Saved.</p>
<% } %>
<p>Session.Timeout = <t:config action="LOAD" sectionName="Session" itemName="Timeout"/></p>
<form method="post" action="config.jsp">New value <input name="value"> <input type="submit" value="Save"></form>
</body></html>
