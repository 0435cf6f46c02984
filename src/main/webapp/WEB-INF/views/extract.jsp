<%@ page pageEncoding="UTF-8" %><%@ include file="/WEB-INF/views/include/taglibs.jspf" %><!DOCTYPE html>
<html lang="${language}"><head><title>inSign Vorgänge</title><%@ include file="/WEB-INF/views/include/plainhead.jspf" %></head>
<body>
<%@ include file="/WEB-INF/views/include/adminnav.jspf" %>
<main>
<h1>Vorgänge suchen und extrahieren</h1>
<form id="query" action="${ctx}/admin/extract" method="get" onsubmit="return load()">
	Von <input type="text" name="startdate" value="${fn:escapeXml(startdate)}" placeholder="TT.MM.JJJJ" size="10">
	bis <input type="text" name="enddate" value="${fn:escapeXml(enddate)}" placeholder="TT.MM.JJJJ" size="10">
	Benutzer <input type="text" name="userfilter" value="${fn:escapeXml(userfilter)}" size="16">
	<button type="submit">Suchen</button>
</form>
<table id="sessions" style="margin-top:10px">
	<tr><th>Vorgang</th><th>Kunde</th><th>Benutzer</th><th>Erstellt</th><th>Geändert</th><th>Dokumente</th><th>Unterschriften</th><th></th></tr>
</table>
</main>
<script>
function load() {
	var f = document.getElementById('query');
	var q = { startdate: f.startdate.value, enddate: f.enddate.value, userid: f.userfilter.value || null };
	send('POST', '${ctx}/admin/sessions', JSON.stringify(q), 'application/json', function (status, text) {
		var r = parse(text), t = document.getElementById('sessions');
		while (t.rows.length > 1) { t.deleteRow(1); }
		if (!r || !r.sessions) { showResult(status, text); return; }
		r.sessions.forEach(function (s) {
			var row = t.insertRow(-1);
			row.innerHTML = '<td>' + esc(s.displayname) + '<div class="small">' + esc(s.sessionid) + '</div></td><td>' + esc(s.displaycustomer)
				+ '</td><td>' + esc(s.user) + '</td><td>' + esc(s.createdDate) + ' ' + esc(s.createdTime) + '</td><td>' + esc(s.modifiedDate) + ' ' + esc(s.modifiedTime)
				+ '</td><td>' + esc(s.numberOfDocuments) + '</td><td>' + esc(s.numberOfSignaturesNeededDone) + ' / ' + esc(s.numberOfSignaturesNeeded)
				+ '</td><td><a href="${ctx}/admin/extractsession?id=' + encodeURIComponent(s.sessionid) + '">Extrahieren</a> | '
				+ '<a href="#" data-id="' + esc(s.sessionid) + '" data-user="' + esc(s.user) + '" onclick="return del(this)">Löschen</a></td>';
		});
		if (!r.sessions.length) { t.insertRow(-1).innerHTML = '<td colspan="8">Keine Vorgänge gefunden.</td>'; }
	});
	return false;
}
function del(a) {
	if (confirm('Vorgang löschen?')) {
		send('POST', '${ctx}/admin/deletesession?id=' + encodeURIComponent(a.getAttribute('data-id')) + '&user=' + encodeURIComponent(a.getAttribute('data-user')), null, null, load);
	}
	return false;
}
load();
</script>
</body></html>
