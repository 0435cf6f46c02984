<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt"%>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags"%>
<%-- Signing page of owners and extern users (InSignViewController index/load/zusammenfassung,
	InSignExternService bearbeitung/summary/fertig): the documents as page images with their
	signature fields, the signature pad, and finishing; or the summary of a finished step. --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<c:if test="${empty sessionid}"><c:set var="sessionid" value="${session.id}"/></c:if>
<c:set var="extern" value="${modus eq 'extern' or showExternSummary or (not empty session and session.extern)}"/>
<!DOCTYPE html>
<html lang="${empty language ? 'de' : language}">
<head>
<meta charset="UTF-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<meta name="ctx" content="${ctx}">
<c:if test="${not empty _csrf}"><meta name="_csrf" content="${_csrf.token}"><meta name="_csrf_header" content="${_csrf.headerName}"></c:if>
<title><c:out value="${empty session.displayname ? 'inSign' : session.displayname}"/></title>
<link rel="stylesheet" href="${ctx}/css/app.css">
<link rel="stylesheet" href="${ctx}/css/sprites/sprites.css">
<c:if test="${not empty session and not showExternSummary}">
<script src="<c:url value='/configjs'><c:param name='sessionid' value='${sessionid}'/><c:param name='modus' value='${modus}'/><c:if test='${isVorgangsverwaltung}'><c:param name='isVv' value='true'/></c:if></c:url>"></script>
</c:if>
<script src="${ctx}/js/app.js"></script>
</head>
<body data-tracekit="${tracekit eq true}" data-sessionid="<c:out value='${sessionid}'/>">
<header class="bar">
	<span class="logo"></span>
	<h1><c:out value="${empty session.displayname ? 'inSign' : session.displayname}"/>
		<c:if test="${not empty session.displaycustomer}"> &ndash; <c:out value="${session.displaycustomer}"/></c:if></h1>
	<c:if test="${not empty user.fullName and not extern}"><span><c:out value="${user.fullName}"/></span></c:if>
	<c:choose>
		<c:when test="${extern}"><a href="${ctx}/extern/hilfe" target="_blank"><spring:message code="view.nav.help" text="Hilfe"/></a></c:when>
		<c:otherwise><a href="${ctx}/hilfe" target="_blank"><spring:message code="view.nav.help" text="Hilfe"/></a></c:otherwise>
	</c:choose>
	<c:if test="${not empty session and not extern}">
		<a href="<c:url value='/einstellungen'><c:param name='sessionid' value='${session.id}'/></c:url>"><spring:message code="view.nav.settings" text="Einstellungen"/></a>
	</c:if>
</header>
<main>
<c:choose>
	<%-- summary of an extern user's work --%>
	<c:when test="${showExternSummary}">
		<div class="box">
			<c:choose>
				<c:when test="${externBearbeitungFinished}">
					<h2><spring:message code="view.extern.finished.title" text="Vielen Dank!"/></h2>
					<p><spring:message code="view.extern.finished.text" text="Ihre Bearbeitung ist abgeschlossen und wurde an Ihren Berater übermittelt."/></p>
					<c:if test="${eMailBerater}"><p><spring:message code="view.extern.finished.mail" text="Ihr Berater wird per E-Mail benachrichtigt."/></p></c:if>
				</c:when>
				<c:otherwise><h2><spring:message code="view.extern.summary.title" text="Zusammenfassung"/></h2></c:otherwise>
			</c:choose>
			<table class="list">
				<c:if test="${not empty extsender}"><tr><th><spring:message code="view.extern.sender" text="Absender"/></th><td><c:out value="${extsender}"/></td></tr></c:if>
				<c:if test="${not empty extsubject}"><tr><th><spring:message code="view.extern.subject" text="Betreff"/></th><td><c:out value="${extsubject}"/></td></tr></c:if>
				<c:if test="${not empty exttext}"><tr><th><spring:message code="view.extern.text" text="Nachricht"/></th><td><c:out value="${exttext}"/></td></tr></c:if>
				<c:if test="${not empty summary.externTimestamp}"><tr><th><spring:message code="view.extern.timestamp" text="Bearbeitet am"/></th><td><fmt:formatDate value="${summary.externTimestamp}" pattern="dd.MM.yyyy HH:mm"/></td></tr></c:if>
			</table>
			<h3><spring:message code="view.documents" text="Dokumente"/></h3>
			<ul><c:forEach items="${dokumente}" var="doc"><li><c:out value="${doc.displayname}"/></li></c:forEach></ul>
		</div>
	</c:when>

	<%-- summary of the owner before the session is ended --%>
	<c:when test="${processStep eq 'zusammenfassung'}">
		<div class="box">
			<h2><spring:message code="view.summary.title" text="Zusammenfassung"/></h2>
			<p><spring:message code="view.summary.signed" text="Abgeschlossene Dokumente"/>: ${signeddocs}
				&nbsp;&middot;&nbsp; <spring:message code="view.summary.handedout" text="Ausgehändigte Dokumente"/>: ${origdocs}</p>
			<table class="list">
				<tr><th><spring:message code="view.documents" text="Dokumente"/></th><th><spring:message code="view.pages" text="Seiten"/></th></tr>
				<c:forEach items="${session.documentList}" var="doc">
					<tr><td><c:out value="${doc.displayname}"/></td><td>${doc.numberOfPages}</td></tr>
				</c:forEach>
			</table>
			<div class="actions">
				<form method="post" action="<c:url value='/configure/beenden'><c:param name='sessionid' value='${session.id}'/></c:url>">
					<c:if test="${not empty _csrf}"><input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}"></c:if>
					<button type="submit"><spring:message code="view.summary.end" text="Vorgang beenden"/></button>
				</form>
				<c:if test="${not fromVV}">
					<a class="button secondary" href="<c:url value='/index'><c:param name='sessionid' value='${session.id}'/></c:url>"><spring:message code="view.back" text="Zurück"/></a>
				</c:if>
			</div>
		</div>
	</c:when>

	<%-- no session loaded (Vorgangsverwaltung or offline start) --%>
	<c:when test="${empty session}">
		<div class="box">
			<h2><spring:message code="view.nosession.title" text="Kein Vorgang geladen"/></h2>
			<p><spring:message code="view.nosession.text" text="Bitte öffnen Sie einen Vorgang über Ihre Anwendung."/></p>
		</div>
	</c:when>

	<%-- the documents to sign --%>
	<c:otherwise>
		<div class="box actions">
			<span id="openfields"></span>
			<c:choose>
				<c:when test="${extern}">
					<form id="finishform" method="post" action="${ctx}/extern/bearbeitung/fertig" onsubmit="this.clientInfo.value = IS2.clientInfo()">
						<input type="hidden" name="sessionid" value="<c:out value='${sessionid}'/>">
						<input type="hidden" name="withDocuments" value="true">
						<input type="hidden" name="clientInfo" value="{}">
						<c:if test="${not empty _csrf}"><input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}"></c:if>
						<button type="submit"><spring:message code="view.index.finish.extern" text="Bearbeitung abschließen"/></button>
					</form>
					<form method="post" action="${ctx}/extern/bearbeitung/exit">
						<input type="hidden" name="sessionid" value="<c:out value='${sessionid}'/>">
						<c:if test="${not empty _csrf}"><input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}"></c:if>
						<button type="submit" class="secondary"><spring:message code="view.index.exit" text="Später fortsetzen"/></button>
					</form>
				</c:when>
				<c:otherwise>
					<form id="finishform" method="get" action="${ctx}/zusammenfassung">
						<input type="hidden" name="sessionid" value="<c:out value='${session.id}'/>">
						<button type="submit"><spring:message code="view.index.finish" text="Fertigstellen"/></button>
					</form>
					<form method="post" action="${ctx}/configure/fertig" onsubmit="return confirm('<spring:message code="view.index.cancel.confirm" text="Vorgang wirklich abbrechen?" javaScriptEscape="true"/>')">
						<input type="hidden" name="sessionid" value="<c:out value='${session.id}'/>">
						<c:if test="${not empty _csrf}"><input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}"></c:if>
						<button type="submit" class="secondary"><spring:message code="view.index.cancel" text="Abbrechen"/></button>
					</form>
				</c:otherwise>
			</c:choose>
		</div>
		<div id="documents"><p><spring:message code="view.loading" text="Dokumente werden geladen ..."/></p></div>
		<%@ include file="include/sigdialog.jspf"%>
		<script>
			IS2.renderDocuments(document.getElementById("documents"), IS2.config.sessionid || document.body.getAttribute("data-sessionid"));
		</script>
	</c:otherwise>
</c:choose>
<c:if test="${cookieaktiv eq 'true'}">
	<p class="box"><spring:message code="view.cookie.hint" text="Diese Anwendung verwendet technisch notwendige Cookies."/>
		<c:if test="${not empty cookielink}"><a href="<c:out value='${cookielink}'/>" target="_blank"><spring:message code="view.privacy" text="Datenschutz"/></a></c:if></p>
</c:if>
<c:if test="${showImpressum}"><p><a href="${ctx}/imprint" target="_blank"><spring:message code="view.imprint" text="Impressum"/></a> &middot; <a href="${ctx}/privacy" target="_blank"><spring:message code="view.privacy" text="Datenschutz"/></a></p></c:if>
</main>
</body>
</html>
