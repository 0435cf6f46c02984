<%@ page pageEncoding="UTF-8" %><%@ include file="/WEB-INF/views/include/taglibs.jspf" %><!DOCTYPE html>
<html><head><title>inSign Serverseitige Callbacks</title><%@ include file="/WEB-INF/views/include/plainhead.jspf" %></head>
<body>
<%@ include file="/WEB-INF/views/include/startnav.jspf" %>
<main>
<h1>Empfangene serverseitige Callbacks</h1>
<p class="small">Callback-URL für Vorgänge: <code>${pageContext.request.scheme}://${pageContext.request.serverName}:${pageContext.request.serverPort}${ctx}/start/serversidecallback</code></p>
<p><a class="button" href="${ctx}/start/callbackreport">Aktualisieren</a>
	<button onclick="send('GET', '${ctx}/start/callbackreport/reset', null, null, function () { location.reload(); })">Liste leeren</button></p>
<table>
	<tr><th>Zeit</th><th>Ereignis</th><th>Vorgang</th><th>Daten</th><th>Parameter</th></tr>
	<%-- rows are built and escaped by the controller --%>
	<c:forEach items="${data}" var="row">${row}</c:forEach>
</table>
<c:if test="${empty data}"><p>Noch keine Callbacks empfangen.</p></c:if>
</main>
</body></html>
