<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page errorPage="error.jsp" %>
<%@ taglib uri="http://www.torlaren.org/taglib" prefix="t" %>
<t:auth throwException="false"/><t:logout/>
<html><head><title>Logout</title></head><body><p>Logged out. <a href="login.jsp">Login</a></p></body></html>
