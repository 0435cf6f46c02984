<%@ page pageEncoding="UTF-8" %><%@ include file="/WEB-INF/views/include/taglibs.jspf" %><!DOCTYPE html>
<html><head><title>inSign Lizenz</title><%@ include file="/WEB-INF/views/include/plainhead.jspf" %></head>
<body>
<%@ include file="/WEB-INF/views/include/adminnav.jspf" %>
<main>
<h1>Lizenz</h1>
<h2>Lizenzierbare Funktionen</h2>
<table>
	<tr><th>Funktion</th><th>Beschreibung</th><th>Weitere IDs</th></tr>
	<c:forEach items="${features}" var="f">
	<tr><td><c:out value="${f.featureID}"/></td><td><c:out value="${f.featureDescription}"/></td>
		<td><c:forEach items="${f.additionalFeatureIDs}" var="a"><c:out value="${a}"/> </c:forEach></td></tr>
	</c:forEach>
</table>

<h2>Lizenz prüfen</h2>
<div class="box">
	<textarea id="license" rows="12" cols="100"><c:out value="${blanklicense}"/></textarea><br>
	<button onclick="validate()">Prüfen</button>
</div>
<h2>Lizenz signieren</h2>
<div class="box">
	Privater Schlüssel (PEM):<br><textarea id="pem" rows="6" cols="100"></textarea><br>
	<button onclick="sign()">Signieren</button>
</div>
<pre id="result"></pre>
</main>
<script>
function out(status, text) { document.getElementById('result').textContent = (status >= 400 ? 'Fehler ' + status + '\n' : '') + text; }
function validate() { send('POST', '${ctx}/admin/license/validate', document.getElementById('license').value, 'text/plain', out); }
function sign() {
	var key = parse(document.getElementById('license').value);
	if (!key) { showMsg('Die Lizenz ist kein gültiges JSON.'); return; }
	send('POST', '${ctx}/admin/license/sign', JSON.stringify({ key: key, privatekeypem: document.getElementById('pem').value }), 'application/json',
		function (status, text) { if (status < 400) { document.getElementById('license').value = text; } out(status, text); });
}
</script>
</body></html>
