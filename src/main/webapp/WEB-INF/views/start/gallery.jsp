<%@ page pageEncoding="UTF-8" %><%@ include file="/WEB-INF/views/include/taglibs.jspf" %><!DOCTYPE html>
<html><head><title>inSign Vorlagen</title><%@ include file="/WEB-INF/views/include/plainhead.jspf" %></head>
<body>
<%@ include file="/WEB-INF/views/include/startnav.jspf" %>
<main>
<h1>Vorlagen</h1>
<p><a class="button" href="${ctx}/start/gallery/new">Neue Vorlage anlegen</a>
	<c:if test="${rq.isUserInRole('ROLE_INSIGN_GROUP_IS2_IM_EXPORT')}">
	<a class="button" href="${ctx}/start/gallery/export">Vorlagen exportieren</a>
	<label class="button">Vorlagen importieren <input type="file" style="display:none" onchange="importTemplates(this)"></label>
	</c:if></p>
<c:forEach items="${templates}" var="t">
	<c:set var="own" value="${fn:toLowerCase(t.owner) eq fn:toLowerCase(rq.remoteUser)}"/>
	<div class="box" id="${fn:escapeXml(t.sessionid)}">
		<b><c:out value="${t.displayName}"/></b>
		<span class="small">von <c:out value="${t.owner eq usernamePublic ? 'allen Benutzern' : t.owner}"/>
			<c:if test="${not empty t.share}">, geteilt mit <c:forEach items="${t.share}" var="s" varStatus="st"><c:out value="${s}"/>${st.last ? '' : ', '}</c:forEach></c:if></span>
		<form method="post" action="${ctx}/start/gallery/preopen">
			<input type="hidden" name="sessionid" value="${fn:escapeXml(t.sessionid)}">
			Vorgang <input type="text" name="displayName" value="${fn:escapeXml(t.displayName)}" required>
			Kunde <input type="text" name="displayCustomer" value="">
			<button type="submit">Vorgang starten</button>
		</form>
		<c:if test="${own}">
		<form action="${ctx}/start/gallery/edit" onsubmit="return postForm(this, reload)">
			<input type="hidden" name="sessionid" value="${fn:escapeXml(t.sessionid)}">
			Name <input type="text" name="displayName" value="${fn:escapeXml(t.displayName)}" required> <button type="submit">Umbenennen</button>
		</form>
		<c:if test="${sharingAllowed}">
		<form action="${ctx}/start/gallery/share" onsubmit="return postForm(this, reload)">
			<input type="hidden" name="sessionid" value="${fn:escapeXml(t.sessionid)}">
			Teilen mit (Benutzer oder Gruppe) <input type="text" name="sharewith" required>
			<button type="submit">Teilen</button>
			<button type="button" onclick="send('DELETE', '${ctx}/start/gallery/share?' + formQuery(this.form), null, null, reload)">Nicht mehr teilen</button>
		</form>
		</c:if>
		<button onclick="if (confirm('Vorlage löschen?')) send('POST', '${ctx}/start/gallery/delete?sessionid=${fn:escapeXml(t.sessionid)}', null, null, reload)">Löschen</button>
		</c:if>
	</div>
</c:forEach>
<c:if test="${empty templates}"><p>Noch keine Vorlagen vorhanden.</p></c:if>

<h2>Beispiele</h2>
<c:forEach items="${demos}" var="d">
	<div class="box"><b><c:out value="${d.obj.headline}"/></b>
		<div><c:out value="${d.obj.text}" escapeXml="false"/></div>
		<a class="button" href="${ctx}/start/gallery/preopenEmpty?name=${fn:escapeXml(d.id)}">Starten</a></div>
</c:forEach>
</main>
<script>
function reload(status, text) {
	var r = parse(text);
	if (status >= 400 || (r && r.error)) { showResult(status, text); } else { location.reload(); }
}
function importTemplates(input) {
	if (input.files.length) { send('POST', '${ctx}/start/gallery/import', input.files[0], 'application/octet-stream', reload); }
}
</script>
</body></html>
