<%@ page pageEncoding="UTF-8" %><%@ include file="/WEB-INF/views/include/taglibs.jspf" %><!DOCTYPE html>
<html lang="${language}"><head><title>inSign Administration</title><%@ include file="/WEB-INF/views/include/plainhead.jspf" %></head>
<body>
<%@ include file="/WEB-INF/views/include/adminnav.jspf" %>
<main>
<h1>Konfiguration</h1>
<c:if test="${not empty err}"><p class="err"><c:out value="${err}"/></p></c:if>
<c:set var="tags" value=","/>
<c:forEach items="${appData.configurationElement}" var="e"><c:if test="${not empty e.tag and not fn:contains(tags, ','.concat(e.tag).concat(','))}"><c:set var="tags" value="${tags.concat(e.tag).concat(',')}"/></c:if></c:forEach>
<p>Gruppe: <a href="${ctx}/admin"${tag eq 'start' ? ' style="font-weight:bold"' : ''}>alle</a>
	<c:forEach items="${fn:split(tags, ',')}" var="t"> | <a href="${ctx}/admin?tag=${fn:escapeXml(t)}"${tag eq t ? ' style="font-weight:bold"' : ''}><c:out value="${t}"/></a></c:forEach></p>

<%@ include file="/WEB-INF/views/include/configtable.jspf" %>

<h2>Konfiguration verwalten</h2>
<div class="box">
	<button onclick="send('POST', '${ctx}/admin/apply', null, null, showResult)">Neu laden und anwenden</button>
	<a class="button" href="${ctx}/admin/resetAll" onclick="return confirm('Alle Einstellungen auf die Standardwerte zurücksetzen?')">Alles zurücksetzen</a>
	<br>Export: <a href="${ctx}/admin/inSign_Konfiguration.properties">gespeicherte Werte</a> |
	<a href="${ctx}/admin/inSign_complete_Konfiguration.properties">alle Werte</a> |
	<a href="${ctx}/admin/inSign_cleaned_Konfiguration.properties">geänderte Werte ohne Passwörter</a>
	<c:if test="${zookeeperenabled}"> | <a href="${ctx}/admin/inSign_zookeeeper_Konfiguration.properties">Zookeeper</a></c:if>
	<form onsubmit="return upload(this, '${ctx}/admin/import')">Import einer Konfigurationsdatei: <input type="file" name="file" required> <button type="submit">Importieren</button></form>
	<form onsubmit="return upload(this, '${ctx}/admin/uploadbinary/' + encodeURIComponent(this.propkey.value))">Datei für eine Einstellung hochladen: Schlüssel <input type="text" name="propkey" required>
		<input type="file" name="file" required> <button type="submit">Hochladen</button></form>
</div>

<h2>System</h2>
<div class="box">
	<a href="${ctx}/admin/systemcheck">Systemprüfung</a> |
	<a href="${ctx}/admin/runtimemx">Laufzeit</a> |
	<a href="${ctx}/admin/environment">Umgebung</a> |
	<a href="${ctx}/admin/echo">Request-Echo</a> |
	<a href="${ctx}/admin/encrypt">Wert verschlüsseln</a> |
	<a href="${ctx}/admin/ldapsetup">LDAP einrichten</a> |
	<a href="${ctx}/admin/metrics">Metriken</a>
</div>

<h2>Datenbank</h2>
<div class="box">
	<a href="${ctx}/admin/insign-ddl.sql">DDL-Skript</a> |
	<a href="${ctx}/admin/migrationscripts">Migrationsskripte</a> |
	<button onclick="if (confirm('Datenbank neu erzeugen?')) send('POST', '${ctx}/admin/createdb', null, null, showResult)">Datenbank erzeugen</button>
	<button onclick="if (confirm('Als gelöscht markierte Vorgänge endgültig löschen?')) send('POST', '${ctx}/admin/cleanupdb', null, null, showResult)">Gelöschte Vorgänge bereinigen</button>
	<form action="${ctx}/admin/cleanupoldsessions" onsubmit="return confirm('Vorgänge endgültig löschen?') && postForm(this, showResult)">
		Vorgänge älter als <input type="text" name="ageindays" size="4" required> Tage <button type="submit">endgültig löschen</button></form>
	<form action="${ctx}/admin/executeSQL" onsubmit="return postForm(this, sqlResult)">
		SQL:<br><textarea name="statement" rows="4" cols="90"></textarea><br><button type="submit">Ausführen</button></form>
	<div id="sqlresult"></div>
</div>
</main>
<script>
function upload(form, url) {
	send('POST', url, new FormData(form), null, function (status, text) {
		var r = parse(text);
		showMsg(r ? (r.error ? 'Fehler: ' + r.error : (r.path ? 'Gespeichert: ' + r.path : (r.message || r.success || 'OK'))) : (status + ' ' + text));
	});
	return false;
}
function sqlResult(status, text) {
	var r = parse(text), html = '';
	if (!r) { document.getElementById('sqlresult').innerHTML = '<pre>' + esc(text) + '</pre>'; return; }
	for (var i = 0; i < r.length; i++) {
		html += '<tr>';
		for (var j = 0; j < r[i].length; j++) { html += '<td>' + esc(r[i][j]) + '</td>'; }
		html += '</tr>';
	}
	document.getElementById('sqlresult').innerHTML = '<table>' + html + '</table>';
}
</script>
</body></html>
