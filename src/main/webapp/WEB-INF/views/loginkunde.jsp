<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags"%>
<%@ taglib prefix="is2" uri="http://www.is2.de/tags/is2"%>
<%-- Login of a customer (extern user) or of the recipient of a download link (LoginController
	/anmelden, /anmeldenfailed): Spring Security form login plus "send password again". --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<!DOCTYPE html>
<html lang="${empty language ? 'de' : language}">
<head>
<meta charset="UTF-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<meta name="ctx" content="${ctx}">
<c:if test="${not empty _csrf}"><meta name="_csrf" content="${_csrf.token}"><meta name="_csrf_header" content="${_csrf.headerName}"></c:if>
<title><spring:message code="view.login.title" text="Anmeldung"/></title>
<link rel="stylesheet" href="${ctx}/css/app.css">
<script src="${ctx}/js/app.js"></script>
</head>
<body>
<main>
	<form class="box narrow" method="post" action="${ctx}/j_spring_security_check">
		<h2><spring:message code="view.login.kunde.title" text="Zugang zu Ihren Dokumenten"/></h2>
		<c:if test="${not empty datumExtern}"><p><c:out value="${datumExtern}"/></p></c:if>
		<c:if test="${error eq 'true'}"><p class="error"><spring:message code="view.login.failed" text="Anmeldung fehlgeschlagen. Bitte prüfen Sie Ihre Eingaben."/></p></c:if>
		<c:if test="${not downloader}"><label for="j_username"><spring:message code="view.login.kunde.username" text="E-Mail-Adresse oder Mobilnummer"/></label></c:if>
		<input type="${downloader ? 'hidden' : 'text'}" id="j_username" name="j_username" value="<c:out value="${downloader ? 'Downloader_' += sessionScope.sessionid : sessionScope.externtokendata.recipient}"/>" autocomplete="username" required>
		<label for="j_password"><spring:message code="view.login.password" text="Passwort"/></label>
		<input type="password" id="j_password" name="j_password" autocomplete="current-password" required autofocus>
		<c:if test="${not empty _csrf}"><input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}"></c:if>
		<div class="actions">
			<button type="submit"><spring:message code="view.login.submit" text="Anmelden"/></button>
			<button type="button" class="secondary" id="sendpw"><spring:message code="view.login.sendpw" text="Passwort erneut senden"/></button>
		</div>
		<p id="sendpwresult" class="info"></p>
		<c:if test="${cookieaktiv eq 'true'}">
			<p><spring:message code="view.cookie.hint" text="Diese Anwendung verwendet technisch notwendige Cookies."/>
				<c:if test="${not empty cookielink}"><a href="<c:out value='${cookielink}'/>" target="_blank"><spring:message code="view.privacy" text="Datenschutz"/></a></c:if></p>
		</c:if>
	</form>
</main>
<script>
	document.getElementById("sendpw").onclick = function () {
		var out = document.getElementById("sendpwresult");
		var done = function (res) {
			out.className = res.error ? "error" : "info";
			out.textContent = res.error ? (res.message || "") : IS2.msg("view.login.sendpw.done", "Das Passwort wurde erneut versendet.");
		};
		<c:choose>
			<c:when test="${downloader}">IS2.request("POST", "/download/sendPW", null, { sessionid: "${is2:escapeJS(sessionScope.sessionid)}" }).then(done);</c:when>
			<c:otherwise>IS2.request("POST", "/extern/sendPW").then(done);</c:otherwise>
		</c:choose>
	};
</script>
</body>
</html>
