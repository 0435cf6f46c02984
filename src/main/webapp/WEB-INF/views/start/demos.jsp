<%@ page pageEncoding="UTF-8" %><%@ include file="/WEB-INF/views/include/taglibs.jspf" %><!DOCTYPE html>
<html><head><title>inSign Demos</title><%@ include file="/WEB-INF/views/include/plainhead.jspf" %></head>
<body>
<%@ include file="/WEB-INF/views/include/startnav.jspf" %>
<main>
<h1>Demos</h1>
<c:set var="returnURL" value="${callbackURL}/return"/>
<%@ include file="/WEB-INF/views/include/demolist.jspf" %>

<h2>Vorgang zusammenstellen</h2>
<form class="box" method="post" action="${ctx}/start/newvarsession">
	<b>Dokumente</b><br>
	<c:forEach items="${docNames}" var="n" varStatus="s">
		<label><input type="checkbox" name="docCB${s.index}" value="true"> <c:out value="${n}"/></label><br>
	</c:forEach>
	<label><input type="checkbox" name="beratungBU" value="true"> Beratung Berufsunfähigkeit</label><br>
	<b>Optionen</b><br>
	<label><input type="checkbox" name="smsCB" value="true"> TAN per SMS</label>
	<label><input type="checkbox" name="approvalNeededCB" value="true"> Fertigstellen bestätigen</label>
	<label><input type="checkbox" name="handoutCB" value="true"> Aushändigen Pflicht</label>
	<label><input type="checkbox" name="docBestaetigungspflichtCB" value="true"> Aushändigung bestätigen</label>
	<label><input type="checkbox" name="docBestaetigungsLinkModeCB" value="true"> Bestätigung per Link</label>
	<label><input type="checkbox" name="docEmailDownloadCB" value="true"> Dokumente per E-Mail-Link</label>
	<label><input type="checkbox" name="pdfBioData" value="true"> Biometrische Daten im PDF</label>
	<label><input type="checkbox" name="signOnNextSignature" value="true"> Nächstes Unterschriftsfeld öffnen</label>
	<label><input type="checkbox" name="checkUploadEnabled" value="true"> Upload erlauben</label>
	<label><input type="checkbox" name="checkGWGModus" value="true"> GwG-Modus</label>
	<label><input type="checkbox" name="checkDatenschutz" value="true"> Datenschutzabfrage</label><br>
	<label><input type="checkbox" name="checkDualscreenModus" value="true"> Dualscreen, Client-ID</label> <input type="text" name="clientidDualscreenModus" size="20">
	Callback-URL (ohne Dokumente) <input type="text" name="newCallback" size="30"><br>
	<c:if test="${isQES}"><p class="small">Qualifizierte Signatur (QES) ist eingerichtet.</p></c:if>
	<button type="submit">Vorgang starten</button>
</form>

<h2>Einbettung</h2>
<div class="box">
	<a href="${ctx}/start/sigfield/index">Eingebettete Unterschriftsfelder</a> |
	<a href="${ctx}/start/sigpad/index">Eingebettetes Unterschriftspad</a> |
	<a href="${ctx}/start/sessionKonfigurieren">Vorgang über die Schnittstelle konfigurieren</a> |
	<a href="${ctx}/start/callbackreport">Serverseitige Callbacks</a>
	<form method="get" action="${ctx}/start/embedded">Vorgang im iFrame öffnen: URL <input type="text" name="urlToInSignSession" size="50" required> <button type="submit">Öffnen</button></form>
</div>

<h2>Besitzer eines Vorgangs ändern</h2>
<form class="box" action="${ctx}/start/changeOwner" onsubmit="return postForm(this, showResult)">
	Vorgangs-ID <input type="text" name="sessionid" required> neuer Benutzer <input type="text" name="userid" required> <button type="submit">Ändern</button>
</form>
</main>
</body></html>
