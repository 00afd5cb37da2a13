<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page isErrorPage="true" %>
<html><head><title>Error</title></head><body>
<p class="error"><%= exception == null ? "" : exception.getMessage() %></p>
<p><a href="<%= request.getContextPath() %>/login.jsp">Login</a></p>
</body></html>
