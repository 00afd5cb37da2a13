<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page errorPage="../error.jsp" import="com.jspsmart.upload.SmartUpload, org.torlaren.auth.UserInfo, org.torlaren.filemanager.*" %>
<%@ taglib uri="http://www.torlaren.org/taglib" prefix="t" %>
<t:auth/>
<%
SmartUpload upload = new SmartUpload();
upload.initialize(pageContext);
upload.upload();
request.setAttribute("myUpload", upload);
FileManager manager = new FileManager();
if (manager.getManager(request.getParameter("id"))) {
    manager.close();
    throw new ServletException("No upload manager " + request.getParameter("id"));
}
manager.next();
FileAuthority authority = manager.getAuthClass();
manager.close();
authority.init((UserInfo) request.getAttribute("userInfo"), request, response, "index.jsp", "../error.jsp", null);
String op = upload.getRequest().getParameter("op");
if (request.getParameter("single") != null)
    manager.UploadSingleFile(authority, pageContext);
else if ("delete".equals(op))
    manager.delete(authority, pageContext);
else if ("end".equals(op))
    manager.end(authority, pageContext);
else
    manager.UploadMultiFile(authority, pageContext);
%>
