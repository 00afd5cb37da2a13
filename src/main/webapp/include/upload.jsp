<form method="post" enctype="multipart/form-data" action="save.jsp?id=<%= request.getAttribute("uploadmodule") %>&amp;single=true">
<input type="file" name="file1">
