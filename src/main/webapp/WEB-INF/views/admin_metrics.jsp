<%@ include file="/WEB-INF/views/include/taglibs.jspf" %><!DOCTYPE html>
<html><head><title>inSign Metriken</title><%@ include file="/WEB-INF/views/include/plainhead.jspf" %>
<style>.tile{display:inline-block;width:150px;margin:4px;padding:8px;color:#fff}.tile b{display:block;font-size:1.4em}</style></head>
<body>
<%@ include file="/WEB-INF/views/include/adminnav.jspf" %>
<main>
<h1>Metriken</h1>
<div id="tiles"></div>
<p>Zeitraum:
	<c:forEach items="${chartspecs}" var="spec">
		<button onclick="loadChart('${spec.title}')"${spec.active ? ' style="font-weight:bold"' : ''}>letzte ${spec.numperiods} ${spec.title}</button>
	</c:forEach>
	<button onclick="loadCurrent()">Aktualisieren</button></p>
<div id="charts"></div>
</main>
<script>
function loadCurrent() {
	send('GET', '${ctx}/admin/metrics/current', null, null, function (status, text) {
		var r = parse(text), html = '';
		if (!r) { showResult(status, text); return; }
		for (var name in r) { html += '<div class="tile" style="background:' + esc(r[name].colordark) + '" id="' + esc(r[name].id) + '">' + esc(name) + '<b>' + esc(r[name].data) + '</b></div>'; }
		document.getElementById('tiles').innerHTML = html;
	});
}
/* A "Date(y,m,d,h,mi,s,ms)" cell (month from 0) as readable text. */
function dateCell(v) {
	var m = /^Date\((\d+),(\d+),(\d+),(\d+),(\d+)/.exec(v);
	if (!m) { return v; }
	function p(n) { return (n < 10 ? '0' : '') + n; }
	return p(+m[3]) + '.' + p(+m[2] + 1) + '.' + m[1] + ' ' + p(+m[4]) + ':' + p(+m[5]);
}
function table(set) {
	var html = '<h2>' + esc(set.title) + '</h2><table><tr>', max = 1, i, j;
	set.data[0].forEach(function (h) { html += '<th>' + esc(h.label) + '</th>'; });
	for (i = 1; i < set.data.length; i++) { for (j = 1; j < set.data[i].length; j++) { max = Math.max(max, set.data[i][j]); } }
	for (i = set.data.length - 1; i >= 1; i--) {
		html += '<tr><td>' + esc(dateCell(set.data[i][0])) + '</td>';
		for (j = 1; j < set.data[i].length; j++) {
			var v = set.data[i][j];
			html += '<td>' + esc(v) + (v ? ' <span style="display:inline-block;height:8px;background:#1f4e79;width:' + Math.round(60 * v / max) + 'px"></span>' : '') + '</td>';
		}
		html += '</tr>';
	}
	return html + '</table>';
}
function loadChart(id) {
	document.getElementById('charts').innerHTML = 'Lade ...';
	send('GET', '${ctx}/admin/metrics/data/' + encodeURIComponent(id), null, null, function (status, text) {
		var r = parse(text), html = '';
		if (!r) { showResult(status, text); return; }
		for (var k in r) { html += table(r[k]); }
		document.getElementById('charts').innerHTML = html || 'Keine Daten.';
	});
}
loadCurrent();
<c:forEach items="${chartspecs}" var="spec"><c:if test="${spec.active}">loadChart('${spec.title}');</c:if></c:forEach>
</script>
</body></html>
