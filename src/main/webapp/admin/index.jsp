<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://www.torlaren.org/taglib" prefix="t" %>
<html><head><title>Administration</title></head><body>
<p>Administrator page for <t:user name="userId"/>.</p>
</body></html>
