<%@ page pageEncoding="UTF-8" %><%@ include file="/WEB-INF/views/include/taglibs.jspf" %><!DOCTYPE html>
<html lang="${language}"><head><title>inSign Logs</title><%@ include file="/WEB-INF/views/include/plainhead.jspf" %></head>
<body>
<%@ include file="/WEB-INF/views/include/adminnav.jspf" %>
<main>
<h1>Logdateien</h1>
<table>
	<tr><th>Datei</th><th>Geändert</th><th>Größe (Bytes)</th><th></th></tr>
	<c:forEach items="${logs}" var="log">
	<tr>
		<td><c:out value="${log.name}"/></td>
		<td><c:if test="${not empty log.date}"><fmt:formatDate value="${log.date}" pattern="dd.MM.yyyy HH:mm:ss"/></c:if></td>
		<td>${log.size}</td>
		<td><c:if test="${not empty log.date}">
			<a href="${ctx}/admin/logreader?logfile=${log.name}" target="_blank">Anzeigen</a> |
			<a href="#" onclick="return showLog('${log.name}')">Ende anzeigen</a> |
			<a href="#" onclick="if (confirm('Neue Logdatei beginnen?')) send('GET', '${ctx}/admin/logrollover?logfile=${log.name}', null, null, function(){ location.reload(); }); return false;">Neu beginnen</a>
		</c:if></td>
	</tr>
	</c:forEach>
</table>
<pre id="logtext" style="display:none;max-height:600px;overflow:auto"></pre>
</main>
<script>
function showLog(name) {
	send('GET', '${ctx}/admin/logreader?logfile=' + encodeURIComponent(name), null, null, function (status, text) {
		var pre = document.getElementById('logtext');
		pre.textContent = text.length > 200000 ? text.substring(text.length - 200000) : text;
		pre.style.display = 'block';
		pre.scrollTop = pre.scrollHeight;
	});
	return false;
}
</script>
</body></html>
