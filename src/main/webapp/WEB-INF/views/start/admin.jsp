<%@ page pageEncoding="UTF-8" %><%@ include file="/WEB-INF/views/include/taglibs.jspf" %><!DOCTYPE html>
<html><head><title>inSign Benutzerverwaltung</title><%@ include file="/WEB-INF/views/include/plainhead.jspf" %></head>
<body>
<%@ include file="/WEB-INF/views/include/startnav.jspf" %>
<main>
<h1>Benutzerverwaltung</h1>
<p><a href="${ctx}/start/admin?nav=user"${navuser eq 'group' ? '' : ' style="font-weight:bold"'}>Benutzer</a> |
	<a href="${ctx}/start/admin?nav=group"${navuser eq 'group' ? ' style="font-weight:bold"' : ''}>Gruppen</a>
	<c:if test="${isAdmin}"> | <a href="${ctx}/admin/ldapsetup">LDAP einrichten</a></c:if></p>
<c:choose>
<c:when test="${navuser eq 'group'}">
<h2>Gruppen</h2>
<table>
	<tr><th>Gruppe</th><th>Mitglieder</th><th></th></tr>
	<c:forEach items="${groups}" var="g">
	<tr><td><c:out value="${g.shortID}"/><div class="small"><c:out value="${g.longID}"/></div></td>
		<td class="small"><c:forEach items="${g.members}" var="m"><c:out value="${m}"/><br></c:forEach></td>
		<td><button onclick="if (confirm('Gruppe löschen?')) send('POST', '${ctx}/start/admin/deletegroup?gcn=' + encodeURIComponent('${fn:escapeXml(g.longID)}'), null, null, done)">Löschen</button></td></tr>
	</c:forEach>
</table>
<form class="box" action="${ctx}/start/admin/creategroup" onsubmit="return postForm(this, done)">
	Neue Gruppe <input type="text" name="gcn" required> <button type="submit">Anlegen</button></form>
</c:when>
<c:otherwise>
<form id="search" onsubmit="return search()">Benutzer suchen <input type="text" name="search_input" value=""> <button type="submit">Suchen</button></form>
<table id="users" style="margin-top:8px">
	<tr><th>Name</th><th>Benutzer-ID</th><th>E-Mail</th><th>Aktiv</th><th>Gruppen</th><th>Ändern</th></tr>
</table>
<h2>Neuer Benutzer</h2>
<form class="box" action="${ctx}/start/admin/createuser" onsubmit="return postForm(this, done)">
	Titel <input type="text" name="title" size="6"> Vor- und Nachname <input type="text" name="commonname" required>
	Benutzer-ID <input type="text" name="uid" required> E-Mail <input type="text" name="mail" required><br>
	Passwort <input type="password" name="password" required> inaktiv ab <input type="text" name="ad" placeholder="TT.MM.JJJJ" size="10"><br>
	Gruppen: <c:forEach items="${groups}" var="g"><label><input type="checkbox" name="check_${fn:escapeXml(g.longID)}"> <c:out value="${g.shortID}"/></label> </c:forEach><br>
	<button type="submit">Anlegen</button>
</form>
</c:otherwise>
</c:choose>
</main>
<script>
var ctx = '${ctx}';
function done(status, text) { showResult(status, text); var r = parse(text); if (r && !r.error) { setTimeout(function () { location.reload(); }, 1200); } }
function call(action, params, cb) {
	send('POST', ctx + '/start/admin/' + action, new URLSearchParams(params).toString(), 'application/x-www-form-urlencoded', cb || function (s, t) { showResult(s, t); search(); });
}
function ask(cn, action, param, label) {
	var v = prompt(label);
	if (v !== null) { var p = { cn: cn }; p[param] = v; call(action, p); }
	return false;
}
function search() {
	var q = document.getElementById('search').search_input.value;
	call('userlist', { search_input: q }, function (status, text) {
		var r = parse(text), t = document.getElementById('users');
		if (!r || !r.userList) { showResult(status, text); return; }
		while (t.rows.length > 1) { t.deleteRow(1); }
		r.userList.forEach(function (u) {
			var cn = esc(u.commonName), groups = (u.groups || []).map(function (g) { return esc(g.shortID); }).join(', ');
			t.insertRow(-1).innerHTML = '<td>' + esc(u.title) + ' ' + cn + '</td><td>' + esc(u.userid) + '</td><td>' + esc(u.mail) + '</td><td>'
				+ (u.active ? 'ja' : 'nein') + (u.inactiveDate ? ' bis ' + esc(new Date(u.inactiveDate).toLocaleDateString('de-DE')) : '') + '</td><td>' + groups + '</td><td data-cn="' + cn + '">'
				+ '<a href="#" onclick="return ask(cn(this), \'modifyuserid\', \'uid\', \'Neue Benutzer-ID\')">ID</a> '
				+ '<a href="#" onclick="return ask(cn(this), \'modifyusermail\', \'mail\', \'Neue E-Mail-Adresse\')">E-Mail</a> '
				+ '<a href="#" onclick="return ask(cn(this), \'modifyuserpw\', \'pw\', \'Neues Passwort\')">Passwort</a> '
				+ '<a href="#" onclick="return ask(cn(this), \'modifyuserad\', \'ad\', \'Inaktiv ab (TT.MM.JJJJ)\')">inaktiv ab</a> '
				+ '<a href="#" onclick="return ask(cn(this), \'modifyuserai\', \'ai\', \'aktiv = entsperren, sonst sperren\')">sperren</a> '
				+ '<a href="#" onclick="return ask(cn(this), \'addGroup\', \'groupTokens\', \'Gruppen hinzufügen (mit Komma getrennt)\')">+Gruppe</a> '
				+ '<a href="#" onclick="return ask(cn(this), \'removeGroup\', \'groupTokens\', \'Gruppen entfernen (mit Komma getrennt)\')">-Gruppe</a> '
				+ '<a href="#" onclick="if (confirm(\'Benutzer löschen?\')) call(\'deleteuser\', { cn: cn(this) }); return false;">löschen</a></td>';
		});
	});
	return false;
}
function cn(a) { return a.parentNode.getAttribute('data-cn'); }
if (document.getElementById('search')) { search(); }
</script>
</body></html>
