<%@ page pageEncoding="UTF-8" %><%@ include file="/WEB-INF/views/include/taglibs.jspf" %><!DOCTYPE html>
<html><head><title>inSign Direktversicherung</title><%@ include file="/WEB-INF/views/include/plainhead.jspf" %></head>
<body>
<%@ include file="/WEB-INF/views/include/startnav.jspf" %>
<main>
<h1>Praxisbeispiel Direktversicherung</h1>
<div class="box">
	<p>Sie erhalten als Kunde einen Antrag zur Unterschrift. Der Vorgang wird für Sie als externer Unterzeichner
	angelegt und direkt geöffnet; nach dem Abschluss kehren Sie zu den Praxisbeispielen zurück.</p>
	<a class="button" href="${ctx}/start/extern">Antrag unterschreiben</a>
	<a class="button" href="${ctx}/start/praxisShowcase">Zurück</a>
</div>
</main>
</body></html>
