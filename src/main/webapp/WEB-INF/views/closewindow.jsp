<%@ page pageEncoding="UTF-8" %><%@ include file="/WEB-INF/views/include/taglibs.jspf" %><!DOCTYPE html>
<html><head><title>inSign</title><%@ include file="/WEB-INF/views/include/plainhead.jspf" %></head>
<body><main>
<h2>Der Vorgang ist beendet.</h2>
<p>Dieses Fenster kann geschlossen werden.</p>
<p><button onclick="window.close()">Fenster schließen</button></p>
</main>
<script>window.close();</script>
</body></html>
