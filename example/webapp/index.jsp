<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="calnono" uri="urn:calnono:taglib" %>
<%-- 以请求参数 ticket 中的漫游密匙登录应用 demo；密匙无效时由容器显示错误页 --%>
<calnono:roam appName="demo" roamAppId="demo:demo-secret" ticketName="ticket"/>
<html>
<head><title>RoamTag example</title></head>
<body>
<h1>Signed in to ${appName}</h1>
<table>
<tr><td>User id</td><td>${sessionScope['org.torlaren.auth.UserInfo'].userId}</td></tr>
<tr><td>Name</td><td>${sessionScope['org.torlaren.auth.UserInfo'].userName}</td></tr>
<tr><td>Real name</td><td>${sessionScope['org.torlaren.auth.UserInfo'].realName}</td></tr>
<tr><td>Type</td><td>${sessionScope['org.torlaren.auth.UserInfo'].userType}</td></tr>
</table>
</body>
</html>
