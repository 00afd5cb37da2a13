<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<html><head><title>Upload result</title></head><body>
<% String[] texts = { "done", "denied", "too many files", "over the size limit", "internal error", "no file name", "wrong file name" };
   int error = Integer.parseInt(request.getParameter("error")); %>
<p>Upload result <%= error %>: <%= texts[error] %></p>
<p><a href="upload/index.jsp">Back</a></p>
</body></html>
