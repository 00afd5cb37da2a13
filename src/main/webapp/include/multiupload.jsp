<form method="post" enctype="multipart/form-data" action="save.jsp?id=<%= request.getAttribute("uploadmodule") %>">
<input type="file" name="file1">
<select name="op"><option value="add">add file</option><option value="delete">delete file</option><option value="end">finish</option></select>
File to delete <input name="removefile">
