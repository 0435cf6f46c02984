<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags"%>
<%-- Help page (/hilfe for owners, /extern/hilfe for extern users). --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<!DOCTYPE html>
<html lang="de">
<head>
<meta charset="UTF-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<title><spring:message code="view.nav.help" text="Hilfe"/></title>
<link rel="stylesheet" href="${ctx}/css/app.css">
</head>
<body>
<header class="bar"><h1><spring:message code="view.help.title" text="Hilfe zur elektronischen Unterschrift"/></h1></header>
<main>
	<div class="box">
		<h2><spring:message code="view.help.read.title" text="Dokumente lesen"/></h2>
		<p><spring:message code="view.help.read" text="Alle Dokumente des Vorgangs werden untereinander angezeigt. Lesen Sie jedes Dokument vollständig, bevor Sie unterschreiben."/></p>
		<h2><spring:message code="view.help.sign.title" text="Unterschreiben"/></h2>
		<p><spring:message code="view.help.sign" text="Tippen oder klicken Sie auf ein markiertes Unterschriftenfeld. Unterschreiben Sie im Feld mit Finger, Stift oder Maus und wählen Sie „Unterschrift übernehmen“. Rot umrandete Felder sind Pflichtfelder."/></p>
		<c:if test="${not hideFillOut}">
			<h2><spring:message code="view.help.fillout.title" text="Formulare ausfüllen"/></h2>
			<p><spring:message code="view.help.fillout" text="Enthält ein Dokument Formularfelder, füllen Sie diese vor dem Unterschreiben aus. Nach der ersten Unterschrift ist das Dokument nicht mehr änderbar."/></p>
		</c:if>
		<h2><spring:message code="view.help.finish.title" text="Abschließen"/></h2>
		<c:choose>
			<c:when test="${extern}">
				<p><spring:message code="view.help.finish.extern" text="Wenn alle Pflichtunterschriften geleistet sind, wählen Sie „Bearbeitung abschließen“. Die Dokumente werden dann an Ihren Berater übermittelt. Mit „Später fortsetzen“ können Sie die Bearbeitung unterbrechen."/></p>
			</c:when>
			<c:otherwise>
				<p><spring:message code="view.help.finish" text="Wenn alle Pflichtunterschriften geleistet sind, wählen Sie „Fertigstellen“ und beenden den Vorgang in der Zusammenfassung."/></p>
			</c:otherwise>
		</c:choose>
	</div>
</main>
</body>
</html>
