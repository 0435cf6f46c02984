<%@ page pageEncoding="UTF-8" %><%@ include file="/WEB-INF/views/include/taglibs.jspf" %><!DOCTYPE html>
<html><head><title>inSign Vorgang beendet</title><%@ include file="/WEB-INF/views/include/plainhead.jspf" %></head>
<body>
<%@ include file="/WEB-INF/views/include/startnav.jspf" %>
<main>
<c:set var="sid" value="${sessionScope.insignsessionid}"/>
<h1>Zurück aus inSign: <c:out value="${doclist.displayname}"/></h1>
<div class="box">
	<c:if test="${not empty doclist.displaycustomer}">Kunde: <c:out value="${doclist.displaycustomer}"/><br></c:if>
	Vorgang: <c:out value="${sid}"/><br>
	Status: <b>${status.sucessfullyCompleted ? 'abgeschlossen' : 'nicht abgeschlossen'}</b><br>
	Unterschriften: ${status.numberOfSignatures} von ${status.numberOfSignaturesFields} Feldern
	(Pflicht: ${status.numberOfMandatorySignatures} von ${status.numberOfMandatorySignatureFields})
	<c:if test="${not empty status.message}"><br>Meldung: <c:out value="${status.message}"/></c:if>
</div>
<h2>Dokumente</h2>
<table>
	<tr><th>Dokument</th><th>Seiten</th><th>Unterschrieben</th><th></th></tr>
	<c:forEach items="${doclist.documents}" var="doc">
	<tr><td><c:out value="${doc.displayname}"/></td><td>${doc.numberofpages}</td>
		<td>${doc.hasbeensigned ? 'ja' : 'nein'}${doc.mustbesigned ? ' (Pflicht)' : ''}</td>
		<td><a href="${ctx}/get/document?sessionid=${fn:escapeXml(sid)}&amp;docid=${fn:escapeXml(doc.docid)}">Herunterladen</a></td></tr>
	</c:forEach>
</table>
<p><a class="button" href="${ctx}/get/documents/download?sessionid=${fn:escapeXml(sid)}">Alle Dokumente herunterladen</a>
	<a class="button" href="${ctx}/index?sessionid=${fn:escapeXml(sid)}">Vorgang erneut öffnen</a></p>
<c:if test="${not empty status.signaturFieldsStatusList}">
<h2>Unterschriftsfelder</h2>
<table>
	<tr><th>Feld</th><th>Rolle</th><th>Dokument</th><th>Pflicht</th><th>Unterschrieben</th></tr>
	<c:forEach items="${status.signaturFieldsStatusList}" var="f">
	<tr><td><c:out value="${empty f.displayname ? f.fieldID : f.displayname}"/></td><td><c:out value="${f.role}"/></td><td><c:out value="${f.documentID}"/></td>
		<td>${f.mandatory ? 'ja' : 'nein'}</td><td>${f.signed ? 'ja' : 'nein'} <c:out value="${f.signTimestamp}"/></td></tr>
	</c:forEach>
</table>
</c:if>
<p><a href="${ctx}/start${page eq 'praxisshowcase' ? '/praxisShowcase' : ''}">Zurück zur Übersicht</a></p>
</main>
</body></html>
