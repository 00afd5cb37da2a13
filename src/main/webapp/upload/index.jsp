<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page errorPage="../error.jsp" %>
<%@ taglib uri="http://www.torlaren.org/taglib" prefix="t" %>
<t:auth/>
<html><head><title>Upload</title></head><body>
<h2>One file</h2>
<t:upload module="test" singlefile="true"><input type="submit" value="Upload"></t:upload>
<h2>Several files</h2>
<t:upload module="test"><input type="submit" value="Go"></t:upload>
</body></html>
