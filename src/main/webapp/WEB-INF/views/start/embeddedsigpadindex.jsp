<%@ page pageEncoding="UTF-8" %><%@ include file="/WEB-INF/views/include/taglibs.jspf" %><!DOCTYPE html>
<html><head><title>inSign Unterschriftspad</title><%@ include file="/WEB-INF/views/include/plainhead.jspf" %></head>
<body>
<%@ include file="/WEB-INF/views/include/startnav.jspf" %>
<c:set var="root" value="${empty insignroot ? ctx.concat('/') : insignroot}"/>
<main>
<h1>Unterschriftsfelder des Vorgangs</h1>
<p>Jedes Feld lässt sich einzeln auf einem eigenen Unterschriftspad unterschreiben.</p>
<table id="fields"><tr><th>Dokument</th><th>Feld</th><th>Pflicht</th><th>Unterschrieben</th><th></th></tr></table>
<p><a class="button" href="${fn:escapeXml(root)}index?sessionid=${fn:escapeXml(insignsessionid)}">Vorgang in inSign öffnen</a>
	<a class="button" href="${fn:escapeXml(root)}get/documents/download?sessionid=${fn:escapeXml(insignsessionid)}">Dokumente herunterladen</a></p>
</main>
<script>
var sessionid = '${fn:escapeXml(insignsessionid)}';
send('GET', '${fn:escapeXml(root)}get/status?sessionid=' + encodeURIComponent(sessionid), null, null, function (status, text) {
	var r = parse(text), t = document.getElementById('fields');
	if (!r || !r.signaturFieldsStatusList) { showResult(status, text); return; }
	r.signaturFieldsStatusList.forEach(function (f) {
		t.insertRow(-1).innerHTML = '<td>' + esc(f.documentID) + '</td><td>' + esc(f.displayname || f.fieldID) + '</td><td>' + (f.mandatory ? 'ja' : 'nein')
			+ '</td><td>' + (f.signed ? 'ja' : 'nein') + '</td><td><a href="${ctx}/start/sigpad/singlefield?sessionid=' + encodeURIComponent(sessionid)
			+ '&sigfield=' + encodeURIComponent(f.fieldID) + '&docid=' + encodeURIComponent(f.documentID) + '">Unterschreiben</a></td>';
	});
});
</script>
</body></html>
