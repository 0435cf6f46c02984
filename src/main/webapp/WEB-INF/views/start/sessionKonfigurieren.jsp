<%@ page pageEncoding="UTF-8" %><%@ include file="/WEB-INF/views/include/taglibs.jspf" %><!DOCTYPE html>
<html><head><title>inSign Vorgang konfigurieren</title><%@ include file="/WEB-INF/views/include/plainhead.jspf" %></head>
<body>
<%@ include file="/WEB-INF/views/include/startnav.jspf" %>
<c:set var="base" value="${ctx}/start/"/>
<main>
<h1>Vorgang über die Schnittstelle konfigurieren</h1>
<p>
	<a class="button" href="${base}${pageUrl}" target="step">1. inSign-Adresse</a>
	<a class="button" href="${base}${pageData}" target="step">2. Vorgangsdaten</a>
	<a class="button" href="${base}${pageUpload}" target="step">3. Dokumente</a>
	<button onclick="start()">4. Vorgang starten</button>
	<a class="button" href="${base}${pageStatus}" target="step">5. Status</a>
</p>
<form onsubmit="return importConfig(this)">Gespeicherte Konfiguration laden: <input type="file" name="qqfile" required> <button type="submit">Laden</button></form>
<iframe name="step" id="step" src="${base}${pageData}" style="width:100%;height:75vh;border:1px solid #ccc;margin-top:8px"></iframe>
</main>
<script>
var base = '${base}';
function showError() { document.getElementById('step').src = base + '${errorPopup}'; }
function start() {
	send('GET', base + '${callinSign}', null, null, function (status, text) {
		var r = parse(text);
		if (r && r.insignURL) { location.href = r.insignURL; } else { showError(); }
	});
}
function importConfig(form) {
	send('POST', base + '${konfigurationImport}', new FormData(form), null, function (status, text) {
		var r = parse(text);
		if (r && r.redirectURL) { location.href = base + r.redirectURL; } else { showError(); }
	});
	return false;
}
</script>
</body></html>
