<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page errorPage="../error.jsp" %>
<%@ taglib uri="http://www.torlaren.org/taglib" prefix="t" %>
<t:auth/>
<html><head><title>Permissions</title></head><body>
<p>User <t:user name="userId"/> sees:</p>
<ul>
<t:perm module="report"><li>reports (module report)</li></t:perm>
<t:perm module="admin"><li>administration (module admin)</li></t:perm>
<t:permCheck perms="2,3"><li>editing (permission 2 or 3)</li></t:permCheck>
<t:modPerm module="report">
  <t:hasModPerm subPermId="1"><li>report level 1: view</li></t:hasModPerm>
  <t:hasModPerm subPermId="2"><li>report level 2: edit</li></t:hasModPerm>
</t:modPerm>
</ul>
<t:menu type="tree" jsPath="/js/"/>
<t:menu type="qq" jsPath="/js/"/>
</body></html>
