<%@ page contentType="text/html" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head>
<title>${pString} Login</title>
<link rel="icon" href="${pageContext.request.contextPath}/images/${imageString}">
</head>
<body>
<img src="${pageContext.request.contextPath}/images/${imageString}" alt="${pString}">
<h1>${pString}</h1>
<p>Version ${vString} on ${sString}</p>
<form method="post" action="${pageContext.request.contextPath}/login">
  <input type="hidden" name="action" value="login">
  <label>User <input type="text" name="user"></label>
  <label>Password <input type="password" name="pass"></label>
  <input type="submit" value="Login">
</form>
</body>
</html>
