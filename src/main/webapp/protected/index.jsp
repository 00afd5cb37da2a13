<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page errorPage="../error.jsp" %>
<%@ taglib uri="http://www.torlaren.org/taglib" prefix="t" %>
<t:auth/>
<html><head><title>Protected</title></head><body>
<p>Welcome, <t:user name="realName"/> (<t:user name="userId"/>), logged in at <t:user name="loginTime"/>.</p>
<p><a href="../logout.jsp">Logout</a></p>
</body></html>
