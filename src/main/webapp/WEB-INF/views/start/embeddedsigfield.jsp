<%@ page pageEncoding="UTF-8" %><%@ include file="/WEB-INF/views/include/taglibs.jspf" %><!DOCTYPE html>
<html><head><title>inSign eingebettete Unterschriftsfelder</title><%@ include file="/WEB-INF/views/include/plainhead.jspf" %></head>
<body>
<%@ include file="/WEB-INF/views/include/startnav.jspf" %>
<c:set var="root" value="${empty insignroot ? ctx.concat('/') : insignroot}"/>
<main>
<h1>Eingebettete Unterschriftsfelder</h1>
<p>Die Unterschriftsfelder der beiden Dokumente des Vorgangs <c:out value="${insignsessionid}"/> sind in diese Seite eingebettet.</p>
<c:forEach items="${fn:split('erstedokid,zweitedokid', ',')}" var="docid">
	<h2><c:out value="${docid eq 'erstedokid' ? 'Beispielhaftes Dokument zur Unterschrift' : 'Ein zweites Dokument'}"/></h2>
	<iframe src="${fn:escapeXml(root)}embeddedsigpad?sessionid=${fn:escapeXml(insignsessionid)}&amp;docid=${docid}" style="width:100%;height:420px;border:1px solid #ccc"></iframe>
</c:forEach>
<p><a class="button" href="${fn:escapeXml(root)}index?sessionid=${fn:escapeXml(insignsessionid)}">Vorgang in inSign öffnen</a>
	<a class="button" href="${fn:escapeXml(root)}get/documents/download?sessionid=${fn:escapeXml(insignsessionid)}">Dokumente herunterladen</a></p>
</main>
</body></html>
