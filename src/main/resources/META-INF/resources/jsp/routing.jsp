<%@ page contentType="text/html" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
<title>${pString} Routing</title>
<link rel="icon" href="${pageContext.request.contextPath}/images/${imageString}">
</head>
<body>
<p><a href="config">Configuration</a> | <a href="routing">Routing</a> | User: ${loggedInUser}</p>
<form method="post" action="login"><input type="hidden" name="action" value="logout"><input type="submit" value="Logout"></form>
<h1>${pString} Routing</h1>
<c:if test="${not empty text}"><p class="text">${text}</p></c:if>

<form method="post" action="routing">
<input type="hidden" name="action" value="route">
<h2>Sources</h2>
<c:forEach var="ep" items="${endpointList}"><c:if test="${ep.encoder}">
<label class="source"><input type="radio" name="encoder" value="${ep.macAddress}">${ep.serialNumber} ${ep.id} (${ep.ipAddress})</label><br>
</c:if></c:forEach>
<h2>Displays</h2>
<c:forEach var="display" items="${displayList}">
<label class="display"><input type="radio" name="decoder" value="${display.name}">${display.displayName} ${display.name}</label><br>
</c:forEach>
<input type="submit" value="Route">
</form>

<h2>Presets</h2>
<ul>
<c:forEach var="preset" items="${presetList}"><li class="preset">${preset.index}: ${preset.name}</li></c:forEach>
</ul>
<%-- The preset actions answer with no page: they post into the hidden frame, which then shows the list again --%>
<iframe name="presets" style="display:none" onload="if (window.posted) location.href = 'routing'"></iframe>
<form method="post" action="routing" target="presets" onsubmit="window.posted = true">
<input type="hidden" name="action" value="newPreset">
Index <input type="text" name="presetindex"> Name <input type="text" name="presetname">
<input type="submit" value="New preset">
</form>
<c:forEach var="action" items="savePreset,loadPreset,deletePreset">
<form method="post" action="routing" target="presets" onsubmit="window.posted = true">
<input type="hidden" name="action" value="${action}">
<select name="presetindex"><c:forEach var="preset" items="${presetList}"><option value="${preset.index}">${preset.index}: ${preset.name}</option></c:forEach></select>
<input type="submit" value="${action}">
</form>
</c:forEach>
</body>
</html>
