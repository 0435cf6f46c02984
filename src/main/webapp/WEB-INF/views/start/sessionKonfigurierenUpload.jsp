<%@ page pageEncoding="UTF-8" %><%@ include file="/WEB-INF/views/include/taglibs.jspf" %><!DOCTYPE html>
<html><head><title>Dokumente</title><%@ include file="/WEB-INF/views/include/plainhead.jspf" %></head>
<body><div id="msg"></div><main>
<c:set var="base" value="${ctx}/start/"/>
<h2>Dokumente</h2>
<form onsubmit="return upload(this)">PDF hochladen: <input type="file" name="qqfile" accept="application/pdf" required>
	<button type="submit">Hochladen</button> <a href="${base}${exportURL}">Konfiguration exportieren</a></form>
<ul id="doclist"></ul>
<div id="doctable"></div>
</main>
<script>
var base = '${base}', current = null;
function error() { location.href = base + 'sessionKonfigurieren/errorPopup?is2id=${fn:escapeXml(param.is2id)}'; }
function upload(form) {
	var data = new FormData(form);
	if (current) { data.append('docid', current); }
	send('POST', base + '${postFile}', data, null, function (status, text) {
		var r = parse(text);
		if (r && r.success) { current = r.docid; loadDocs(); } else { error(); }
	});
	return false;
}
function loadDocs() {
	send('GET', base + '${getDocids}', null, null, function (status, text) {
		var ids = parse(text) || [], list = document.getElementById('doclist');
		list.innerHTML = '';
		ids.forEach(function (id) {
			send('GET', base + '${getDocSelect}' + encodeURIComponent(id), null, null, function (s, html) { var li = document.createElement('li'); li.innerHTML = html; list.appendChild(li); });
		});
		if (current) { selectDoc(current); } else { document.getElementById('doctable').innerHTML = ''; }
	});
}
function selectDoc(id) {
	current = id;
	send('GET', base + '${getTable}' + encodeURIComponent(id), null, null, function (status, html) {
		document.getElementById('doctable').innerHTML = html;
		send('GET', base + '${postConfigSignatures}' + encodeURIComponent(id), null, null, function (s, text) {
			var area = document.getElementById('signatures');
			if (area) { area.value = s < 400 && text ? JSON.stringify(parse(text), null, 1) : '[]'; }
		});
	});
	return false;
}
function saveDoc(form) {
	return postForm(form, function (status) {
		if (status >= 400) { error(); return; }
		var sig = document.getElementById('signatures');
		send('POST', base + '${postConfigSignatures}' + encodeURIComponent(current), sig ? sig.value || '[]' : '[]', 'application/json', function (s) {
			if (s < 400) { showMsg('Gespeichert'); loadDocs(); } else { showMsg('Die Unterschriftsfelder sind kein gültiges JSON (Fehler ' + s + ').'); }
		});
	});
}
function deleteDoc(id) {
	if (confirm('Dokument entfernen?')) { send('GET', base + '${deleteDoc}' + encodeURIComponent(id), null, null, function () { current = null; loadDocs(); }); }
	return false;
}
function newDoc() { current = null; document.getElementById('doctable').innerHTML = ''; return false; }
loadDocs();
</script>
</body></html>
