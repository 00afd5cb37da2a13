<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<html><head><title>torlaren example</title></head><body>
<h1>torlaren example</h1>
<ul>
  <li><a href="login.jsp">Login</a></li>
  <li><a href="protected/index.jsp">Protected page</a></li>
  <li><a href="admin/index.jsp">Administrators only</a></li>
  <li><a href="logout.jsp">Logout</a></li>
  <li><a href="textimage?text=%E6%88%91%E6%98%AF">Text image</a></li>
</ul>
</body></html>
