<%@ page pageEncoding="UTF-8" %><%@ include file="/WEB-INF/views/include/taglibs.jspf" %><!DOCTYPE html>
<html><head><title>Fehler</title><%@ include file="/WEB-INF/views/include/plainhead.jspf" %></head>
<body><main>
<h2 class="err"><c:out value="${ueberschrift}"/></h2>
<p><b><c:out value="${errMsg}"/></b></p>
<details><summary>Details</summary><pre><c:out value="${stackTrace}"/></pre></details>
<p><a href="javascript:history.back()">Zurück</a></p>
</main></body></html>
