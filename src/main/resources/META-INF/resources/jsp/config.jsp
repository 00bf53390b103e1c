<%@ page contentType="text/html" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
<title>${pString} Configuration</title>
<link rel="icon" href="${pageContext.request.contextPath}/images/${imageString}">
</head>
<body>
<p><a href="config">Configuration</a> | <a href="routing">Routing</a> | User: ${loggedInUser}</p>
<form method="post" action="login"><input type="hidden" name="action" value="logout"><input type="submit" value="Logout"></form>
<h1>${pString} Configuration</h1>
<c:if test="${not empty message}"><p class="message">${message}</p></c:if>
<c:if test="${not empty vmessage}"><p class="vmessage">${vmessage}</p></c:if>
<c:if test="${not empty umessage}"><p class="umessage">${umessage}</p></c:if>
<c:if test="${not empty text}"><p class="text">${text}</p></c:if>

<p>Encoders: <span id="numEncoders">${numEncoders}</span> Decoders: <span id="numDecoders">${numDecoders}</span></p>
<p>
<c:forEach var="model" items="D4000,D4100,D4200,DuetD,DuetD-2,MV4D,E4000,E4100,E4200,DuetE,DuetE-WP,DuetE-WP-BT,DuetE-WP-H,E-WP,E-WP-BT,E-WP-H,DuetE-2,MV4E">
  <c:if test="${requestScope[model] > 0}"><span class="model">${model}: ${requestScope[model]}</span></c:if>
</c:forEach>
</p>

<c:if test="${not empty endpointList}">
<iframe name="hidden" style="display:none"></iframe>
<form method="post" action="config" target="hidden">
<input type="hidden" name="action" value="update_many">
<input type="hidden" name="count" value="${endpointList.size()}">
<table border="1">
<tr><th></th><th>Serial</th><th>ID</th><th>Model</th><th>IP</th><th>MAC</th><th>Firmware</th><th>Uptime (min)</th><th>Location</th><th>Stream host</th><th>Video wall</th></tr>
<c:forEach var="ep" items="${endpointList}" varStatus="s">
<tr>
<td><input type="checkbox" name="uid_${s.count}" value="${ep.macAddress}"></td>
<td>${ep.serialNumber}</td><td>${ep.id}</td><td>${ep.model}</td><td>${ep.ipAddress}</td><td>${ep.macAddress}</td>
<td>${ep.fwVersion}</td><td>${ep.uptime}</td><td>${ep.location}</td><td>${ep.streamHost}</td><td>${ep.vwName}</td>
</tr>
</c:forEach>
</table>
<input type="submit" value="Update checked">
</form>

<h2>Route a decoder to an encoder</h2>
<form method="post" action="config">
<input type="hidden" name="action" value="config">
<select name="encoder"><c:forEach var="ep" items="${endpointList}"><c:if test="${ep.encoder}"><option value="${ep.macAddress}">${ep.serialNumber} (${ep.ipAddress})</option></c:if></c:forEach></select>
<select name="decoder"><c:forEach var="ep" items="${endpointList}"><c:if test="${ep.decoder}"><option value="${ep.macAddress}">${ep.serialNumber} (${ep.ipAddress})</option></c:if></c:forEach></select>
<input type="submit" value="Tune">
</form>

<h2>Update or restore one device</h2>
<c:forEach var="action" items="update,default">
<form method="post" action="config" target="hidden">
<input type="hidden" name="action" value="${action}">
<input type="hidden" name="count" value="1">
<select name="uid"><c:forEach var="ep" items="${endpointList}"><option value="${ep.macAddress}">${ep.serialNumber} (${ep.ipAddress})</option></c:forEach></select>
<input type="submit" value="${action == 'update' ? 'Update firmware' : 'Factory default'}">
</form>
</c:forEach>
</c:if>

<h2>Groups</h2>
<ul>
<c:forEach var="g" items="${groupListAll}"><li class="group">${g.name}</li></c:forEach>
</ul>
<c:forEach var="g" items="${groupList}">
<p>${g.name}: <c:forEach var="child" items="${g.children}">${child.name} </c:forEach></p>
</c:forEach>
<form method="post" action="config">
<input type="hidden" name="action" value="addGroup">
<input type="text" name="newGroupName">
<input type="submit" value="Add group">
</form>
</body>
</html>
