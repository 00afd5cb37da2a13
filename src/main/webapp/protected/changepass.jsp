<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page errorPage="../error.jsp" %>
<%@ taglib uri="http://www.torlaren.org/taglib" prefix="t" %>
<t:auth/>
<html><head><title>Change password</title></head><body>
<% if (request.getParameter("newpass") == null) { %>
<form method="post" action="changepass.jsp">
  <input type="hidden" name="user" value="<t:user name="userId"/>">
  Old password <input name="oldpass" type="password">
  New password <input name="newpass" type="password">
  <input type="submit" value="Change">
</form>
<% } else { %>
<t:changePass userFormName="user" oldPassFormName="oldpass" newPassFormName="newpass" verify="true"/>
<p>Password changed.</p>
<% } %>
</body></html>
