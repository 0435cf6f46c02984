<%@ page pageEncoding="UTF-8" %><%@ include file="/WEB-INF/views/include/taglibs.jspf" %><!DOCTYPE html>
<html><head><title>inSign API-Dokumentation</title><%@ include file="/WEB-INF/views/include/plainhead.jspf" %></head>
<body>
<header><b>inSign API-Dokumentation</b> <c:if test="${not empty version}">Version <c:out value="${version}"/></c:if> &nbsp;
	<a href="${ctx}/docs-old">öffentlich</a> <a href="${ctx}/docs-old?type=private">intern</a> <a href="${ctx}/docs-old?type=both">alle</a></header>
<main>
<h2>Übersicht</h2>
${index}
<h2>Methoden</h2>
<c:forEach items="${methods}" var="m"><c:if test="${not empty m}"><div class="box">${m}</div></c:if></c:forEach>
</main>
</body></html>
