<%@ page pageEncoding="UTF-8" %><%@ include file="/WEB-INF/views/include/taglibs.jspf" %><!DOCTYPE html>
<html lang="${empty language ? 'de' : language}"><head><title>inSign Anmeldung</title><%@ include file="/WEB-INF/views/include/plainhead.jspf" %></head>
<body>
<header><b>inSign</b></header>
<div id="msg"></div>
<main style="max-width:420px;margin:30px auto">
<h1>Anmeldung</h1>
<c:if test="${error eq 'true' or not empty param.error}">
	<p class="err">Die Anmeldung ist fehlgeschlagen. Bitte prüfen Sie Benutzername und Passwort.</p>
</c:if>
<c:if test="${not empty param.logout}"><p class="ok">Sie wurden abgemeldet.</p></c:if>
<form class="box" method="post" action="${ctx}/j_spring_security_check">
	<p>Benutzername<br><input type="text" name="j_username" autofocus required style="width:100%"></p>
	<p>Passwort<br><input type="password" name="j_password" required style="width:100%"></p>
	<c:if test="${not empty _csrf}"><input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}"></c:if>
	<button type="submit">Anmelden</button>
</form>
<p><a href="#" onclick="document.getElementById('pwlost').style.display='block';return false;">Passwort vergessen?</a></p>
<form id="pwlost" class="box" style="display:none" action="${ctx}/start/pwlost" onsubmit="return postForm(this, showResult)">
	<p>Benutzername<br><input type="text" name="uid" required style="width:100%"></p>
	<p>E-Mail-Adresse<br><input type="text" name="email" required style="width:100%"></p>
	<button type="submit">Neues Passwort anfordern</button>
</form>
<c:if test="${cookieaktiv eq 'true'}">
	<p class="small">Diese Seite verwendet Cookies.
	<c:if test="${not empty cookielink}"><a href="${fn:escapeXml(cookielink)}" target="_blank">Datenschutz</a></c:if></p>
</c:if>
</main>
</body></html>
