<%@ include file="/WEB-INF/views/include/taglibs.jspf" %><!DOCTYPE html>
<html><head><title>inSign Praxisbeispiele</title><%@ include file="/WEB-INF/views/include/plainhead.jspf" %></head>
<body>
<%@ include file="/WEB-INF/views/include/startnav.jspf" %>
<main>
<h1>Praxisbeispiele</h1>
<c:set var="returnURL" value="${callbackURL}/return"/>
<div class="box">
	<b>Direktversicherung</b>
	<div>Ein Antrag wird dem Kunden zur Unterschrift aus der Ferne zugeschickt.</div>
	<a class="button" href="${ctx}/start/demo_Direktversicherung">Ansehen</a>
</div>
<%@ include file="/WEB-INF/views/include/demolist.jspf" %>
</main>
</body></html>
