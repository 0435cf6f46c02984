<%@ page pageEncoding="UTF-8" %><%@ include file="/WEB-INF/views/include/taglibs.jspf" %><!DOCTYPE html>
<html><head><title>inSign Unterschriftspad</title><%@ include file="/WEB-INF/views/include/plainhead.jspf" %></head>
<body>
<%@ include file="/WEB-INF/views/include/startnav.jspf" %>
<c:set var="root" value="${empty insignroot ? ctx.concat('/') : insignroot}"/>
<main>
<h1>Unterschrift für das Feld <c:out value="${sigfield}"/></h1>
<iframe src="${fn:escapeXml(root)}embeddedsigpad?sessionid=${fn:escapeXml(insignsessionid)}&amp;sigfield=${fn:escapeXml(sigfield)}<c:if test="${not empty param.docid}">&amp;docid=${fn:escapeXml(param.docid)}</c:if>" style="width:100%;height:420px;border:1px solid #ccc"></iframe>
<p><a class="button" href="${ctx}/start/sigpad/show?sessionid=${fn:escapeXml(insignsessionid)}">Zurück zur Feldliste</a></p>
</main>
</body></html>
