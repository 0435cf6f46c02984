<%@ page pageEncoding="UTF-8" %><%@ include file="/WEB-INF/views/include/taglibs.jspf" %><!DOCTYPE html>
<html><head><title>inSign Fehler</title><%@ include file="/WEB-INF/views/include/plainhead.jspf" %></head>
<body><main>
<h2 class="err">Der Vorgang konnte nicht gestartet werden.</h2>
<c:set var="errmsg" value="${requestScope['javax.servlet.error.message']}"/>
<c:if test="${not empty errmsg}"><p><c:out value="${errmsg}"/></p></c:if>
<p>Details stehen im Log des Servers. <a href="javascript:history.back()">Zurück</a></p>
</main></body></html>
