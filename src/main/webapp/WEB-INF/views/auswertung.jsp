<%@ page pageEncoding="UTF-8" %><%@ include file="/WEB-INF/views/include/taglibs.jspf" %><!DOCTYPE html>
<html><head><title>inSign Auswertung</title><%@ include file="/WEB-INF/views/include/plainhead.jspf" %></head>
<body>
<header><b>inSign Auswertung</b> &nbsp; <a href="${ctx}/logout" style="float:right">Abmelden</a></header>
<div id="msg"></div>
<main>
<h1>Abrechnung</h1>
<p>Die Abrechnung fasst die Vorgänge eines Zeitraums von höchstens ${maxZeitraum} Tagen zusammen,
	jeweils vom ersten Tag ${startHour}:${startMinute} Uhr bis zum letzten Tag ${endHour}:${endMinute} Uhr.</p>
<form id="form" onsubmit="return check()">
	Von <input type="date" name="start" value="${defaultStartDate}" required>
	bis <input type="date" name="end" value="${defaultEndDate}" required>
	<button type="submit">Abrechnung erstellen</button>
</form>
<ul id="notes"></ul>
</main>
<script>
function check() {
	var f = document.getElementById('form'), q = 'start=' + encodeURIComponent(f.start.value) + '&end=' + encodeURIComponent(f.end.value);
	send('GET', '${ctx}/auswertung/validate?' + q, null, null, function (status, text) {
		var r = parse(text), html = '';
		if (!r) { showResult(status, text); return; }
		r.errors.forEach(function (e) { html += '<li class="err">' + esc(e) + '</li>'; });
		r.warnings.forEach(function (w) { html += '<li>' + esc(w) + '</li>'; });
		document.getElementById('notes').innerHTML = html;
		if (!r.errors.length) { location.href = '${ctx}/auswertung/accountingxls?' + q; }
	});
	return false;
}
</script>
</body></html>
