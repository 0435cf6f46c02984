<%@ page pageEncoding="UTF-8" %><%@ include file="/WEB-INF/views/include/taglibs.jspf" %><!DOCTYPE html>
<html><head><title>Vorgangsdaten</title><%@ include file="/WEB-INF/views/include/plainhead.jspf" %></head>
<body><div id="msg"></div><main>
<h2>Vorgangsdaten</h2>
<form action="${ctx}/start/sessionKonfigurieren/data" onsubmit="return save(this)">
<input type="hidden" name="is2id" value="${fn:escapeXml(param.is2id)}">
<p><button type="submit">Speichern</button></p>
<table>
	<c:set var="obj" value="${cfg}"/>
	<c:forEach items="${names}" var="n">
		<c:set var="key" value="${n.key}"/><c:set var="desc" value="${n.value}"/>
		<c:choose>
		<c:when test="${key eq 'guiProperties'}">
			<tr><td colspan="3"><b>guiProperties</b> <span class="small"><c:out value="${desc}"/></span></td></tr>
			<c:forEach items="${cfg.guiProperties}" var="g">
			<tr><td class="small"><c:out value="${g.key}"/></td><td><input type="text" size="50" name="guiProperties['${fn:escapeXml(g.key)}']" value="<c:out value="${g.value}"/>"></td><td></td></tr>
			</c:forEach>
		</c:when>
		<c:otherwise><%@ include file="/WEB-INF/views/include/konfigfield.jspf" %></c:otherwise>
		</c:choose>
	</c:forEach>
	<tr><td>additionalValues<div class="small">Zusätzliche Werte als JSON-Objekt</div></td>
		<td><textarea name="additional_Values" rows="4" cols="50"><c:out value="${additionalValues}"/></textarea></td>
		<td><label class="small"><input type="checkbox" name="defaults" value="additional_Values"> Standard</label></td></tr>
</table>
<p><button type="submit">Speichern</button></p>
</form>
</main>
<script>
function save(form) {
	return postForm(form, function (status, text) {
		if (status < 400) { showMsg('Gespeichert'); } else { location.href = '${ctx}/start/sessionKonfigurieren/errorPopup?is2id=${fn:escapeXml(param.is2id)}'; }
	});
}
</script>
</body></html>
