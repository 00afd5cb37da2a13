<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page errorPage="error.jsp" %>
<%@ taglib uri="http://www.torlaren.org/taglib" prefix="t" %>
<t:roam appName="DEMO" roamAppId="demo:demosecret" ticketName="ticket"/>
<html><head><title>Roam</title></head><body>
<p>Welcome, <t:user name="realName"/> (<t:user name="userId"/>), logged in by ticket. <a href="protected/index.jsp">Go on</a></p>
</body></html>
