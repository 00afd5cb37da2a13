<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page errorPage="error.jsp" %>
<%@ taglib uri="http://www.torlaren.org/taglib" prefix="t" %>
<html><head><title>Login</title></head><body>
<% if (request.getParameter("user") == null) { %>
<form method="post" action="login.jsp">
  User <input name="user"> Password <input name="pass" type="password">
  <input type="submit" value="Login">
</form>
<% } else { %>
<t:login userFormName="user" passFormName="pass"/>
<p>Logged in. <a href="protected/index.jsp">Go on</a></p>
<% } %>
</body></html>
