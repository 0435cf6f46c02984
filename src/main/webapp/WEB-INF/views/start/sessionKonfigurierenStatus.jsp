<%@ page pageEncoding="UTF-8" %><%@ include file="/WEB-INF/views/include/taglibs.jspf" %><!DOCTYPE html>
<html><head><title>Status des Vorgangs</title><%@ include file="/WEB-INF/views/include/plainhead.jspf" %></head>
<body><main>
<h2>Status des Vorgangs <c:out value="${sessionScope.insignsessionid}"/></h2>
<c:if test="${empty status}"><p class="err">Der Status konnte nicht gelesen werden.
	<a href="${ctx}/start/sessionKonfigurieren/errorPopup?is2id=${fn:escapeXml(param.is2id)}">Fehler anzeigen</a></p></c:if>
<c:if test="${not empty status}">
<table>
	<c:forEach items="${statusFieldNames}" var="n">
	<tr><td><c:out value="${n.key}"/></td><td><c:catch><c:out value="${fn:contains(n.key, '.') ? '' : status[n.key]}"/></c:catch></td></tr>
	</c:forEach>
</table>
</c:if>
<h2>Dokumente</h2>
<table>
	<tr><c:forEach items="${documentFieldNames}" var="n"><th><c:out value="${n.key}"/></th></c:forEach><th></th></tr>
	<c:forEach items="${documents}" var="d">
	<tr><c:forEach items="${documentFieldNames}" var="n"><td class="small"><c:catch><c:out value="${fn:contains(n.key, '.') ? '' : d[n.key]}"/></c:catch></td></c:forEach>
		<td><a href="${fn:escapeXml(docDownloadLink)}${fn:escapeXml(d.docid)}">Herunterladen</a></td></tr>
	</c:forEach>
</table>
<p><a class="button" href="${fn:escapeXml(docDownloadLink)}envdok">Alle Dokumente</a>
	<a class="button" href="${ctx}/start/sessionKonfigurieren?is2id=${fn:escapeXml(param.is2id)}" target="_top">Zurück zur Konfiguration</a></p>
</main></body></html>
